/*
 * Lets the user create a new site record or edit an existing one, saves the form to the site
 * table, and opens follow-up screens for that site. The launching intent sets the mode: a siteId
 * of -1 means add, and any other value is the row id to edit. onResume refills the form from the
 * table each time the screen comes back. Every save goes through updateDatabase, which skips
 * unchanged edits, validates the fields, then inserts or updates. After an insert, siteId holds
 * the new row id, so later taps update that row rather than inserting again.
 */
package com.melvodex.ultraconnect.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.util.ArrayList;

public class SiteAddEditActivity extends BaseActivity {

	// Global Data
	private GlobalData globalData = GlobalData.getGlobalData();

	// Database
	Database db;
	TableSite tableSite;

	/**
	 * Last row read from tableSite, or null in add mode until the first insert. ifSiteInforChanged
	 * compares the form against it, and the edit path changes it in place before writing it back.
	 */
	private Site site;
	private SiteAddEditActivity context;
	/**
	 * -1 means no row exists yet. saveToDatabase replaces it with the id returned by insert.
	 */
	private long siteId;
	/**
	 * List position passed to background caching and to the follow-up screens. While it is -1,
	 * each user sets it to entryCount() - 1 just before use, so with 3 sites it becomes 2, the
	 * last entry.
	 */
	private int selectedSiteIndex = -1;

	// Layout
	private ImageView menuButton;
	private EditText siteName, siteDescription, serialNumber, passcode,panelUserName, panelPin;
	Switch requirePinForLoginSwitch;
	private Button addEditSiteButton;
	Button pushNotificationButton, locationServiceButton, btn3rdPartyProducts,
			btnChangeBackground;

	// Alert Dialog
	private AlertDialog.Builder alertDialogBuilder;
	/**
	 * Kept in a field so the OK listener built in showAlert can dismiss the dialog that was most
	 * recently created.
	 */
	private AlertDialog alertDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalData.setLocale(this);
		setContentView(R.layout.activity_add_edit_site);

		db = Database.getDatabase(this);
		tableSite = db.openTableSite();

		context = this;

		initialiseLayoutAccess();

		alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);

		Intent intent = getIntent();
		// The launcher must supply an "action" extra, because calling equals on a missing extra
		// throws.
		if (intent.getStringExtra("action").equals("add")) {
			enableEditing(true);
			requirePinForLoginSwitch.setChecked(false);
			siteId = -1;
			selectedSiteIndex = -1;
		} else {
			enableEditing(true);

			// if entered through site list via "Edit" option, get site details
			siteId = intent.getLongExtra("id", -1);

			// Without this extra the index stays -1 and is worked out later from the entry count.
			if (intent.hasExtra("KEY_SELECTED_SITE_INDEX"))
				selectedSiteIndex = intent.getIntExtra("KEY_SELECTED_SITE_INDEX", -1);
		}
		
		// These listeners read the view fields, so they must be attached after
		// initialiseLayoutAccess has bound them.
		addListenerBackButton();
		addListenerAddEditSiteButton();
		addListenerPinForLoginSwitch(requirePinForLoginSwitch);
	}


	@Override
	protected void onResume() {
		super.onResume();

		Trace.d("SiteAddEditActivity", "onResume: entered.");

		// Reloading here, not only in onCreate, picks up changes made in child screens (for
		// example a new notification destination) and any row inserted before leaving.
		populateSiteInformation(siteId);
    }


	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Trace.d("SiteAddEditActivity", "onConfigurationChanged: entered");
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * With id -1 only the button label is set, so fields and the PIN switch set before a pause are
	 * kept. Otherwise every field is overwritten from the stored row.
	 */
	private void populateSiteInformation(long id) {
		if (id == -1) {
	    	addEditSiteButton.setText(getResources().getString(
					R.string.add_site_button));
	    }
		else {
			addEditSiteButton.setText(getResources().getString(
					R.string.update_button));
			
			// get the site information
			site = tableSite.getSiteInformation(id);
			            
			siteName.setText(site.getSiteName());
	        
	        String description = site.getSiteDescription();
	        
	        siteDescription.setText(description);
	        
	        serialNumber.setText(site.getSerialNumber());
	        passcode.setText(site.getPasscode());
	        
	        panelUserName.setText(site.getPanelUsername());
	        // The stored flag is an int, and only the value 1 turns the switch on. It is set before
	        // the PIN, because turning it off clears the PIN field.
	        requirePinForLoginSwitch.setChecked(site.getRequirePinForLogin() == 1);
	        panelPin.setText(site.getPanelPin());
	        
	        // Push notifications count as on when a destination is stored. A null or ""
	        // destination gives the "off" label.
	        boolean isPushNotificationOn = false;
	        String notificationDest = site.getNotificationDest();
	        if (notificationDest != null && !notificationDest.isEmpty())
	        	isPushNotificationOn = true;
	        
	        String buttonTitle = getString(R.string.notification_service_label) 
					+ " (" + getString((isPushNotificationOn ? R.string.str_notification_on: R.string.str_notification_off)) + ")";
	        pushNotificationButton.setText(buttonTitle);
		}
	}


	/**
	 * Binds every view and attaches the feature-button listeners. It must run before enableEditing
	 * and populateSiteInformation, which use these fields.
	 */
	private void initialiseLayoutAccess() {

		siteName = (EditText) findViewById(R.id.edittext_site_name);
		siteDescription = (EditText) findViewById(R.id.edittext_description);
		serialNumber = (EditText) findViewById(R.id.edittext_serialnmber);
		passcode = (EditText) findViewById(R.id.edittext_passcode);
		panelUserName = (EditText) findViewById(R.id.edittext_username);
		addEditSiteButton = (Button) findViewById(R.id.button_add_edit_site);
	    requirePinForLoginSwitch = (Switch) findViewById(R.id.switch_require_pin_for_login);
	    panelPin = (EditText) findViewById(R.id.edittext_pin);

	    pushNotificationButton = (Button) findViewById(R.id.button_setup_push_notification);
	    addListenerPushNotificationButton(pushNotificationButton);

	    locationServiceButton = (Button) findViewById(R.id.button_setup_location_service);
	    addListenerLocationServiceButton(locationServiceButton);

		btn3rdPartyProducts = (Button) findViewById(R.id.button_3rd_party_products);
		addListener3rdPartyProductsButton(btn3rdPartyProducts);

		btnChangeBackground = (Button) findViewById(R.id.button_change_background);
		addListenerChangeBackground(btnChangeBackground);
	}

	/**
	 * Disabled fields keep their text, but the feature buttons fade to half opacity and the
	 * add/update button is hidden. onOptionsItemSelected reads that visibility to tell the two
	 * states apart.
	 */
	private void enableEditing(boolean on) {
		siteName.setEnabled(on);
		siteDescription.setEnabled(on);
		serialNumber.setEnabled(on);
		passcode.setEnabled(on);
		panelUserName.setEnabled(on);
		panelPin.setEnabled(on);
		requirePinForLoginSwitch.setEnabled(on);
		
		addEditSiteButton.setVisibility(on ? View.VISIBLE: View.GONE);
		
		ContextCompat.getColor(context, (on ? R.color.black: R.color.gray));
		float alphaTransparency = on ? (float)1.0: (float)0.5;

		pushNotificationButton.setEnabled(on);
		pushNotificationButton.setAlpha(alphaTransparency);
		locationServiceButton.setEnabled(on);
		locationServiceButton.setAlpha(alphaTransparency);
	}
 
	/**
	 * Inserts a new row and returns false only when validation fails. The panel username is stored
	 * untrimmed and every other text field is trimmed. It then reloads the row, caches a default
	 * background for it, and confirms with a toast.
	 */
	private boolean saveToDatabase() {
		 
		boolean successfullySavedToDatabase = false;
		
		// validate site information
		if (validateEnteredSiteInformation()) {
			
			// One past the current maximum sort value, so the new site gets its own order slot.
			long arrange = tableSite.getNextValueForArrange() + 1;
			
			siteId = tableSite.insert(siteName.getText().toString().trim(),
					siteDescription.getText().toString().trim(),
					serialNumber.getText().toString().trim(), passcode.getText()
							.toString().trim(), panelUserName.getText().toString(),
					panelPin.getText().toString().trim(),
					(requirePinForLoginSwitch.isChecked() ? 1 : 0), arrange);
			
			addEditSiteButton.setText(getResources().getString(
					R.string.update_button));
			
			// reload the saved site
			site = tableSite.getSiteInformation(siteId);

			// ensure position for the background is set
			if (selectedSiteIndex == -1)
				selectedSiteIndex = tableSite.entryCount() - 1;

			// The background cache needs a position, so the index defaults to the last entry
			// before this call.
			globalData.cacheDefaultBgImage(context, site, selectedSiteIndex);

			Toast.makeText(context, R.string.add_new_site_succ,
	                  Toast.LENGTH_SHORT).show();	
			successfullySavedToDatabase = true;
		}

		return successfullySavedToDatabase;
	}

	/**
	 * In add mode it always returns true, so the first save always reaches the insert. In edit
	 * mode, stored "Home" and field "Home " count as unchanged because the field is trimmed. The
	 * username is not trimmed, so a trailing space there counts as a change. A stored null
	 * compared with an empty field also counts as a change, because equals(null) is false.
	 */
	private boolean ifSiteInforChanged() {
		boolean bChanged = true;
		if (siteId != -1) {
			// if site information entered for first time, there is nothing to
			// compare
			bChanged = false;

			String strSiteName = siteName.getText().toString().trim();
			if (!strSiteName.equals(site.getSiteName()))
				bChanged = true;

			String strSiteDescriptio = siteDescription.getText().toString()
					.trim();
			if (!strSiteDescriptio.equals(site.getSiteDescription()))
				bChanged = true;

			String strSerialNumber = serialNumber.getText().toString().trim();
			if (!strSerialNumber.equals(site.getSerialNumber()))
				bChanged = true;

			String strPasscode = passcode.getText().toString().trim();
			if (!strPasscode.equals(site.getPasscode()))
				bChanged = true;

			String strPanelUserName = panelUserName.getText().toString();
			if (!strPanelUserName.equals(site.getPanelUsername()))
				bChanged = true;

			String strPanelPin = panelPin.getText().toString().trim();
			if (!strPanelPin.equals(site.getPanelPin()))
				bChanged = true;

			if ((requirePinForLoginSwitch.isChecked() ? 1 : 0) != site
					.getRequirePinForLogin())
				bChanged = true;
		}

		return bChanged; // There is something to update in database
	}

	/**
	 * Collects every failure into one newline-separated message and shows a single alert, so the
	 * user sees all problems at once. A passcode of "1234" is too short, "00000000" is too simple,
	 * and "0000000a" passes.
	 */
	private boolean validateEnteredSiteInformation() {
		
		String strTmpAlerts = "";
		
		String strSiteName = siteName.getText().toString().trim();
		if (strSiteName.equals(""))
			strTmpAlerts += "\n" + getString(R.string.add_err_empty);

		String strSerialNumber = serialNumber.getText().toString().trim();
		if (strSerialNumber.equals(""))
			strTmpAlerts += "\n" + getString(R.string.add_err_no_sn);

		String strPasscode = passcode.getText().toString().trim();
		if (strPasscode.equals("")) {
			strTmpAlerts += "\n" + getString(R.string.add_err_no_passcode);
		}
		else {
			if (strPasscode.length() < 8) {
				strTmpAlerts += "\n" + getString(R.string.add_err_short_passcode);
			}
			else if (checkIfZero(strPasscode)) {
				strTmpAlerts += "\n" + getString(R.string.add_err_simple_passcode);
			}
		}

		String strPanelUsername = panelUserName.getText().toString().trim();
		if (strPanelUsername.equals(""))
			strTmpAlerts += "\n" + getString(R.string.add_err_no_user);

		// The PIN is optional, but once anything is typed its trimmed length must be at least 4. "
		// " is not empty, trims to length 0, and is rejected.
		if(!TextUtils.isEmpty(panelPin.getText())
				&& panelPin.getText().toString().trim().length()<4) {
			strTmpAlerts += "\n" + getString(R.string.err_too_short_pin);
		}

		boolean validated = true;
		if (!strTmpAlerts.isEmpty()) {
			showAlert(strTmpAlerts);
			validated = false;
		}

		return validated;
	}

	/**
	 * Returns true only when every character is '0'. An empty string would also return true, but
	 * the caller only reaches this with 8 or more characters.
	 */
	private boolean checkIfZero(String strPasscode) {
	    boolean bValue = true;
	    for(int i=0; i<strPasscode.length(); i++) {
	    	  if (!Character.toString(strPasscode.charAt(i)).equals("0"))
	    	  {
	    	      bValue = false;
	    	      break;
	    	  }
	    }
	    return bValue;
	}
	
	/**
	 * Returns true when nothing changed (without writing) or when the write succeeds, and false
	 * when validation fails. Callers use the result to decide whether to leave or open the next
	 * screen.
	 */
	private boolean updateDatabase(long id) {
		boolean updated = true;
		
		// if there was nothing changed, do nothing
		if (!ifSiteInforChanged())
			return true;
		
		// Else
		// validate site information
		if (!validateEnteredSiteInformation())
			return false;
		
		// saveToDatabase validates again before inserting and sets siteId to the new row.
		if (id == -1) {
			updated = saveToDatabase();
		} else {
			// Updates the cached row field by field with the same trimming rules as the insert
			// path, then writes the whole object back.
			site.setSiteName(siteName.getText().toString().trim());
			site.setSiteDescription(siteDescription.getText().toString()
					.trim());
			site.setSerialNumber(serialNumber.getText().toString().trim());
			site.setPasscode(passcode.getText().toString().trim());
			site.setPanelUsername(panelUserName.getText().toString());
			site.setPanelPin(panelPin.getText().toString().trim());
			site.setRequirePinForLogin((requirePinForLoginSwitch.isChecked() ? 1
					: 0));
			tableSite.update(site);
			Toast.makeText(context, R.string.update_new_site_succ,
	                  Toast.LENGTH_SHORT).show();
		}

		return updated;
	}
	
	// Add Menu Starts below
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_edit_page, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// If the add/update button is visible the form is editable, so the item saves. Otherwise
		// the same item only re-enables editing.
		switch (item.getItemId()) {
		case R.id.action_edit:
			int visible = addEditSiteButton.getVisibility();
			if (visible == View.VISIBLE) {
				
				updateDatabase(siteId);
			} else {
				enableEditing(true);
			}
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void showAlert(int message) {
    	String strMessage = getResources().getString(message);
    	showAlert(strMessage);
	}
	
    /**
     * The builder is shared, so each call resets its message and OK button and creates a new
     * dialog. The builder was made non-cancelable in onCreate, so only OK closes the alert.
     */
    private void showAlert(String message) {
        // Set the Alert Dialog Message
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        alertDialog.dismiss();
                    }
                });
         
        // Create the Alert dialog
        alertDialog = alertDialogBuilder.create();
        // Show the Alert Dialog box
        alertDialog.show();
   }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Back leaves without saving anything.
	 */
	private void addListenerBackButton() {
		TextView backButtton = (TextView) findViewById(R.id.buttonBack);
		backButtton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView doneButtton = (TextView) findViewById(R.id.buttonDone);
		doneButtton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A failed validation keeps the screen open with the alert shown.
				if (updateDatabase(siteId))
					finish();
			}
		});

	    // Opens the general menu screen without saving the form.
	    menuButton = (ImageView) findViewById(R.id.edit_site_menu);

	    menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent menuIntent = new Intent(SiteAddEditActivity.this, MenuActivity.class);
	            startActivity(menuIntent);
			}
		});
	}
	
	/**
	 * Listener for the add/update site button;
	 * saves the site into the database
	 */
	private void addListenerAddEditSiteButton(){
		addEditSiteButton.setOnClickListener(new  View.OnClickListener(){
			@Override
			public void onClick(View v){
				updateDatabase(siteId);
			}
		});
	}
	
	/**
	 * Turning the switch off clears the PIN field, so no PIN is saved while it is off. Turning it
	 * on leaves the field as it is.
	 */
	private void addListenerPinForLoginSwitch(Switch requirePinForLoginSwitch) {
		
		 requirePinForLoginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
			 @Override
			 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		 
			 if (!isChecked)
				 panelPin.setText("");
			 }
		 });
	}

	/**
	 * Reloads the row for any returning child. Request code 1 is the PIN prompt started by the
	 * push-notification button. The PIN is read from the result URI's path with slashes removed,
	 * so "/1234" becomes "1234", and it is passed on to the notification screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {

		site = tableSite.getSiteInformation(siteId);

		if (requestCode == WebViewActivity.GET_PIN_REQUEST && resultCode == RESULT_OK) {
			Uri selectedUrl = result.getData();
			String pin = selectedUrl.getPath().replace("/", "");

			if (selectedSiteIndex == -1)
				selectedSiteIndex = tableSite.entryCount() - 1;

			Intent activityChangeIntent = new Intent(context, NotificationServiceActivity.class);
			activityChangeIntent.putExtra("id", siteId);
			activityChangeIntent.putExtra("pin", pin);
			activityChangeIntent.putExtra("KEY_SELECTED_SITE_INDEX", selectedSiteIndex);

			startActivity(activityChangeIntent);
		}
	}

	/**
	 * Saves first. If the stored row has no panel PIN, it asks for one and finishes the hand-off
	 * in onActivityResult. Otherwise it opens the notification screen directly.
	 */
	private void addListenerPushNotificationButton(Button pushButton) {

		pushButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (updateDatabase(siteId)) {
					// site is set here: in add mode updateDatabase always inserts and reloads, and
					// in edit mode it was loaded on resume.
					String panelPin = site.getPanelPin();

					if (panelPin == null || panelPin.isEmpty()) {
						// site has no panel pin; ask user to enter pin
						Intent intent = new Intent(context, GetSitePinActivity.class);
						intent.putExtra("id", siteId);
						startActivityForResult(intent, WebViewActivity.GET_PIN_REQUEST);

					} else {

						if (selectedSiteIndex == -1)
							selectedSiteIndex = tableSite.entryCount() - 1;

						Intent activityChangeIntent = new Intent(context, NotificationServiceActivity.class);
						activityChangeIntent.putExtra("KEY_SELECTED_SITE_INDEX", selectedSiteIndex);
						activityChangeIntent.putExtra("id", siteId);

						startActivity(activityChangeIntent);
					}
				}
			}
		});
	}

	/**
	 * Saves first, then refuses to continue when too many other sites already have location
	 * features enabled.
	 */
	private void addListenerLocationServiceButton(Button locationButton) {

		locationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (updateDatabase(siteId)) {

					// check if there is space left to enable position tracking
					ArrayList<Long> enabledSiteIds = tableSite.getGeoFeaturesEnabledSiteIds();

					Trace.i("SiteAddEditActivity", "GeoFeatures Enabled Sites: " + enabledSiteIds);

					if (!shouldAllowToEnableGeoFeatures(enabledSiteIds)) {
						showAlert(R.string.enable_geo_max_count_reached);
						return;
					}

					if (selectedSiteIndex == -1)
						selectedSiteIndex = tableSite.entryCount() - 1;

					Intent activityChangeIntent = new Intent(context, SiteLocationServicesActivity.class);

					activityChangeIntent.putExtra("KEY_SELECTED_SITE_INDEX", selectedSiteIndex);
					activityChangeIntent.putExtra("id", siteId);

					startActivity(activityChangeIntent);
				}
			}
		});
	}

	private void addListener3rdPartyProductsButton(Button thirdPartyProductsBtn) {

		thirdPartyProductsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The third-party screen only needs the row id, so no list position is worked out
				// here.
				if (updateDatabase(siteId)) {

					Intent intent = new Intent(context, ThirdPartyProductsActivity.class);
					intent.putExtra("id", siteId);
					startActivity(intent);
				}
			}
		});
	}

	private void addListenerChangeBackground(Button btnChangeBackground) {

			btnChangeBackground.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The background screen gets both the row id and the list position, defaulted
					// to the last entry.
					if (updateDatabase(siteId)) {


						if (selectedSiteIndex == -1)
							selectedSiteIndex = tableSite.entryCount() - 1;

						Intent intent = new Intent(context, ChangeBackgroundActivity.class);
						intent.putExtra("id", siteId);
						intent.putExtra("KEY_SELECTED_SITE_INDEX", selectedSiteIndex);
						startActivity(intent);
					}
				}
			});
	}

	/**
	 * Allows the change when the list is null or empty, when this site is already in it, or when
	 * fewer than 4 sites are listed. With ids [5, 8, 9, 12] and siteId 3 it returns false; with
	 * [5, 8, 9] it returns true.
	 */
	private boolean shouldAllowToEnableGeoFeatures(ArrayList<Long> enabledSiteIds) {

		boolean okToProceed = true;

		if (enabledSiteIds != null && enabledSiteIds.size() > 0) {

			if (enabledSiteIds.contains(siteId)) {
				// this site is already enabled
				okToProceed = true;
			}
			// at most 4 sites may have geo features enabled
			else if (enabledSiteIds.size() >= 4)
				okToProceed = false;
		}

		return okToProceed;
	}
}
