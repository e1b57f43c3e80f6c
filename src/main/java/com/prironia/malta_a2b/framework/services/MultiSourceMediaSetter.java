package com.prironia.malta_a2b.framework.services;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks an image from the camera (request 1001) or the gallery (request 1002) and hands back the
 * path of a local copy of it.
 */
public class MultiSourceMediaSetter {

    public static final int CAMERA_REQUEST_CODE = 1001;
    public static final int GALLERY_REQUEST_CODE = 1002;

    /**
     * Where the camera was asked to write the photo; null when it only returns a thumbnail.
     */
    private static Uri cameraOutputUri;

    public static void openCamera(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            cameraOutputUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } catch (Exception e) {
            cameraOutputUri = null;
        }
        if (cameraOutputUri != null)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
        activity.startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    public static void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    /**
     * Copies the picked or taken image into the app's cache folder and passes the copy's path to
     * onImagePath; anything else (cancelled, no image, unreadable) runs onError. Both run on the
     * calling thread.
     */
    public static void onActivityResultURL(Activity activity, int requestCode, int resultCode, Intent data,
                                           TAction<String> onImagePath, Action onError) {
        File file = new File(activity.getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
        boolean saved = false;
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == GALLERY_REQUEST_CODE && data != null && data.getData() != null) {
                    saved = copy(activity, data.getData(), file);
                } else if (requestCode == CAMERA_REQUEST_CODE) {
                    if (cameraOutputUri != null)
                        saved = copy(activity, cameraOutputUri, file) && file.length() > 0;
                    if (!saved && data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                        try (OutputStream out = new FileOutputStream(file)) {
                            saved = ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }
                    }
                }
            } catch (Exception e) {
                saved = false;
            }
        }
        if (saved && file.length() > 0) {
            if (onImagePath != null)
                onImagePath.execute(file.getAbsolutePath());
        } else if (onError != null) {
            onError.execute();
        }
    }

    private static boolean copy(Activity activity, Uri uri, File file) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null)
                return false;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
            return true;
        }
    }
}
