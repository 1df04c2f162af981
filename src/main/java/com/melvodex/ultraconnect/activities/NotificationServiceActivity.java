/*
 * Lets the user turn push notifications on or off for one stored site and open its event list. The
 * switch starts background tasks that get an FCM token, open a relay session, and then register
 * with, deregister from or query a notify server. Each task passes its raw JSON reply to a handler
 * on the UI thread. The handlers save the destination, events and message to the site table and
 * redraw the controls through setControlEnabled. The webkey and notify server from the first relay
 * call are kept in fields and reused by later tasks, and handlers detach the switch listener while
 * they change the switch so those changes start no new task.
 */
package com.melvodex.ultraconnect.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Notifym;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.util.Locale;

public class NotificationServiceActivity extends BaseActivity {
	private static final String TAG = NotificationServiceActivity.class.getSimpleName();
	private GlobalData globalData = GlobalData.getGlobalData();
	private TableSite tableSite;
	private String mPanelPin;
	private Site mSite;
	Switch switchNotification;
	View seperaterDestinatinName;
	LinearLayout linearlayoutDestinatinName;
	EditText editNotificationDest;
	TextView textNotificationMsg;
	boolean mNx595;
	Button buttonQuery;

	public ProgressDialog pDialog;
	/**
	 * mWebkey stays null until getSessionInfo reads it from a relay reply; after that the relay is
	 * not called again for this screen, and NotifymQuery passes the key on to the events screen.
	 */
	private String mWebkey, defError;
	private Context context;
	private AlertDialog alertDialog;
	private String mNotifyServer;
	private AlertDialog.Builder alertDialogBuilder;
	CompoundButton.OnCheckedChangeListener mRegisterListener;
	/**
	 * A failed register or deregister reply is retried while its counter is below this limit; with
	 * a counter starting at 0, one failure leads to at most two more attempts, three in all,
	 * before the error is shown.
	 */
	private int MAX_RETRY_COUNT = 2;
	/**
	 * Separate counters, so register retries do not use up the deregister allowance; in this class
	 * they are only ever incremented.
	 */
	private int regPushExecutionCount = 0, deregPushExecutionCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalData.setLocale(this);
		setContentView(R.layout.activity_notification_service);

		context = this;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCancelable(false);
		
		Database db = Database.getDatabase(this);
		tableSite = db.openTableSite();
		Intent intent = getIntent();
		// A missing "id" extra gives -1, which is looked up like any other id; a null site is only
		// logged and leaves every control unwired.
		long siteId = intent.getLongExtra("id", -1);
		mSite = tableSite.getSiteInformation(siteId);

		 if (mSite == null)
		 {
			 Trace.e(TAG, "The site is invalid");
		 }
    	else
    	{
    		mPanelPin = mSite.getPanelPin();
    		// The stored panel pin wins; the "pin" extra is used only when the stored value is
    		// null or empty.
    		if (mPanelPin == null || mPanelPin.isEmpty())
    		{
    			mPanelPin = intent.getStringExtra("pin");
    		}
			switchNotification = ((Switch) findViewById(R.id.switch_push_notification));
			linearlayoutDestinatinName = ((LinearLayout) findViewById(R.id.linearlayout_destination_name));
			seperaterDestinatinName = findViewById(R.id.seperater_destination_name);
			pDialog = new ProgressDialog(this);
			pDialog.setIndeterminate(false);
			pDialog.setMessage(getString(R.string.notification_service_label));
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(false);
			// Starting without a webkey makes the first task fetch a fresh relay session.
			mWebkey = null;
			defError = getString(R.string.err_bad_response);

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowCustomEnabled(true);
				View customNav = View.inflate(this, R.layout.custom_sherlock_action_bar, null);
				actionBar.setCustomView(customNav);
				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setIcon(android.R.color.transparent);
				TextView text = (TextView) customNav.findViewById(R.id.actionbar_text);
				TextView menu = (TextView) customNav.findViewById(R.id.action_menu);
				
				text.setText(getString(R.string.push_notification_label));
				menu.setText(getString(R.string.action_settings));
			}
			editNotificationDest = (EditText) findViewById(R.id.notification_device_name);
			String notificationDest = mSite.getNotificationDest();
			editNotificationDest.setText(notificationDest);
			
