/*
 * Shows a report page from the app's bundled assets in a WebView, picking the Chinese page when
 * the default locale's language starts with "zh" and the other page otherwise. onCreate requests
 * storage permission, stores the activity in the static reportContext, enables JavaScript and DOM
 * storage, and installs a JsBridge whose one method hands JSON strings from the page to
 * JsMessage.dispatch. The same WebView and context are then handed to WebBridge, so other code can
 * reach the page. The back key steps through the page history before it closes the screen.
 */
package com.mimero.wirelessusg3;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.util.Locale;

/**
 * The report activity.
 * @see WebBridge
 */
public class ReportActivity extends AppCompatActivity {
    public String logTag = "ReportActivity";

    private WebView webView;
    private ImageButton backButton;

    /**
     * Static handle to the most recently created instance; set in onCreate and passed to
     * WebBridge.
     */
    public static Context reportContext;

    private static String[] storagePermissions = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };
    /**
     * Checks can storage be writen, if not, request user to grant it.
     * @param activity The current activity.
     */
    public static void requestStoragePermission(Activity activity) {
        try {
            int permission = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            // Only write access is checked; if it is missing, both entries of storagePermissions
            // are asked for together under request code 1.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // request permissions
                ActivityCompat.requestPermissions(activity, storagePermissions, 1 );
            }
        } catch (Exception e) {
            // A failure is only printed; the activity goes on loading the report either way.
            e.printStackTrace();
        }
    }

    public class JsBridge {

        @JavascriptInterface
        public void  loadJSForMTWithJson(String json)
        {
            // call the dispatch function to do the real work.
            JsMessage.dispatch(json);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_report);

        requestStoragePermission(this);
        reportContext = this;
        webView = (WebView) findViewById(R.id.webview);
        Locale locale = Locale.getDefault();
        String local = locale.getLanguage();
        if (local.startsWith("zh")) {
            webView.loadUrl("file:///android_asset/report_cn.html");//加载离线asset的页面
        }
        else{
            webView.loadUrl("file:///android_asset/report.html");//加载离线asset的页面
        }

        //Html5支持
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setDrawingCacheEnabled(true);
        webView.addJavascriptInterface(new JsBridge(),"hello");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(logTag, " url:"+ url);
                // Every link is loaded in this same WebView; returning true stops the system from
                // handing the URL to another app.
                view.loadUrl(url);
                return true;
            }
        });

        // WebBridge gets the activity and view only after the page load has started and the bridge
        // is installed.
        WebBridge.setContext(reportContext);
        WebBridge.setWebView(webView);

        backButton = (ImageButton) findViewById(R.id.report_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // Other keys, and back with no page history, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
