/*
 * Lists the app's languages with the saved one checked. When the user picks a different locale, it
 * stores the choice in shared preferences and relaunches the app so screens start again under the
 * new locale. setupView wires the menu and done buttons and then calls setupList to fill the list;
 * onItemClick does the saving and relaunch.
 */
package com.melvodex.ultraconnect.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.util.Locale;

/**
 * LanguageSelections activity class
 */
public class LanguageSelectionActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private ImageView menuButton;
	private TextView backButton;
	private ListView langsList;
	private GlobalData globalData = GlobalData.getGlobalData();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalData.setLocale(this);
		
		setContentView(R.layout.activity_language_selection);
		
		setupView();
	}
	
	public void setupView() {
		//Initialize listeners and ui controls
		menuButton = (ImageView) findViewById(R.id.lang_selection_menu);
		backButton = (TextView) findViewById(R.id.buttonDone);
		langsList = (ListView) findViewById(R.id.languages_list);
		
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent menuIntent = new Intent(LanguageSelectionActivity.this, MenuActivity.class);
				startActivity(menuIntent);
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//Setup the language list 
		setupList();
	}
	
	/**
	 * The adapter's rows and getLangValues() must share the same order, since onItemClick maps a
	 * row position straight to that array index.
	 */
	public void setupList() {
		int localeIndex = globalData.getUserLocale();
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.language_custom_view, globalData.getChoiceList());
		langsList.setAdapter(adapter);
		langsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		langsList.setOnItemClickListener(this);
		// Marks the saved language as checked when the screen opens.
		langsList.setItemChecked(localeIndex, true);
	}
	
	/**
	 * Changes the Locale of application when user select Language from Language Section screen.
	 * Re-Launches the Application 
	 * **/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Locale selectedLocale = globalData.getLangValues()[position];
		String prevLanguage = globalData.getSharedString("userLanguage", "en");
		String prevCountry = globalData.getSharedString("userCountry", "");
		// Stored values default to "en" with no country, so with nothing saved a selected
		// Locale("en", "") equals this and nothing happens.
		Locale prevLocale = new Locale(prevLanguage, prevCountry);
		if(!prevLocale.equals(selectedLocale)) {
			// getISO3Language and getISO3Country throw MissingResourceException when no
			// three-letter code exists, so the preferences are written only after both lookups
			// succeed.
			boolean alpha3Matches = selectedLocale.getISO3Language() != null && selectedLocale.getISO3Country() != null;
			if (alpha3Matches) {
				String userLanguage = selectedLocale.getLanguage();
				String userCountry = selectedLocale.getCountry();
				globalData.putSharedString("userLanguage", userLanguage);
				globalData.putSharedString("userCountry", userCountry);
				globalData.putSharedInt("selectedLangPosition", position);
				Trace.d(getClass().getCanonicalName(), "Selected Locale language [" + userLanguage + "] country [" + userCountry + "]");
			}
			//Restart the application 
			Intent restartIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			// CLEAR_TASK with NEW_TASK removes every activity in the task and starts the launcher
			// activity fresh, so no screen built under the old locale stays on the back stack.
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(restartIntent);
		}
	}
	
}
