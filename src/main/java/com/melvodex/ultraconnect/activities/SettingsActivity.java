/*
 * Settings screen that reads stored choices into its widgets and writes each change both to the
 * settings table (tableSetting) and to the shared GlobalData object. onCreate inflates the layout,
 * opens the settings table and wires the buttons, switches and orientation spinner; onResume
 * re-syncs the serial-number switch and rebuilds a block of extra options that stay hidden unless
 * globalData.isOpenSesame() is true. Those extra options open small AlertDialogs that store an
 * HTML app URL or a VLC cache value in GlobalData and refresh the matching button label. Choosing
 * a language index through the DialogInterface callback stores the new locale and relaunches the
 * app in a fresh task.
 */
package com.melvodex.ultraconnect.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSetting;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultrasyncplus.R;

import java.util.Locale;

public class SettingsActivity extends BaseActivity implements DialogInterface.OnClickListener, View.OnClickListener {
	private AlertDialog alert;
	/**
	 * Process-wide state object; the listeners below read and write it directly, so values set
	 * here are seen by other screens that use GlobalData.
	 */
	private GlobalData globalData = GlobalData.getGlobalData();
	Database db;
	TableSetting tableSetting;
	Activity context;
	AlertDialog.Builder builder;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setContentView, so the layout is inflated only after this locale step has
		// been applied to the activity.
		globalData.setLocale(this);
		setContentView(R.layout.activity_settings);
		context = this;
		db = Database.getDatabase(this);
		// Opened once per creation and captured by the listener methods called below, so it must
		// be assigned before them; the orientation spinner and beta switch read it while being set
		// up.
		tableSetting = db.openTableSetting();
		builder = new AlertDialog.Builder(this);

