/*
 * Displays the about screen: after applying the stored locale, it inflates the layout, hides the
 * action bar, fills the version line from the global app version and wires a back button. The
 * lifecycle overrides only call through to BaseActivity, which handles the logout timer and logout
 * broadcast.
 */
package com.melvodex.ultraconnect.activities;

import android.content.res.Resources;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultrasyncplus.R;

import java.util.Locale;

public class AboutActivity extends BaseActivity {
	
	private GlobalData globalData = GlobalData.getGlobalData();
	private TextView aboutSupportTV, aboutSupportLinkTV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so anything it changes in the resources already applies to
		// the layout and strings loaded below.
		globalData.setLocale(this);
		setContentView(R.layout.activity_about);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
        
		Resources res = getResources();
		// %04d zero-pads the version code to at least four digits: 37 becomes 0037, while 12345
		// stays 12345.
		String appBuild = String.format(Locale.getDefault(), "%04d", globalData.getAppVersionCode());
        String versionInfoString = String.format(res.getString(R.string.about_version_text),
        									     globalData.getAppVersionName(),
        									     appBuild);

        TextView versionInfo = (TextView) findViewById(R.id.text_about_version);
        versionInfo.setText(versionInfoString);
        
        aboutSupportTV = (TextView) findViewById(R.id.text_about_support);
        aboutSupportLinkTV = (TextView) findViewById(R.id.text_about_support_link);
        if ("com.melvodex.ultrasyncplus".equalsIgnoreCase("com.melvodex.tigo")) {
        	aboutSupportTV.setVisibility(View.INVISIBLE);
        	aboutSupportLinkTV.setVisibility(View.INVISIBLE);
        }
        
		addListenerBackButton();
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
		Button backButton = (Button) findViewById(R.id.button_about_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Delegates to onBackPressed so the button acts like the system back key.
				AboutActivity.this.onBackPressed();
			}
		});
	}

}
