/*
 * Uploads a local image for a damage record and hands back the URL the server assigns to it. The
 * Runnable given to execute first converts the file with urlToBase64. If that fails, onFail gets
 * the general error string and nothing is posted. Otherwise the data goes to "CreateDamageImage"
 * as "imageData", and the "imageUrl" field of the JSON reply is passed to onSuccess.
 */
package com.prironia.malta_a2b.framework.serverapi.damage_report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.prironia.malta_a2b.framework.utils.Log;
import com.monkeytechy.framework.interfaces.TAction;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUploadImage extends AbstractServerApiConnector {
    private Context context;

    public ApiUploadImage(Context context) {
        super(context);
        this.context = context;
    }


    public synchronized void request(final String imagePath, final TAction<String> onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = new ParamBuilder();
                // Decoding, compressing and encoding happen inside the Runnable, so this bitmap
                // work runs wherever execute runs the task.
                String imageData = urlToBase64(imagePath);
                if (imageData == null) {
                    if (onFail != null) onFail.execute(AutotelApplication.getContext().getString(R.string.general_error_msg));
                    return;
                }
                params.addText("imageData", imageData);
                RemoteResponseString response = performHTTPPost("CreateDamageImage", params);
                if(response.isSuccess()) {
                    String imageUrl = "";
                    try {
                        JSONObject jObject = new JSONObject(response.getMessage());
                        // If the reply is not JSON or lacks imageUrl, the exception is printed and
                        // onSuccess still runs with the empty string set above.
                        imageUrl = jObject.getString("imageUrl");
                        Log.d("imagePath", imageUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(onSuccess != null) {
                        onSuccess.execute(imageUrl);
                    }
                } else if(onFail != null) {
                    String errorMessage = response.getErrorMessage();
                    // A null or empty server message is replaced by the general error string.
                    if(errorMessage == null || errorMessage.isEmpty()) errorMessage = AutotelApplication.getContext().getString(R.string.general_error_msg);
                    onFail.execute( errorMessage );
                }
            }


        });
    }

    /**
     * Decodes the file, re-encodes it as JPEG at quality 100, and returns it as base64.
     * Base64.DEFAULT inserts line breaks every 76 characters. Returns null when the file does not
     * decode as an image.
     */
    public String urlToBase64(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path.replace("file://", ""));
        if (bm == null) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }


}
