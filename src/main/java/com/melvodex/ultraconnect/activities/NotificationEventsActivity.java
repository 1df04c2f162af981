/*
 * Shows a site's five notification-event switches (Alarm, Arm-Disarm, Power, System, Video),
 * seeded from a settings string in the launching intent, and sends the user's choices back to a
 * notification server. onCreate loads the site by the intent's id, resolves the panel pin, reads
 * the web key and server address, sets the switches and then wires the save button. Saving runs
 * NotifymUpdate off the main thread. It packs the switch states into JSON and calls
 * Notifym.updateNotifyEvent, and its reply goes to handleNotifymUpdate, which raises an alert when
 * APIManager.getError returns text. The one progress dialog is shared by onCreate, the task and
 * onDestroy.
 */
package com.melvodex.ultraconnect.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Notifym;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationEventsActivity extends BaseActivity {

    private GlobalData globalData = GlobalData.getGlobalData();
    private Context context;
    Database db;
    TableSite tableSite;
    Site mSite;
    String mPanelPin;
    private String mWebkey;
    private String mNotifyServer;
    Switch switchAlarm, switchArmDisarm, switchPower, switchSystem, switchVideo;
    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;
    public ProgressDialog pDialog;
    /**
     * Fallback message handed to APIManager.getError along with each server reply.
     */
    private String defError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalData.setLocale(this);
        setContentView(R.layout.activity_notification_events);

        context = this;
        alertDialogBuilder = new AlertDialog.Builder(this);
        // Alerts cannot be closed with the back key or an outside touch, only through their OK
        // button.
        alertDialogBuilder.setCancelable(false);
        db = Database.getDatabase(this);
        tableSite = db.openTableSite();
        pDialog = new ProgressDialog(this);
        pDialog.setIndeterminate(false);
        pDialog.setMessage(getString(R.string.notification_service_label));
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        addListenerBackButton();
        switchAlarm = (Switch) findViewById(R.id.switch_site_alarms);
        switchArmDisarm = (Switch) findViewById(R.id.switch_site_arm_disarm);
        switchPower = (Switch) findViewById(R.id.switch_site_power);
        switchSystem = (Switch) findViewById(R.id.switch_site_system);
        switchVideo = (Switch) findViewById(R.id.switch_site_video);

        // Every later step reads this intent: "webKey" and "notifyServer" must both be non-empty
        // for a save to send anything, and "notificationEvents" seeds the switches.
        Intent intent = getIntent();
        long siteId = intent.getLongExtra("id",-1);
        mSite = tableSite.getSiteInformation(siteId);
        mPanelPin = mSite.getPanelPin();
        // The pin stored with the site wins; the intent's "pin" is used only when the stored one
        // is null or empty.
        if ((mPanelPin == null) || (mPanelPin.isEmpty()))
            mPanelPin = intent.getStringExtra("pin"); // fall back to the pin passed in the intent
        defError = getString(R.string.err_bad_response);
        mWebkey = intent.getStringExtra("webKey");
        mNotifyServer = intent.getStringExtra("notifyServer");
        String result = intent.getStringExtra("notificationEvents");

        initNotificationSwitches(result);
        addListenerSaveButton();
    }

    @Override
    protected void onDestroy() {
        Trace.d("NotificationEvents", "onDestroy: entered");
        super.onDestroy();
        // Dismisses the shared spinner so one still showing from a running save does not outlive
        // the screen.
        pDialog.dismiss();
    }

    /**
     * Each value goes through Boolean.parseBoolean, so only "true" in any case turns a switch on.
     * For example, "TRUE" gives on, while "1", "yes" or a null from a missing key leave the switch
     * off.
     */
    private void initNotificationSwitches(String result) {
        String Alarm = APIManager.getValue(result, "Alarm");
        String ArmDisarm = APIManager.getValue(result, "Arm-Disarm");
        String Power = APIManager.getValue(result, "Power");
        String System = APIManager.getValue(result, "System");
        String Video = APIManager.getValue(result, "Video");
        Trace.d("NotificationEvents", "Events settings:\nAlarm [" + Alarm + "]:ArmDisarm [" + ArmDisarm + "]:Power [" +
                Power + "]:System [" + System + "]:Video [" + Video + "]");
        switchAlarm.setChecked( (Boolean.parseBoolean(Alarm)));
        switchArmDisarm.setChecked( Boolean.parseBoolean(ArmDisarm));
        switchPower.setChecked(Boolean.parseBoolean(Power));
        switchSystem.setChecked(Boolean.parseBoolean(System));
        switchVideo.setChecked(Boolean.parseBoolean(Video));
    }

    private void addListenerBackButton() {
        TextView buttonBack = (TextView)findViewById(R.id.buttonBack);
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

    private void addListenerSaveButton() {
        Button saveButton = (Button)findViewById(R.id.button_save_notifications);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument order is a contract: doInBackground reads params[0] to params[4] as
                // Alarm, Arm-Disarm, Power, System, Video, so reordering here would store the
                // wrong event types.
                new NotifymUpdate().execute(switchAlarm.isChecked(), switchArmDisarm.isChecked(),
                        switchPower.isChecked(), switchSystem.isChecked(), switchVideo.isChecked());
            }
        });
    }

    private void showAlert(String message) {
        // A null message shows nothing, so callers may pass the raw result of getError; nor does
        // a screen that is finishing or gone, whose window can no longer take a dialog.
        if(message!=null && !isFinishing() && !isDestroyed()) {
            // The builder is reused, so title, message and button are set again on every call.
            // alertDialog then points at the newest dialog, which the OK handler dismisses.
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });

            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private class NotifymUpdate extends AsyncTask<Boolean, Integer, String>
    {
        private String TAG = NotifymUpdate.class.getSimpleName();

        public NotifymUpdate(){ }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request. The dialog is not cancelable, so it
            // blocks the screen until onPostExecute hides it.
            pDialog.show();
        }

        @Override
        protected String doInBackground(Boolean... params) {
            String response = null;

            // With no session data no request is made, and the null response still flows through
            // onPostExecute to handleNotifymUpdate.
            if (TextUtils.isEmpty(mWebkey) || TextUtils.isEmpty(mNotifyServer)) {
                Trace.e(TAG, "Failed to fetch session information.");
            } else {
                String id = mSite.getSerialNumber();
                String lgName = mSite.getPanelUsername();
                String lgPin = mPanelPin;
                String notifyDest = mSite.getNotificationDest();
                String lang = globalData.getLanguageTag();
                // Stays empty if building the JSON fails, and the request is then sent with an
                // empty events field.
                String events = "";
                try {
                    JSONObject eventsJson = new JSONObject();
                    // These keys match the ones initNotificationSwitches reads, so the settings
                    // written here can be read back by the same parsing.
                    eventsJson.put("Alarm", params[0]);
                    eventsJson.put("Arm-Disarm", params[1]);
                    eventsJson.put("Power", params[2]);
                    eventsJson.put("System", params[3]);
                    eventsJson.put("Video", params[4]);
                    events = eventsJson.toString();
                }
                catch (JSONException je) {
                    Trace.e(TAG, "Failed to setup the events field.");
                }
                response = Notifym.updateNotifyEvent(mNotifyServer, id, mWebkey, lgName,
                        lgPin, notifyDest, events, lang);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response ) {
            // hide keeps the dialog object so the next save can show it again; onDestroy dismisses
            // it for good.
            pDialog.hide();
            handleNotifymUpdate(response);
        }
    }

    public void handleNotifymUpdate(final String response) {
        // A null result means the reply held no error, so success shows nothing. Any other text,
        // including defError, is shown in an alert.
        String errorResponse = APIManager.getError(response, defError);
        if ( errorResponse != null) {
            showAlert(errorResponse);
        }
    }
}
