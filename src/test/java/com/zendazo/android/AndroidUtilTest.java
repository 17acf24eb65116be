/*
 * Checks AndroidUtil's static helpers against a MainActivity launched under Robolectric. launch()
 * is shared with the other test classes, since every helper is called only after MainActivity's
 * onCreate has run AndroidUtil.Initialize. Each test begins with a script config and a module file
 * in the files folder, so the start-up check can be seen removing them on a new app version and
 * keeping them otherwise. Caught exceptions are read from the CrashReport log tag, where
 * ZendaZoBaseActivity's report writes them.
 */
package com.zendazo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
    private Application app;
    private File config;
    private File mdls;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        config = new File(app.getFilesDir(), "Config/ScriptConfig.bytes");
        mdls = new File(app.getFilesDir(), "Mdls");
        // These play the scripts that an earlier hot update left behind.
        write(config, "config");
        write(new File(mdls, "Game/Game.dll"), "dll");
    }

    public static MainActivity launch() {
        // MAIN with LAUNCHER is the intent the launcher starts the app with; setup() takes the
        // activity through create, start and resume.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void write(File file, String text) throws Exception {
        // The parent folders are made first, because Config and Mdls/Game do not exist in a new
        // files folder.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<ShadowLog.LogItem> crashes() {
        return ShadowLog.getLogsForTag("CrashReport");
    }

    @Test
    public void startChecksHotUpdateByApkVersion() throws Exception {
        MainActivity activity = launch();
        // A new version: the stored version is written and the old scripts are removed.
        assertEquals("1.0.0", activity.getPreferences(Activity.MODE_PRIVATE).getString("apkVersion", null));
        assertFalse(config.exists());
        assertFalse(mdls.exists());

        // The same version again: a downloaded config is kept.
        write(config, "config");
        // The second launch finds 1.0.0 already stored, so it removes nothing and reports no
        // exception.
        launch();
        assertTrue(config.exists());
        assertTrue(crashes().isEmpty());
    }

    @Test
    public void persistentDataPath() {
        MainActivity activity = launch();
        // Without external-storage write permission, the internal files folder is used; once it is
        // granted, the app's external files folder is used, and a path saved under
        // unityPersistentDataPath in the activity's preferences wins over it.
        assertEquals(app.getFilesDir().getAbsolutePath(), AndroidUtil.GetPersistentDataPath());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), AndroidUtil.GetPersistentDataPath());
        SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
        preferences.edit().putString("unityPersistentDataPath", "/sdcard/game").commit();
        assertEquals("/sdcard/game", AndroidUtil.GetPersistentDataPath());
    }

    @Test
    public void streamingAssetsAndFiles() throws Exception {
        launch();
        byte[] asset = "An APK asset that the tests read.\n".getBytes(StandardCharsets.UTF_8);
        // With true, the name is an asset inside the APK; with false, it is a file path. Both
        // return the whole content as bytes.
        assertArrayEquals(asset, AndroidUtil.ReadStreamingAsset("hello.txt", true));
        assertEquals(asset.length, AndroidUtil.GetStreamingAssetLength("hello.txt"));
        write(config, "config");
        assertEquals("config", new String(AndroidUtil.ReadStreamingAsset(config.getPath(), false), StandardCharsets.UTF_8));

        // A missing asset or file gives null, and a missing asset's length is -1; each of these
        // three failures is reported once, hence a count of 3.
        assertNull(AndroidUtil.ReadStreamingAsset("missing.txt", true));
        assertNull(AndroidUtil.ReadStreamingAsset(new File(app.getFilesDir(), "missing").getPath(), false));
        assertEquals(-1, AndroidUtil.GetStreamingAssetLength("missing.txt"));
        assertEquals(3, crashes().size());
    }

    @Test
    public void reportErrorReachesTheCrashReport() {
        launch();
        AndroidUtil.ReportError("lost connection");
        // The message is wrapped in an exception posted to the crash report, and its text is
        // unchanged.
        assertEquals("lost connection", crashes().get(0).throwable.getMessage());
    }

    @Test
    public void deviceFacts() {
        launch();
        // The SIM country comes from the telephony service and is set here through its shadow.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        assertEquals("1.0.0", AndroidUtil.GetAppVersion());
        assertEquals(35, AndroidUtil.GetAndroidSDKVersion());
        assertEquals("fr", AndroidUtil.GetSimISOCountryCode());
    }

    @Test
    public void permissions() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // A new Robolectric app holds no runtime permissions, so CAMERA is denied.
        assertFalse(AndroidUtil.hasPermission(Manifest.permission.CAMERA));

        // With no rationale to show, the short form requests at once with the given code.
        AndroidUtil.tryRequestPermission(Manifest.permission.CAMERA, 7);
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);

        // With a rationale to show, the request waits for the dialog's button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        AndroidUtil.tryRequestPermission(Manifest.permission.CAMERA, 8, "Camera", "To take your photo", "OK");
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("To take your photo", shadowOf(dialog).getMessage().toString());
        // Clicking the positive button makes the request with code 8 for just this permission,
        // once the looper has run the click's work.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(AndroidUtil.hasPermission(Manifest.permission.CAMERA));
        // Once the permission is granted, nothing is requested, so the last code stays 8.
        AndroidUtil.tryRequestPermission(Manifest.permission.CAMERA, 9, "Camera", "To take your photo", "OK");
        assertEquals(8, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void recursionDeleteFile() throws Exception {
        launch();
        // Nested folders and an empty one check that the delete walks down and removes folders as
        // well as files, ending with mdls itself.
        write(new File(mdls, "a/b/c.dll"), "dll");
        new File(mdls, "empty").mkdirs();
        assertTrue(AndroidUtil.IsExist(mdls.getPath()));
        AndroidUtil.RecursionDeleteFile(mdls);
        assertFalse(AndroidUtil.IsExist(mdls.getPath()));
    }
}
