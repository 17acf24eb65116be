/*
 * Runs PhotoUtil's pick and take flows under Robolectric, playing the gallery, camera and crop
 * apps in turn. PhotoUtil starts PhotoActivity from MainActivity; start() builds that activity
 * from the queued intent and returns its first request, and answer() feeds back each result and
 * returns the next request. The test writes image files at the Uris in the requests, as the other
 * app would, and reads the outcome from the Unity log tag as Photo.OnPhoto(result), after which
 * PhotoActivity must be finishing.
 */
package com.quanora.monster.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.zendazo.android.AndroidUtilTest;
import com.zendazo.android.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoUtilTest {
    private MainActivity main;
    private PhotoActivity photo;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static map, and each test has a new files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        main = AndroidUtilTest.launch();
        // PhotoUtil keeps this launched activity and starts PhotoActivity from it, which is why
        // start() reads MainActivity's queue of started activities.
        PhotoUtil.Initialize(main);
    }

    // Android starts the activity that PhotoUtil asked for; returns the request it makes.
    private Intent start() {
        // setup() takes PhotoActivity through create, start and resume, and its first request for
        // a result is made during these steps.
        photo = Robolectric.buildActivity(PhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        return shadowOf(photo).getNextStartedActivityForResult().intent;
    }

    // The other app answers the request, and PhotoActivity makes the next one.
    private Intent answer(Intent request, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(photo);
        shadow.receiveResult(request, resultCode, data);
        // Null means PhotoActivity made no further request, as after the crop has answered.
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    private void writePng(Uri uri, int width, int height) throws Exception {
        try (OutputStream out = photo.getContentResolver().openOutputStream(uri)) {
            // Writes a blank RGB PNG of the given size through the content resolver, so both file
            // and FileProvider Uris work; only the size and that it decodes matter.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        }
    }

    private String unityGot() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    private void assertResult(String result) {
        // A success passes the cropped file's path, a cancel an empty string, and a failure Error:
        // followed by a reason.
        assertEquals("Photo.OnPhoto(" + result + ")", unityGot());
        assertTrue(photo.isFinishing());
    }

    private String croppedPath() {
        // The crop output is images/temp.png under the app's files folder, the same in both flows.
        return new File(photo.getFilesDir(), "images/temp.png").getAbsolutePath();
    }

    @Test
    public void pickOrTakeThenCrop() throws Exception {
        // Asks for a 64 by 48 result sent to the game object Photo's method OnPhoto.
        PhotoUtil.PickPhoto(64, 48, "/sdcard/tmp", "photo.png", "Photo", "OnPhoto");
        Intent gallery = start();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        writePng(Uri.fromFile(picked), 200, 100);

        // The gallery's answer carries the chosen image as its data; the crop request uses it as
        // the source and asks for the size given to PickPhoto.
        Intent crop = answer(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picked), crop.getData());
        assertEquals(64, crop.getIntExtra("outputX", 0));
        assertEquals(48, crop.getIntExtra("outputY", 0));
        // Plays the crop app, which writes its result to the output Uri of the request.
        writePng((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 64, 48);
        answer(crop, Activity.RESULT_OK, null);
        assertResult(croppedPath());

        PhotoUtil.TakePhoto(64, 64, "/sdcard/tmp", "photo.png", "Photo", "OnPhoto");
        Intent camera = start();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shared = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is handed a content Uri from the app's FileProvider, under the authority
        // shown, instead of a file path.
        assertEquals("com.zendazo.android.fileprovider", shared.getAuthority());
        writePng(shared, 300, 300);
        // The camera answers with no data, and the crop's source is the same shared Uri the camera
        // wrote to.
        crop = answer(camera, Activity.RESULT_OK, null);
        assertEquals(shared, crop.getData());
        // Writing 64 by 64 here plays the crop's result; the path reported is again
        // images/temp.png.
        writePng(shared, 64, 64);
        answer(crop, Activity.RESULT_OK, null);
        assertResult(croppedPath());
    }

    @Test
    public void cancelOrNoImageGivesEmptyAndAFailedCameraOrCropGivesError() throws Exception {
        PhotoUtil.TakePhoto(64, 64, "/sdcard/tmp", "photo.png", "Photo", "OnPhoto");
        // A canceled camera gives an empty result and no crop request.
        answer(start(), Activity.RESULT_CANCELED, null);
        assertResult("");

        // A gallery that answers with no image.
        PhotoUtil.PickPhoto(64, 64, "/sdcard/tmp", "photo.png", "Photo", "OnPhoto");
        answer(start(), Activity.RESULT_OK, null);
        assertResult("");

        // The crop reports success but leaves no image.
        PhotoUtil.PickPhoto(64, 64, "/sdcard/tmp", "photo.png", "Photo", "OnPhoto");
        Intent crop = answer(start(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        // Deleting the crop output before the crop answers leaves nothing to decode, so the error
        // names the file path that was tried.
        new File(croppedPath()).delete();
        answer(crop, Activity.RESULT_OK, null);
        assertResult("Error:cannot decode " + croppedPath());

        // No camera app can take the request.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PhotoUtil.TakePhoto(64, 64, "/sdcard/tmp", "photo.png", "Photo", "OnPhoto");
        // Built here instead of through start(), since no request for a result is left to return.
        photo = Robolectric.buildActivity(PhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(unityGot().startsWith("Photo.OnPhoto(Error:android.content.ActivityNotFoundException"));
        assertTrue(photo.isFinishing());
    }
}
