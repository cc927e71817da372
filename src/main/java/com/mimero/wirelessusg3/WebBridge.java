/*
 * Connects the app to JavaScript in a WebView through a lazily created singleton. Its Context and
 * WebView are static and must be set before use, and the Context is cast to Activity. saveReport
 * decodes a base64 image from the page, saves it through MainActivity and closes the activity.
 * loadRawImage sends MainActivity's raw image back to the page as a base64 JPEG inside a JSON
 * string passed to a JavaScript function.
 */
package com.mimero.wirelessusg3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WebBridge {
    private static WebBridge instance = null;
    private static Context  context;
    private static WebView webView;

    private WebBridge() {

    }

    public static WebBridge getInstance() {
        if (instance == null) {
            instance = new WebBridge();
        }
        return instance;
    }

    /**
     * Compresses to JPEG at quality 100 and Base64-encodes with DEFAULT flags. A null bitmap or an
     * IOException returns null.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        String base64String = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] byteArray;

        if(bitmap != null) {
            try {
                byteArrayOutputStream  = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();

                byteArray = byteArrayOutputStream.toByteArray();
                base64String = Base64.encodeToString(byteArray, Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.flush();
                        byteArrayOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return base64String;
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static void setWebView(WebView wv) {
        webView = wv;
    }

    public static Bitmap decodeBase64Bitmap(String base64String) {
        // Decodes everything after the first "base64,": for "data:image/png;base64,AAAA" the
        // marker is at 15, so decoding starts at 22. With no marker, indexOf gives -1 and the
        // first six characters are skipped.
        int start = (base64String.indexOf( "base64," ) + 7 );
        String prefix = base64String.substring( start );
        byte[] img = Base64.decode( prefix, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray( img, 0, img.length );
        return bitmap;
    }

    /**
     * The argument is decoded directly as base64 image text, not parsed as JSON. The image is
     * saved before the activity finishes, and the toast uses MainActivity.instance as its context.
     */
    public void saveReport(String reportJSON) {
        Bitmap bitmap = decodeBase64Bitmap(reportJSON);

        MainActivity.saveBitmap(MainActivity.instance, bitmap);

        ((Activity)context).finish();

        Toast.makeText(MainActivity.instance, R.string.success_complete, Toast.LENGTH_LONG).show();


    }

    public void loadRawImage() {
        Bitmap storedRawImage = MainActivity.getRawBitmap(MainActivity.instance.rawImage);
        String[] params = new  String[1];
        params[0] = WebBridge.encodeBitmapToBase64(storedRawImage);
        JsMessage.buildJson("loadRawImage", params);
        // Only the string form is sent; it holds a single Param with the encoded image.
        final String strJson =  JsMessage.buildJsonString("loadRawImage", params);

        final Activity c = (Activity) context ;

        // WebView calls must run on the UI thread, so this one is posted there. strJson is final
        // so the Runnable can capture it, and it is wrapped in single quotes in the JavaScript
        // call.
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl( "javascript:loadMTForJSWithJson('" + strJson + "')");
            }
        });

    }
}
