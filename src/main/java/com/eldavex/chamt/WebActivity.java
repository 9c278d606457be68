package com.eldavex.chamt;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String url = getIntent().getStringExtra("URL");
        // An "ext" prefix marks the link; it is not part of the address.
        if (url.startsWith("ext")) {
            url = url.substring(3).trim();
        }
        webView.loadUrl(url);
    }
}
