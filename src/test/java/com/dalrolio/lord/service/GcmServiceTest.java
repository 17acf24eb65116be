/*
 * Plays the push service against GcmService and GCMRegistrationIntentService under Robolectric and
 * checks what reaches the game and the status bar. What the game receives is read from the Unity
 * log tag, where each message shows as GCMReceiver.Method(argument). Registration takes two steps:
 * RegisterPushNotify or a token refresh only queues the registration service, which
 * runRegistration then runs by hand with the queued intent. Incoming messages go straight to
 * onMessageReceived, which forwards the data to the game and posts a notification unless
 * GCMHelper.notificationsEnabled is false.
 */
package com.dalrolio.lord.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalrolio.lord.GCMHelper;
import com.zendazo.android.AndroidUtil;
import com.zendazo.android.AndroidUtilTest;
import com.zendazo.android.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcmServiceTest {
    private Application app;
    private NotificationManager notifications;
    private GcmService gcm;

    @Before
    public void setUp() {
        // notificationsEnabled is static and one test turns it off, so it is reset here to keep
        // that test from affecting the others.
        GCMHelper.notificationsEnabled = true;
        AndroidUtilTest.launch();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // create() runs the service's onCreate; the tests then call its callbacks directly, as the
        // push service would.
        gcm = Robolectric.buildService(GcmService.class).create().get();
    }

    private static String gameGot() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // The newest line under the Unity tag is the last message sent to the game; get fails if
        // none was sent.
        return logs.get(logs.size() - 1).msg;
    }

    // Android runs the registration service that was last asked for; returns what the game got.
    private String runRegistration() {
        // getNextStartedService takes the intent off the queue, so each call matches one request;
        // the assertion checks that the registration service was the one asked for.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent on this thread, so the game's message is logged before
        // gameGot reads it.
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, intent).handleIntent();
        return gameGot();
    }

    @Test
    public void registerPushNotifyGivesTheGameAToken() {
        AndroidUtil.RegisterPushNotify("4711");
        // The message starts with the sender ID 4711 and a colon; what follows changes from run to
        // run, so only the prefix is checked.
        assertTrue(runRegistration().startsWith("GCMReceiver.OnGCMRegistered(4711:"));
    }

    @Test
    public void tokenRefreshRegistersTheLastSenderAgain() {
        GCMInstanceIDListenerService listener = Robolectric.buildService(GCMInstanceIDListenerService.class).create().get();
        // A refresh before any registration finds no stored sender ID, so getToken is called with
        // null, and the game gets the IOException's message as the error.
        listener.onTokenRefresh();
        assertEquals("GCMReceiver.OnGCMError(MISSING_SENDER_ID)", runRegistration());

        AndroidUtil.RegisterPushNotify("4711");
        // Registering with 4711 stores it. The refresh that follows carries no sender ID, reuses
        // the stored one, and yields a token different from the first.
        String first = runRegistration();
        listener.onTokenRefresh();
        String refreshed = runRegistration();
        assertTrue(refreshed.startsWith("GCMReceiver.OnGCMRegistered(4711:"));
        assertNotEquals(first, refreshed);
    }

    // Sends one message as the push service does; returns the notification it shows, or null.
    private Notification receive(String key, String value) {
        // Clears earlier notifications so that shown.get(0) can only be the one this message made.
        notifications.cancelAll();
        Bundle data = new Bundle();
        data.putString(key, value);
        // collapse_key travels in the same bundle and later shows up in the JSON the game gets,
        // proving that entries beside the message are forwarded too.
        data.putString("collapse_key", "do_not_collapse");
        gcm.onMessageReceived("4711", data);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    private static void assertShows(String title, String text, String ticker, Notification notification) {
        // Title and text are read from the extras that Notification.Builder fills from
        // setContentTitle and setContentText.
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ticker, notification.tickerText.toString());
    }

    @Test
    public void messageReachesTheGameAndTheStatusBar() throws Exception {
        Notification notification = receive("message", "{\"content_title\":\"Sale\",\"content_text\":\"50% off\"}");
        String got = gameGot();
        assertTrue(got.startsWith("GCMReceiver.OnGCMMessage("));
        // Cuts off the method prefix and the closing parenthesis, leaving the JSON argument.
        JSONObject json = new JSONObject(got.substring("GCMReceiver.OnGCMMessage(".length(), got.length() - 1));
        assertEquals("do_not_collapse", json.getString("collapse_key"));
        // Under the message key, content_title and content_text give the title and text; with no
        // ticker in the JSON, the title is also the ticker.
        assertShows("Sale", "50% off", "Sale", notification);
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        // Tapping opens the app's launch intent, which resolves to MainActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void notificationForEachMessageForm() {
        // Under the default key, a nested GCM.data.message object is read like a message JSON, and
        // its own ticker is used.
        assertShows("Event", "Starts now", "Go!", receive("default",
                "{\"GCM\":{\"data\":{\"message\":{\"content_title\":\"Event\",\"content_text\":\"Starts now\",\"ticker\":\"Go!\"}}}}"));
        // Pipe-separated text gives the title and then the text, which also becomes the ticker; a
        // third field is ignored.
        assertShows("Sale", "50% off", "50% off", receive("default", "Sale|50% off|ignored"));
        // Plain text becomes both text and ticker under the fixed title notification.
        assertShows("notification", "Hello", "Hello", receive("default", "Hello"));
        // JSON with no nested message falls back to being shown as plain text.
        assertShows("notification", "{\"GCM\":{}}", "{\"GCM\":{}}", receive("default", "{\"GCM\":{}}"));

        // Under the message key, a missing title or a missing text shows nothing.
        assertNull(receive("message", "{\"content_text\":\"no title\"}"));
        assertNull(receive("message", "{\"content_title\":\"no text\"}"));
        // A lone separator gives neither title nor text, so nothing is shown.
        assertNull(receive("default", "|"));

        GCMHelper.notificationsEnabled = false;
        assertNull(receive("default", "Hello"));
        assertTrue(gameGot().startsWith("GCMReceiver.OnGCMMessage("));
    }

    @Test
    public void upstreamCallbacksReachTheGame() {
        // Each upstream callback has its own game method: a deletion carries no argument, a sent
        // message its ID, and a send error only the error code, not the message ID.
        gcm.onDeletedMessages();
        assertEquals("GCMReceiver.OnGCMDeleteMessages()", gameGot());
        gcm.onMessageSent("m1");
        assertEquals("GCMReceiver.OnGCMMessageSend(m1)", gameGot());
        gcm.onSendError("m2", "SERVICE_NOT_AVAILABLE");
        assertEquals("GCMReceiver.OnGCMError(SERVICE_NOT_AVAILABLE)", gameGot());
    }
}
