/*
 * Static entry points that a Unity script calls to start PhotoActivity for a gallery pick or a
 * camera capture. Initialize must run first to store the host activity, which StartActivity uses
 * to build and launch the intent. The result does not come back here; it reaches callBackMethod on
 * callBackGO through UnitySendMessage.
 */
package com.quanora.monster.photo;

import android.app.Activity;
import android.content.Intent;

public class PhotoUtil {

    private static Activity _activity = null;

    static public void Initialize(Activity activity) {
        _activity = activity;
    }

    static public void PickPhoto(int width, int height,
                                 String tempPath, String fileName,
                                 String callBackGO, String callBackMethod) {
        // PickPhoto and TakePhoto differ only in the type string, and PhotoActivity treats
        // anything but "TakePhoto" as a gallery pick.
        StartActivity("PickPhoto", width, height, tempPath, fileName, callBackGO, callBackMethod);
    }

    static public void TakePhoto(int width, int height,
                                 String tempPath, String fileName,
                                 String callBackGO, String callBackMethod) {
        StartActivity("TakePhoto", width, height, tempPath, fileName, callBackGO, callBackMethod);
    }

    static private void StartActivity(String type, int width, int height,
                                      String tempPath, String fileName,
                                      String callBackGO, String callBackMethod) {
        Intent intent = new Intent(_activity.getBaseContext(),
                PhotoActivity.class);

        // These extra keys must match the ones PhotoActivity.onCreate reads; width and height fall
        // back to 128 there if absent.
        intent.putExtra("type", type);

        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("tempPath", tempPath);
        intent.putExtra("fileName", fileName);

        intent.putExtra("callBackGO", callBackGO);
        intent.putExtra("callBackMethod", callBackMethod);
        _activity.startActivity(intent);
    }
}
