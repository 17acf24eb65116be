/*
 * Receives push messages and upstream send events from Google Cloud Messaging and relays each one
 * to GCMHelper.sendMessage under a fixed event name, with message data flattened into a JSON
 * string. When GCMHelper.notificationsEnabled is set, a received message is also turned into a
 * status-bar notification by reading a title, text and ticker from one of several payload shapes.
 * The event-name constants are this class's only state, while the enabled flag and notification
 * display live in GCMHelper.
 */
package com.dalrolio.lord.service;

import android.os.Bundle;
import android.util.Log;

import com.dalrolio.lord.GCMHelper;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmService extends GcmListenerService {

    private static final String TAG = GcmService.class.getSimpleName();

    /**
     * Event names passed as the first argument of GCMHelper.sendMessage, one per callback below.
     */
    private static final String ON_DELETE_MESSAGES = "OnGCMDeleteMessages";
    private static final String ON_MESSAGE = "OnGCMMessage";
    private static final String ON_MESSAGE_SEND = "OnGCMMessageSend";
    private static final String ON_ERROR = "OnGCMError";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Every bundle entry is copied into a flat JSON object, so a bundle {message: "..."}
        // becomes {"message":"..."}. A JSONException here skips the relay, but the notification
        // step still runs with whatever was copied.
        Set<String> keys = data.keySet();
        JSONObject json = new JSONObject();
        try {
            for (String key : keys) {
                Log.v(TAG, key + ": " + data.get(key));
                json.put(key, data.get(key));
            }
            GCMHelper.sendMessage(ON_MESSAGE, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(GCMHelper.notificationsEnabled) {
            try {

                String content_title = "";
                String content_text = "";
                String ticker = "";

                // Three payload shapes are handled: a "message" entry holding the notification
                // object as JSON text or as an object, a "default" entry whose JSON text nests it
                // under GCM.data.message, or a "default" entry with plain text. If "message"
                // neither parses nor is an object, the exception reaches the outer catch and
                // nothing is shown.
                if (json.has("message")) {
                    try {
                        String messageRaw = json.getString("message");
                        json = new JSONObject(messageRaw);
                    } catch (JSONException e) {
                        json = json.getJSONObject("message");
                    }
                } else if (json.has("default")) {
                    try {
                        json = new JSONObject(json.getString("default"));
                        json = json.getJSONObject("GCM");
                        json = json.getJSONObject("data");
                        json = json.getJSONObject("message");
                    } catch (JSONException e) {
                        // Plain "title|text" or "text" form
                        String defaultMessage = data.getString("default");
                        // Reads from the bundle, not json, because json may already point to a
                        // partly walked nested object. Splitting on a literal pipe turns
                        // "Hi|Hello" into title "Hi" and text "Hello", and "Hello" into title
                        // "notification". "Hi|" gives ["Hi"] because trailing empty strings are
                        // dropped, so its title is "notification" and its text is "Hi". A third
                        // field is ignored.
                        String[] defaultMessageSplit = defaultMessage.split("\\|");
                        if (defaultMessageSplit.length == 1) {
                            content_title = "notification";
                            content_text = defaultMessageSplit[0];
                            ticker = content_text;
                        } else if (defaultMessageSplit.length > 1) {
                            content_title = defaultMessageSplit[0];
                            content_text = defaultMessageSplit[1];
                            ticker = content_text;
                        }
                        // Null marks title, text and ticker as already filled, so the JSON
                        // extraction below is skipped.
                        json = null;
                    }
                }

                if(null != json){
                    // content_title is required: if it is missing, the JSONException goes to the
                    // outer catch and no notification is shown. A missing content_text becomes
                    // empty, and a missing ticker falls back to the title.
                    content_title = json.getString("content_title");
                    try {
                        content_text = json.getString("content_text");
                    } catch (JSONException e) {
                        content_text = "";
                    }
                    try {
                        ticker = json.getString("ticker");
                    } catch (JSONException e) {
                        ticker = content_title;
                    }
                }


                // if content isn't empty
                if ( ! content_text.isEmpty()) {
                    // Empty text suppresses the notification, which covers an empty plain
                    // "default" string and a JSON object without content_text.
                    GCMHelper.showNotification(this, content_title, content_text, ticker, 0);
                }

            } catch (JSONException e) {
                Log.v(TAG, "No content_title specified, not showing anything in Android status bar");
            }
        }
    }

    /**
     * Called when messages were deleted.
     */
    @Override
    public void onDeletedMessages() {
        // The deleted-messages event carries no payload, so an empty string is sent.
        GCMHelper.sendMessage(ON_DELETE_MESSAGES, "");
    }

    /**
     * Called when message is successfully sent upstream.
     *
     * @param msgId String of the message ID.
     */
    @Override
    public void onMessageSent(String msgId) {
        GCMHelper.sendMessage(ON_MESSAGE_SEND, msgId);
    }

    /**
     * Called when error occurs during upstream messaging.
     *
     * @param msgId String of the message ID.
     * @param error String of the error description.
     */
    @Override
    public void onSendError(String msgId, String error) {
        // Only the error text is relayed; msgId is not part of the payload.
        GCMHelper.sendMessage(ON_ERROR, error);
    }
}