		// Replaces the title with a custom inflated view; skipped when the theme gives no support
		// action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			View view = View.inflate(this,
					R.layout.custom_sherlock_action_bar, null);
			actionBar.setCustomView(view);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		addListenerAboutButton();
		addListenerSerialNumberPrefixSwitch();
		addListenerBetaFeaturesSwitch();
		addListenerBackButton();
		addListenerOrientationSpinner();
	}

	/**
	 * Fills the spinner from the orientation_values array and selects the stored index, so that
	 * index must lie within the array's range.
	 */
	private void addListenerOrientationSpinner() {
		Spinner orientationSpinner = (Spinner) findViewById(R.id.orientation_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.orientation_values));
		orientationSpinner.setAdapter(adapter);
		// Android spinners normally report their initial selection to the listener once laid out,
		// so opening this screen also re-stores and re-applies the saved orientation.
		orientationSpinner.setSelection(tableSetting.getAppOrientation());

		orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Trace.d("SettingsActivity", ">>Selected orientation: " + parent.getItemAtPosition(pos));
				// The index is stored before it is applied, so the setting survives even if the
				// requested orientation recreates the activity.
				tableSetting.updateAppOrientation(pos);
				// 1 = sensor portrait, 2 = sensor landscape, otherwise automatic
				if (pos == 1){
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}else if (pos == 2){
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}else{
					globalData.autoOrientation(context);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Called from every onResume, so it first hides every extra control, sets the button labels,
	 * and shows them again only when globalData.isOpenSesame() is true; visibility thus follows
	 * the current flag, and the listeners are attached afresh on each resume.
	 */
	private void addOpenSesame() {
		View opensesameSpinnerDivider = findViewById(R.id.opensesameSpinnerDivider);
		final Spinner dynamicSpinner = (Spinner) findViewById(R.id.opensesame);
		dynamicSpinner.setVisibility(View.GONE);
		opensesameSpinnerDivider.setVisibility(View.GONE);
		View opensesameDivider = findViewById(R.id.opensesameDivider);
		Button forceButton = (Button) findViewById(R.id.forceCrashButton);
		opensesameDivider.setVisibility(View.GONE);
		forceButton.setVisibility(View.GONE);
		View htmlAppDivider = findViewById(R.id.htmlAppDivider);
		Button htmlAppButton = (Button) findViewById(R.id.htmlAppButton);
		String html5Url = globalData.getHtml5AppUrl();
		Trace.d("SettingsActivity", "## html5Url: " + html5Url);
		// An empty or null stored URL is shown as the bundled asset page, matching what the local
		// option in htmlAppSelectionDialog stores.
		if (TextUtils.isEmpty(html5Url))
			html5Url = "file:///android_asset/www/index.html";
		htmlAppButton.setText("HTML App: " + html5Url);
		htmlAppDivider.setVisibility(View.GONE);
		htmlAppButton.setVisibility(View.GONE);
		View vlcCacheDivider = findViewById(R.id.vlcCacheDivider);
		Button vlcCacheButton = (Button) findViewById(R.id.vlcCacheButton);
		vlcCacheButton.setText("VLC Cache: " + globalData.getVlcNetworkCache());
		vlcCacheDivider.setVisibility(View.GONE);
		vlcCacheButton.setVisibility(View.GONE);

		if (globalData.isOpenSesame()) {
			opensesameSpinnerDivider.setVisibility(View.VISIBLE);
			dynamicSpinner.setVisibility(View.VISIBLE);
			opensesameDivider.setVisibility(View.VISIBLE);
			forceButton.setVisibility(View.VISIBLE);
			htmlAppDivider.setVisibility(View.VISIBLE);
			htmlAppButton.setVisibility(View.VISIBLE);
			vlcCacheDivider.setVisibility(View.VISIBLE);
			vlcCacheButton.setVisibility(View.VISIBLE);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item,
					getResources().getStringArray(R.array.opensesame_array));
			dynamicSpinner.setAdapter(adapter);
			// Selecting the stored index here makes the listener below write the same value back
			// on first layout.
			dynamicSpinner.setSelection(globalData.getxServer_selected());
			dynamicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					Trace.d("SettingsActivity", "ItemAtPosition: " + parent.getItemAtPosition(pos));
					globalData.setxServer_selected(pos);
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			forceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moves to the next entry and wraps: with 3 entries, position 2 becomes -1 and
					// then 0 after the increment; position 0 becomes 1.
					int curPos = dynamicSpinner.getSelectedItemPosition();
					if (curPos == adapter.getCount() - 1)
						curPos = -1;
					globalData.setxServer_selected(curPos + 1);
					// The spinner is moved to the value just stored, which also fires the item
					// listener and stores it again.
					dynamicSpinner.setSelection(globalData.getxServer_selected());
				}
			});
			htmlAppButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					htmlAppSelectionDialog();
				}
			});
			vlcCacheButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vlcNetCacheDialog();
				}
			});

		}
	}

	/**
	 * Shows a text field prefilled with the current cache value; Done stores the trimmed text and
	 * Cancel only closes the dialog, and both then hide the keyboard.
	 */
	private void vlcNetCacheDialog() {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setCancelable(true);
		LinearLayout parentLayout = new LinearLayout(context);

		// Retrieve your value and set it as the default value
		final EditText editText = new EditText(context);
		editText.setText("" + globalData.getVlcNetworkCache());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layoutParams.setMargins(25, 10, 25, 10);
		editText.setLayoutParams(layoutParams);
        parentLayout.addView(editText);
		
		// 2. Chain together various setter methods to set the dialog
		// characteristics
		dialogBuilder.setView(parentLayout);
		dialogBuilder.setTitle("VLC Networking Cache");
		dialogBuilder.setMessage("type in a number: 100 - 3000");
		dialogBuilder.setPositiveButton(getString(R.string.str_done), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				globalData.storeVlcNetworkCache(editText.getText().toString().trim());
				((Button) findViewById(R.id.vlcCacheButton)).setText("VLC Cache: " + globalData.getVlcNetworkCache());
				hideKeyboard();
			}
		});
		dialogBuilder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				hideKeyboard();
			}
		});
        AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	// show dialog with options to choose local html5 app or type in url
	// if typing in url, save url to use
	private void htmlAppSelectionDialog() {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("HTML App Selection");
		builder.setCancelable(true);

		View dialogView = LayoutInflater.from(context).inflate(R.layout.html_app_options, null);
		builder.setView(dialogView);
		Button localHtmlAppBtn = (Button) dialogView.findViewById(R.id.localHtmlAppBtn);
		Button typeUrlBtn = (Button) dialogView.findViewById(R.id.typeUrlBtn);
		localHtmlAppBtn.setText("Local HTML app");
		typeUrlBtn.setText("Type URL");

		builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		// Created before the button listeners are attached so they can capture this final
		// reference and dismiss it themselves.
		final AlertDialog dialog = builder.create();
		localHtmlAppBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				String localfile = "file:///android_asset/www/index.html";
				globalData.cacheHtml5AppUrl(localfile);
				((Button) findViewById(R.id.htmlAppButton)).setText("HTML App: " + localfile);
			}
		});
		typeUrlBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				captureHtmlAppUrl();
			}
		});

		dialog.show();
	}

	/**
	 * Starts with an empty field; a blank or whitespace-only entry leaves the stored URL and the
	 * button label unchanged.
	 */
	private void captureHtmlAppUrl() {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setCancelable(true);
		LinearLayout parentLayout = new LinearLayout(context);

		final EditText editText = new EditText(context);
		editText.setText("");
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layoutParams.setMargins(25, 10, 25, 10);
		editText.setLayoutParams(layoutParams);
        parentLayout.addView(editText);
		
		// 2. Chain together various setter methods to set the dialog
		// characteristics
		dialogBuilder.setView(parentLayout);
		dialogBuilder.setTitle("Type in HTML5 app URL");
		dialogBuilder.setPositiveButton(getString(R.string.str_done), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
					// save entered custom url
					globalData.cacheHtml5AppUrl(editText.getText().toString().trim());
					((Button) findViewById(R.id.htmlAppButton)).setText("HTML App: " + editText.getText().toString().trim());
				}
				hideKeyboard();
			}
		});
		dialogBuilder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				hideKeyboard();
			}
		});
        AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Sets the window's soft-input state to always hidden; used after each text dialog closes so
	 * the keyboard does not stay open over the settings list.
	 */
	private void hideKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Advances the extra spinner by one with wraparound: with 4 entries, position 3 becomes 4,
	 * which is not below the count, so it resets to 0. Only the spinner is moved here; storing
	 * happens through its item listener.
	 */
	public void forceCrash(View view) {
		Spinner dynamicSpinner = (Spinner) findViewById(R.id.opensesame);
		int selected = dynamicSpinner.getSelectedItemPosition();
		int count = dynamicSpinner.getAdapter().getCount();
		selected++;
		if (selected >= count)
			selected = 0;
		dynamicSpinner.setSelection(selected);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// setChecked fires the listener set in addListenerSerialNumberPrefixSwitch, which writes
		// the same value back to the table and to globalData.
		Switch theSwitch = (Switch) findViewById(R.id.switch_settings_serial_number_prefix);
		if (globalData.isSerialNumberSiteDescriptionPrefix()) {
			theSwitch.setChecked(true);
		} else {
			theSwitch.setChecked(false);
		}
		// Rebuilt on each resume so the extra block reflects the open-sesame flag and the current
		// URL and cache values.
		addOpenSesame();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	private void addListenerAboutButton() {
		Button aboutButton = (Button) findViewById(R.id.button_settings_about);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(context, AboutActivity.class);
				startActivity(intent);
			}
		});

		Button licenceButton = (Button) findViewById(R.id.button_settings_licence);
		licenceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(context, EulaActivity.class);
				startActivity(intent);
			}
		});

		Button notificationServicesButton = (Button) findViewById(R.id.button_notifications);
		notificationServicesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent editDeviceNameIntent = new Intent(SettingsActivity.this, EditDeviceNameActivity.class);
				startActivity(editDeviceNameIntent);
			}
		});

		Button langButton = (Button) findViewById(R.id.button_settings_language);
		langButton.setOnClickListener(this);
	}

	/**
	 * Only the language button registers the activity itself as its listener; the other buttons
	 * use their own anonymous listeners, so every call here opens language selection.
	 */
	@Override
	public void onClick(View view) {
		Intent languageIntent = new Intent(this, LanguageSelectionActivity.class);
		startActivity(languageIntent);
	}

	@Override
	public void onClick(DialogInterface dialog, int index) {
		dialog.dismiss();
		if (alert != null)
			alert.hide();

		Locale selectedLocale = globalData.getLangValues()[index];

		String prevLanguage = globalData.getSharedString("userLanguage",
				Locale.ENGLISH.getLanguage());
		String prevCountry = globalData.getSharedString("userCountry",
				Locale.ENGLISH.getCountry());

		Locale prevLocale = new Locale(prevLanguage, prevCountry);

		if (!prevLocale.equals(selectedLocale)) {
			// The new locale is stored only when both ISO3 codes come back non-null, but the
			// relaunch below runs whenever the locale differs.
			boolean validLocaleFlag = selectedLocale.getISO3Language() != null
					&& selectedLocale.getISO3Country() != null;
			if (validLocaleFlag) {
				String userLanguage = selectedLocale.getLanguage();
				String userCountry = selectedLocale.getCountry();

				globalData.putSharedString("userLanguage", userLanguage);
				globalData.putSharedString("userCountry", userCountry);
				globalData.putSharedInt("selectedLangPosition", index);
				Trace.d("SettingsActivity",
						"Selected Locale language [" + userLanguage
								+ "] country [" + userCountry + "]");
			}

			// Restart the application fully in a fresh task
			Intent i = getBaseContext()
					.getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			// CLEAR_TASK together with NEW_TASK removes the existing activities and starts the
			// launch activity as a new task, so every screen is rebuilt under the stored locale.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}

	/**
	 * Each toggle is written both to the settings table and to globalData, keeping the stored and
	 * in-memory values in step.
	 */
	private void addListenerSerialNumberPrefixSwitch() {
		Switch theSwitch = (Switch) findViewById(R.id.switch_settings_serial_number_prefix);
		theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				tableSetting
						.updateSerialNumberSiteDescriptionPrefix(isChecked ? true
								: false);
				globalData.setSerialNumberSiteDescriptionPrefix(isChecked ? true
						: false);
			}
		});
	}

	private void addListenerBetaFeaturesSwitch() {
		findViewById(R.id.beta_features_divider);
		Switch betaFeaturesSwitch = (Switch) findViewById(R.id.beta_features_option);
		// The initial state is set before the listener is attached, so opening the screen neither
		// rewrites the setting nor shows the popup.
		betaFeaturesSwitch
				.setChecked(tableSetting.getBetaFeaturesStatus() ? true : false);
			betaFeaturesSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							tableSetting.updateBetaFeaturesStatus(isChecked ? true
									: false);
							// Only switching on shows the popup, built from string resources that
							// name two camera-setting entries; switching off just stores the new
							// state.
							if (isChecked) {
								String message = getString(R.string.beta_popup_msg_updated)
										+ "\n\n"
										+ "* "
										+ String
												.format("%1$s: %2$s",
														getString(R.string.lbl_camera_settings),
														getString(R.string.lbl_default_camera))
										+ "\n"
										+ "* "
										+ String
												.format("%1$s: %2$s",
														getString(R.string.lbl_camera_settings),
														getString(R.string.lbl_video_stnd))
										+ "\n\n"
										+ getString(R.string.beta_popup_note_updated);
								Utility.getInstance().showAlert(
										SettingsActivity.this, message, false);
							}
						}
					});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The Done text view acts as a back button; onBackPressed finishes this activity with the
	 * default behaviour.
	 */
	private void addListenerBackButton() {
		TextView buttonBack = (TextView) findViewById(R.id.buttonDone);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
