/*
 * Shows the end-user licence agreement and records its acceptance. onCreate reads the raw eula
 * resource into a string and loads it into a WebView, and the accept button stays unclickable
 * until the page finishes loading. Accepting clears the "firstRun" flag and opens
 * SiteListActivity, passing on any app-link Uri this screen received. Once the flag is cleared,
 * later visits hide accept and turn decline into a back button.
 */
package com.melvodex.ultraconnect.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class EulaActivity extends BaseActivity {

    private String TAG = EulaActivity.class.getSimpleName();
    private GlobalData globalData = GlobalData.getGlobalData();
    private Uri addUserUri;

    /**
     * Decodes the stream as UTF-8 in chunks of 4096 chars, appending each read to the writer until
     * read returns -1, then returns the whole text.
     */
    private static String getStringFromInputStream(InputStream stream) throws IOException {
        int n = 0;
        char[] buffer = new char[1024 * 4];
        InputStreamReader reader = new InputStreamReader(stream, "utf-8");
        StringWriter writer = new StringWriter();
        while (-1 != (n = reader.read(buffer))) writer.write(buffer, 0, n);
        return writer.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalData.setLocale(this);
        setContentView(R.layout.activity_eula);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Intent intent = getIntent();
        // The app-link Uri is only kept here; it is forwarded to SiteListActivity when the user
        // accepts.
        if (intent != null && intent.hasExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE")) {
            addUserUri = intent.getParcelableExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE");
            Trace.d(TAG, "<>Intent to add new user: " + addUserUri);
        }

        addListenerBackButton();

        // If reading the resource throws, this empty page is loaded instead, and the accept button
        // still becomes clickable once that page finishes.
        String html = "<html></html>";
        try {
            InputStream in_s = getResources().openRawResource(R.raw.eula);
            html = getStringFromInputStream(in_s);
        } catch (Exception e) {
        }

        WebView webView = (WebView) findViewById(R.id.eula_webview);
        Button button = (Button) findViewById(R.id.button_eula_accept);
        // setOnClickListener, called in addListenerBackButton above, makes a view clickable. This
        // line has to come after that call, or accept would be live before the text is shown.
        button.setClickable(false);
        ProgressBar pbar = (ProgressBar) findViewById(R.id.busyLoadEULAPBar);
        pbar.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ProgressBar pbar = (ProgressBar) findViewById(R.id.busyLoadEULAPBar);
                pbar.setVisibility(View.GONE);
                Button bt = (Button) findViewById(R.id.button_eula_accept);
                bt.setClickable(true);
            }
        });
        // A null encoding makes WebView treat the HTML as plain data, not base64.
        webView.loadData(html, "text/html; charset=UTF-8", null);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void addListenerBackButton() {
        Button button = (Button) findViewById(R.id.button_eula_accept);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                globalData
                        .putSharedBool("firstRun", false);
                Intent i = new Intent(EulaActivity.this, SiteListActivity.class);
                if (addUserUri != null)
                    i.putExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE", addUserUri);
                startActivity(i);

            }

        });

        Button declineButton = (Button) findViewById(R.id.button_eula_decline);
        declineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();

            }

        });
        // firstRun defaults to true when unset, so a fresh install shows both accept and decline.
        if (!globalData.getSharedBool("firstRun", true)) {
            button.setVisibility(View.INVISIBLE);
            declineButton.setText(R.string.back_button);
        }
    }
}