			textNotificationMsg = (TextView) findViewById(R.id.notification_msg);
			String notificationMsg = mSite.getNotificationMsg();
			textNotificationMsg.setText(notificationMsg);
			
			String notificationEvents = mSite.getNotificationEvents();
			
			buttonQuery = (Button) findViewById(R.id.button_show_notification_events);
			buttonQuery.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						new NotifymQuery().execute();
				}
			});
			
			// The switch starts on exactly when a non-empty destination is stored from an earlier
			// registration.
			boolean notifying;
			if (notificationDest == null || notificationDest.isEmpty())
				notifying = false;
			else
				notifying = true;
			// True only when the stored events value equals "false" ignoring case; null, empty or
			// any other text gives false, which leaves the events button usable.
			mNx595 = (notificationEvents != null && notificationEvents.toLowerCase().equals("false"));
			// Called before the listener is attached, so setting the switch here starts no task.
			setControlEnabled(notifying, mNx595);
			mRegisterListener = new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Turning on needs a cached token first; without one, FetchGcmTokenTask gets
					// it and then starts the register task itself. Turning off always deregisters.
					if (isChecked) {
						//register GCM registration id to push notification service with GCM token
						String token = globalData.getSharedString("fcmToken", null);
						if (token == null) {
							Trace.e(TAG, "Token is missing in storage.");
							new FetchGcmTokenTask().execute();
						} else {
							Trace.e(TAG, "token already cached, do register");
							new NotifymRegister().execute();
						}
					} else
						new NotifymDeRegister().execute();
				}
			};
			switchNotification.setOnCheckedChangeListener(mRegisterListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Linking local menu button to NotificationService Menu
		ImageView menuButton = (ImageView) findViewById(R.id.notification_service_menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent menuIntent = new Intent(NotificationServiceActivity.this, MenuActivity.class);
				startActivity(menuIntent);
			}
		});
		
		TextView backButton = (TextView) findViewById(R.id.buttonDone);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The destination row follows notifying. The events button shows only when notifying is true
	 * and eventsDisabled is false: (true, false) shows it at full alpha, (true, true) hides it and
	 * shows the message text instead. setChecked here fires any attached listener, which is why
	 * the handlers detach it first.
	 */
	private void setControlEnabled(boolean notifying, boolean eventsDisabled) {
		switchNotification.setChecked(notifying);
		seperaterDestinatinName.setVisibility(notifying ? View.VISIBLE : View.GONE);
		linearlayoutDestinatinName.setVisibility(notifying ? View.VISIBLE : View.GONE);
		
			buttonQuery.setVisibility(eventsDisabled ? View.GONE : (notifying ? View.VISIBLE : View.GONE));
			buttonQuery.setEnabled(notifying);
			// The button is dimmed to half alpha whenever notifying is false.
			float alpha = notifying ? 1.0f : 0.5f;
			buttonQuery.setAlpha(alpha);
			textNotificationMsg.setVisibility(eventsDisabled ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		Trace.d(TAG, "onDestroy: entered");
		super.onDestroy();
		// pDialog stays null when the site was not found in onCreate, hence the check.
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    private void showAlert(String msg)
    {
    	// A screen that is finishing or gone can no longer take a dialog.
    	if (msg != null && !isFinishing() && !isDestroyed())
    	{
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setMessage(msg);
			// One builder is reused, so each call overwrites the title, message and button; OK
			// dismisses whatever dialog the field refers to when it is pressed.
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok_button),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					alertDialog.dismiss();
				}
			});
			
			// create alert dialog
			alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();			
    	}
    }

	public void handleNotifymRegister(String result) {
		
		// Detached so the setChecked calls inside setControlEnabled below do not start register or
		// deregister again. Each finishing path reattaches it, while a retry leaves it detached
		// until the retry's own reply is handled.
		switchNotification.setOnCheckedChangeListener(null);
		// This local message hides the field, so register failures fall back to the registration
		// error text instead of the bad-response text.
		String defError = getString(R.string.unable_to_register_gcm);
		final String error = APIManager.getError(result, defError);
		if (error != null) {
			Trace.d(TAG, "notifym register - error: " + error);
			if (regPushExecutionCount < MAX_RETRY_COUNT) {
				++regPushExecutionCount;
				new NotifymRegister().execute();
			} else {
			// Out of retries: the switch is turned back off to match the unregistered state.
			setControlEnabled(false, mNx595);
			switchNotification.setOnCheckedChangeListener(mRegisterListener);
			showAlert(error);
			}
		} else {
			// The reply's id, events and msg become the site's destination, events and message and
			// are saved before the UI is refreshed, so reopening the screen shows the same state.
			String dest = APIManager.getValue(result, "id");
			Trace.d(TAG, "Registered notification dest [" + dest + "]");
			String events = APIManager.getValue(result, "events");
			Trace.d(TAG, "Registered notification events [" + events + "]");
			String msg = APIManager.getValue(result, "msg");
			Trace.d(TAG, "Registered notification msg [" + msg + "]");

			mSite.setNotificationDest(dest);
			mSite.setNotificationEvents(events);
			mSite.setNotificationMsg(msg);
			tableSite.update(mSite);

			// Worked out from the reply in the same way as in onCreate.
			mNx595 = (events != null && events.toLowerCase().equals("false"));
			setControlEnabled(true, mNx595);
			switchNotification.setOnCheckedChangeListener(mRegisterListener);
			editNotificationDest.setText(dest);
			textNotificationMsg.setText(msg);

			String responseLang = "";
			// The trim happens only after a non-empty check, so a missing or empty "lang" leaves
			// responseLang as the empty string.
			if (!TextUtils.isEmpty(APIManager.getValue(result, "lang"))) {
				responseLang = APIManager.getValue(result, "lang").trim();
			}
			Trace.d(TAG, "Registered notification lang [" + responseLang + "]");
			if (TextUtils.isEmpty(responseLang)) {
				Trace.d(TAG, "Nofifym - response 'lang' string is empty");
			} else {
				Trace.d(TAG, "Nofifym - response 'lang' string is not empty");

				// Get the current language of the device
				String requestLang = GlobalData.toLanguageTag(context);

				//Show alert if the non-English request language differs from the response 'lang' value
				if (!requestLang.startsWith("en") && !requestLang.equalsIgnoreCase(responseLang)) {
					// For example, a request tag "fr-FR" with reply "fr" shows the popup, while a
					// request tag starting with "en" never does.
					displayPopupWithResponseLang(responseLang);
				}
			}
		}
	}

	private void displayPopupWithResponseLang(String responseLang) {
		Locale responseLocale = null;

		//Get the approximate Locale value from response 'lang' string
		if(responseLang.contains("-")) {
			// "pt-BR" splits into language "pt" and country "BR"; a value with no dash, such as
			// "de", becomes a locale with an empty country.
			String[] localeSplit = responseLang.split("-");
			if(localeSplit.length > 1)
				responseLocale = new Locale(localeSplit[0].trim(), localeSplit[1].trim());
		} else {
			responseLocale = new Locale(responseLang);
		}

		//Check with the nearest locale in the global locales list
		Locale[] globalLocales = globalData.getGlobalLangValues();
		int respLangPosInGlobalList = -1;
		// A language match records its position but the search goes on; only a match on both
		// language and country stops it. With pt-PT at 3 and pt-BR at 5, a "pt-BR" reply gives 5;
		// with only pt-PT present it gives 3, so the last same-language entry is kept when no
		// country matches.
		loop: for (int localePos = 0; localePos < globalLocales.length; localePos++) {
			Locale gLocale = globalLocales[localePos];
			if (gLocale.getLanguage().equalsIgnoreCase(responseLocale.getLanguage())) {
				respLangPosInGlobalList = localePos;
				if (gLocale.getCountry().equalsIgnoreCase(responseLocale.getCountry())) {
					respLangPosInGlobalList = localePos;
					break loop;
				}
			}
		}

		// With no language match the position stays -1 and no popup appears.
		if (respLangPosInGlobalList > -1) {
			//Fetch the language name corresponding to the above position from the language choice list
			CharSequence[] globalLangChoiceList = globalData.getGlobalLangChoiceList();
			// The choice list is read at the same index as the locale list; if it is shorter, the
			// length check skips the popup.
			if (globalLangChoiceList != null && globalLangChoiceList.length > respLangPosInGlobalList) {
				String responseLangStr = globalLangChoiceList[respLangPosInGlobalList].toString();

				// Only the text before the first line break is shown, trimmed, so a two-line
				// choice entry gives its first line.
				if (responseLangStr.contains("\n")) {
					responseLangStr = responseLangStr.substring(0, responseLangStr.indexOf("\n")).trim();
				}
				Trace.d(TAG, "respLangPosInGlobalList: " + respLangPosInGlobalList + " || responseLangStr: " + responseLangStr);

				showAlert(getString(R.string.lang_not_supported) + " " + String.format(getString(R.string.notifym_lang), responseLangStr));
			}
		}
	}
	
	public void handleNotifymDeRegister(String result) {
		
		// Detached for the same reason as in handleNotifymRegister.
		switchNotification.setOnCheckedChangeListener(null);
		// Falls back to the field's bad-response text, not the registration error text.
		final String error = APIManager.getError(result, defError);
		if (error != null) 	{
			Trace.d(TAG, "notifym de-register - error: " + error);
			if (deregPushExecutionCount < MAX_RETRY_COUNT) {
				++deregPushExecutionCount;
				new NotifymDeRegister().execute();
			} else {
			// Out of retries: the switch is set back on, since the device is still registered.
			setControlEnabled(true, mNx595);
			switchNotification.setOnCheckedChangeListener(mRegisterListener);
			showAlert(error);
			}
		} else {
			// Clearing to empty strings makes onCreate read the site as not notifying next time;
			// passing false for eventsDisabled also hides the message text.
			setControlEnabled(false, false);
			String disabled = "";
			mSite.setNotificationDest(disabled);
			mSite.setNotificationEvents(disabled);
			mSite.setNotificationMsg(disabled);
			tableSite.update(mSite);
			switchNotification.setOnCheckedChangeListener(mRegisterListener);
			editNotificationDest.setText(disabled);
			textNotificationMsg.setText(disabled);
		}
	}
	
	public void handleNotifymQuery(String result) {
		// On failure only the alert appears; the switch and the stored values keep their state.
		final String error = APIManager.getError(result, defError);
		if (error != null) {
			showAlert(error);
		} else {
			// send all needed information to NotificationEvents Activity
			Intent activityChangeIntent = new Intent(context, NotificationEventsActivity.class);
			activityChangeIntent.putExtra("id", mSite.getId());
			activityChangeIntent.putExtra("pin",mPanelPin);
			activityChangeIntent.putExtra("webKey", mWebkey);
			activityChangeIntent.putExtra("notifyServer", mNotifyServer);
			// The raw query reply goes to the events screen unparsed, with the session webkey and
			// notify server so that screen can reuse the same session.
			activityChangeIntent.putExtra("notificationEvents", result);
			
			context.startActivity(activityChangeIntent);
		}
	}
	
	/**
	 * Makes at most one relay call per screen: the first call posts the site's serial number and
	 * passcode and stores the reply's webkey and notify_server. Once mWebkey is set it returns
	 * "{}" instead, which callers check with APIManager.getError like a real reply. It is only
	 * called from the tasks' doInBackground methods.
	 */
	private String getSessionInfo()
	{
		String result;
		if (mWebkey != null) {
			result = "{}";
		} else {
			String xServer = globalData.getxServer_URL();
			String id = mSite.getSerialNumber();
			String passcode = mSite.getPasscode();
			String lang = globalData.getLanguageTag();
			result = APIManager.post_relay(xServer, globalData.getAppVersionName(), id, passcode, lang);
			mWebkey = APIManager.getValue(result, "webkey");
			mNotifyServer = APIManager.getValue(result, "notify_server");
		}
		return result;
	}

	/**
	 * FetchGcmTokenTask fetches the FCM registration token asynchronously and stores it
	 * in shared preferences once it is available
	 */
	private class FetchGcmTokenTask extends AsyncTask <Void, Void, String> {

		/**
		 * Holds this task so the timer's anonymous class can check and cancel it.
		 */
		private FetchGcmTokenTask task;
		private String TAG = FetchGcmTokenTask.class.getSimpleName();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			task = this;
			pDialog.show();

			//If the task is not complete in 10 seconds, cancel the task
			new CountDownTimer(10000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					Trace.d(TAG, "CountDownTimer: millisUntilFinished: " + millisUntilFinished);
				}

				@Override
				public void onFinish() {
					Trace.d(TAG, "CountDownTimer: 10 seconds done, cancel task...");
					if (task.getStatus() == Status.RUNNING || task.getStatus() == Status.PENDING)
						task.cancel(true);
				}
			}.start();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Trace.d(TAG, "onCancelled: Fetching GCM task has been cancelled...");
			pDialog.hide();

			// Falls back to the stored token; if it is null, handleGcmTokenResponse passes it to
			// handleNotifymRegister as the reply.
			String fcmTokenFromSharedPref = globalData.getSharedString("fcmToken", null);
			handleGcmTokenResponse(fcmTokenFromSharedPref);
		}

		@Override
		protected String doInBackground(Void... voids) {
			// Blocks this background thread until Firebase returns; a null token takes the other
			// path in handleGcmTokenResponse.
			String token = FirebaseInstanceId.getInstance().getToken();
			Trace.i(TAG, "doInBackground: FCM Registration Token: " + token);
			return token;
		}

		@Override
		protected void onPostExecute(String token) {
			super.onPostExecute(token);
			Trace.d(TAG, "onPostExecute: token: " + token);
			pDialog.hide();
			handleGcmTokenResponse(token);
		}

		private void handleGcmTokenResponse(String token) {
			if (token != null) {
				// Fetched gcm token and stored to local storage
				globalData.putSharedString("fcmToken", token);

				//register GCM registration id to push notification service with GCM token
				Trace.e(TAG, "token cached just now, do register");
				new NotifymRegister().execute();
			} else {
				// A null token is passed on as the register reply, so the register handler runs
				// its error and retry steps on it.
				handleNotifymRegister(token);
			}
		}
	}
	
	private class NotifymRegister extends AsyncTask<Boolean, Integer, String>
	{
		private String TAG = NotifymRegister.class.getSimpleName();
			
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			// A retry that starts after the screen is gone runs without the progress dialog.
			if (!isFinishing() && !isDestroyed())
				pDialog.show();
		}

		@Override
		protected String doInBackground(Boolean ...values) {
			// Stays null when no token is stored, and that null reaches handleNotifymRegister.
			String result = null;
			//register GCM registration id to push notification service with GCM token
			String token = globalData.getSharedString("fcmToken", null);
			if (token == null) {
				Trace.e(TAG, "Token is missing in storage.");
			} else {
				Trace.d(TAG, "get session information");
				result = getSessionInfo();
				// A session error reply is returned unchanged so the handler reports it.
				final String error = APIManager.getError(result, defError);
				if (error == null) {
					String id = mSite.getSerialNumber();
					String lgName = mSite.getPanelUsername();
					String lgPin = mPanelPin;
					String lang = globalData.getLanguageTag();
					// Both the server and the webkey must be non-empty; otherwise a JSON error
					// with code 100 and the register failure text is built here, so the handler
					// takes its usual error path.
					if (!TextUtils.isEmpty(mNotifyServer) && !TextUtils.isEmpty(mWebkey)) {
						result = Notifym.registerNotifyDevice(mNotifyServer, id, mWebkey,
								lgName, lgPin, globalData.getDeviceName(), "android", globalData.getAppName(), token, lang, "false");
					} else {
						result = "{\"error\":{\"code\":100,\"message\":\"" + getString(R.string.unable_to_register_gcm) + "\"}}";
					}
				}
			}	
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// hide keeps the dialog object for the next task; onDestroy dismisses it.
			pDialog.hide();		
			handleNotifymRegister(result);
		}		
	}
	
	private class NotifymDeRegister extends AsyncTask<Boolean, Integer, String>
	{
		private String TAG = NotifymDeRegister.class.getSimpleName();
			
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			if (!isFinishing() && !isDestroyed())
				pDialog.show();
		}

		@Override
		protected String doInBackground(Boolean ...values) {
			Trace.d(TAG, "get session information");
			String result = getSessionInfo();
			final String error = APIManager.getError(result, defError);
			if (error == null) {
				String id = mSite.getSerialNumber();		
				String lgName = mSite.getPanelUsername();
				String lgPin = mPanelPin;
				// The destination stored by the last registration tells the server which device to
				// remove.
				String notifyDest = mSite.getNotificationDest();
				String lang = globalData.getLanguageTag();			
				if (!TextUtils.isEmpty(mNotifyServer) && !TextUtils.isEmpty(mWebkey)) {
					result = Notifym.deRegisterNotifyDevice(mNotifyServer, id, mWebkey, lgName,
							lgPin, notifyDest, lang );
				} else {
					// Same local error shape and message text as in the register task.
					result = "{\"error\":{\"code\":100,\"message\":\"" + getString(R.string.unable_to_register_gcm) + "\"}}";
				}
			}								
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			pDialog.hide();		
			handleNotifymDeRegister(result);
		}		
	}	
	
	private class NotifymQuery extends AsyncTask<Boolean, Integer, String> 
	{
		private String TAG = NotifymQuery.class.getSimpleName();
		
		public NotifymQuery()
		{}
			
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			// This task starts only from the events button, which setControlEnabled enables only
			// while notifying is true.
			pDialog.show();			
		}

		@Override
		protected String doInBackground(Boolean ...values) {
			Trace.d(TAG, "get session information");
			String result = getSessionInfo();
			final String error = APIManager.getError(result, defError);
			if (error == null) {
				String id = mSite.getSerialNumber();		
				String lgName = mSite.getPanelUsername();
				String lgPin = mPanelPin;
				String notifyDest = mSite.getNotificationDest();
				String lang = globalData.getLanguageTag();
				if (!TextUtils.isEmpty(mNotifyServer) && !TextUtils.isEmpty(mWebkey)) {
					// Uses the same session and stored destination as deregistration; only the
					// server call differs.
					result = Notifym.queryNotifyEvent(mNotifyServer, id, mWebkey, lgName, lgPin, notifyDest, lang);
				} else {
					result = "{\"error\":{\"code\":100,\"message\":\"" + getString(R.string.unable_to_register_gcm) + "\"}}";
				}
			}						
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			pDialog.hide();		
			handleNotifymQuery(result);
		}		
	}
	
}
