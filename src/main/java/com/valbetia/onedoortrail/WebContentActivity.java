/*
 * Shows a web page in a WebView under a Header, taking the page address and header title from the
 * launching Intent's "url" and "title" extras. onCreate reads the extras, binds the views, wires
 * the back control, then configures and loads the WebView, and each step relies on fields set by
 * an earlier one.
 */
package com.valbetia.onedoortrail;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.valbetia.onedoortrail.components.frame.Header;

public class WebContentActivity extends AppCompatActivity {
    private Header webContentHeader;
    private WebView webContentView;
    private String url;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);
        Bundle extras = getIntent().getExtras();
        // Without extras, url and title stay null and are passed on as null.
        if (extras != null) {
            this.url = extras.getString("url");
            this.title = extras.getString("title");
        }
        // Must run first, because the next two calls dereference the view fields it assigns.
        initComponents();
        initListeners();
        initView();
    }

    private void initListeners() {
        webContentHeader.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same path as the system back key, so both ways of going back behave alike.
                onBackPressed();
            }
        });
    }

    private void initComponents() {
        webContentHeader = findViewById(R.id.webContentHeader);
        webContentView = findViewById(R.id.webContentView);
    }

    private void initView() {
        webContentHeader.setTitle(title);
        webContentView.getSettings().setJavaScriptEnabled(true);
        webContentView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Passing true removes disk files as well. Together with LOAD_NO_CACHE, every load fetches
        // the page again.
        webContentView.clearCache(true);
        webContentView.loadUrl(url);
        webContentView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // The view reaches full opacity only when loading finishes, so any alpha set by
                // the layout holds until then.
                webView.setAlpha(1);
            }
        });
    }
}
