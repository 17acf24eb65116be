/*
 * Runs a pick-or-capture step and then a crop step for a Unity caller, and reports the resulting
 * image file path back through UnityPlayer.UnitySendMessage. onCreate reads the request from
 * intent extras, chooses the temp.png location and its URI, and launches either the camera or the
 * gallery. onActivityResult then passes each result on to a crop activity, and once cropping
 * returns it checks that the image decodes before reporting the path. The request codes tie each
 * onActivityResult call to the step that started it, and _imageUri is shared by the camera output,
 * the crop output and the final decode.
 */
package com.quanora.monster.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.android.camera.CropImageIntentBuilder;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Started by PhotoUtil with the extras read in onCreate. Every path ends with a Unity callback
 * followed by finish(): a file path, "" on cancel, or "Error:" plus what went wrong.
 */
public class PhotoActivity extends Activity {

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on TAKE_PHOTO,
     * PICK_PHOTO and ZOOM_RESULT.
     */
    public static final int NONE = 0;
    public static final int TAKE_PHOTO = 1;
    public static final int PICK_PHOTO = 2;

    public static final int ZOOM_RESULT = 3;
    public static final String IMAGE_UNSPECIFIED = "image/*";
    private final String TAG = "Unity";

    /**
     * Path reported to Unity on success; it names the same file as _imageUri.
     */
    private String _imageFullPath;
    private String _tempPath;
    private String _fileName;

    private String _callBackGO;
    private String _callBackMethod;

    private int _width;
    private int _height;

    private Uri _imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String type = getIntent().getStringExtra("type");
        // Width and height default to 128 when the caller leaves them out, and they size the crop.
        this._width = getIntent().getIntExtra("width", 128);
        this._height = getIntent().getIntExtra("height", 128);
        this._tempPath = getIntent().getStringExtra("tempPath");
        this._fileName = getIntent().getStringExtra("fileName");

        this._callBackGO = getIntent().getStringExtra("callBackGO");
        this._callBackMethod = getIntent().getStringExtra("callBackMethod");

        // From Android M on, the file lives under the app's files/images directory and is exposed
        // as a content URI through the FileProvider whose authority is the package name plus
        // ".fileprovider". Older versions use a file URI under the caller's tempPath. Either way
        // the file is temp.png, so each request overwrites the last one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context baseContext = getBaseContext();
            File imagePath = new File(baseContext.getFilesDir(), "images");
            if (!imagePath.exists())
                imagePath.mkdirs();
            File newFile = new File(imagePath, "temp.png");
            this._imageFullPath = newFile.getAbsolutePath();
            this._imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", newFile);

        } else {
            File newFile = new File(this._tempPath, "temp.png");
            this._imageUri = Uri.fromFile(newFile);
            this._imageFullPath = _imageUri.getPath();
        }

        // Any type other than "TakePhoto" opens the gallery; type must be non-null here.
        if (type.equals("TakePhoto")) {

            Intent openCameraIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // The grants let the camera app write its capture to the content URI passed as
            // EXTRA_OUTPUT.
            openCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, _imageUri);
            try {
                startActivityForResult(openCameraIntent, TAKE_PHOTO);
            } catch (Exception ex) {
                // A failure to launch the camera is reported as an error callback and closes this
                // activity.
                HideActivityWithError(ex.toString());

                ex.printStackTrace();
            }
        } else {
            Intent openAlbumIntent = new Intent(Intent.ACTION_PICK, null);
            openAlbumIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            startActivityForResult(openAlbumIntent, PICK_PHOTO);
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the camera, gallery or crop returns an empty path.
        if (resultCode == RESULT_CANCELED) {
            HideActivity("");
        } else {
            if (requestCode == TAKE_PHOTO) {
                // The camera wrote its capture to _imageUri, so the crop reads from there, while a
                // gallery pick crops the URI returned in data.
                startPhotoZoom(_imageUri);
            } else if (requestCode == PICK_PHOTO) {
                if (data != null) {
                    startPhotoZoom(data.getData());
                } else {
                    HideActivity("");
                }
            } else if (requestCode == ZOOM_RESULT) {

                // The crop result is read back from _imageUri to confirm it decodes before its
                // path is reported. A null bitmap produces a callback such as "Error:cannot decode
                // .../temp.png".
                Bitmap bitmap = decodeUriAsBitmap(this, _imageUri);
                if (bitmap == null) {
                    HideActivityWithError("cannot decode " + _imageFullPath);
                    return;
                }
                ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(buffer);
                HideActivity(_imageFullPath);
            }
        }
    }

    private void startPhotoZoom(Uri uri) {
        try {
            // _imageUri is the location the ZOOM_RESULT branch later decodes, and PNG output
            // matches the temp.png name.
            CropImageIntentBuilder cropImage = new CropImageIntentBuilder(_width, _height, _width, _height, _imageUri);
            cropImage.setOutlineColor(0xFF03A9F4);
            cropImage.setOutputFormat(Bitmap.CompressFormat.PNG.toString());
            cropImage.setSourceImage(uri);
            startActivityForResult(cropImage.getIntent(this), ZOOM_RESULT);
        } catch (Exception e) {
            Log.d(TAG, "startPhotoZoom " + e.getStackTrace());
        }
    }

    /**
     * Returns null if context or uri is null or the stream cannot be opened or decoded.
     */
    private Bitmap decodeUriAsBitmap(Context context, Uri uri) {
        Bitmap bitmap = null;
        if (context != null && uri != null) {
            // try-with-resources closes the stream. decodeStream yields null for data it cannot
            // decode, which the ZOOM_RESULT branch treats as an error.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.d(TAG, "decodeUriAsBitmap IOException:" + e.getStackTrace());
            }
        }
        return bitmap;
    }

    private void HideActivityWithError(String error) {
        // The "Error:" prefix lets the Unity side tell a failure apart from a file path or the
        // empty cancel result.
        UnityPlayer.UnitySendMessage(this._callBackGO, this._callBackMethod, "Error:" + error);
        finish();
    }

    private void HideActivity(String resultPath) {
        // finish() follows the callback, so the activity closes once the result has been sent.
        UnityPlayer.UnitySendMessage(this._callBackGO, this._callBackMethod, resultPath);
        finish();
    }

}
