/*
 * Walks a hub through a three-step setup on one screen, each step an AsyncTask whose onPreExecute
 * shows the shared busy bar and whose onPostExecute hides it. HubLoginTask fills hubSession and
 * wizardKey, which ScanWifiTask and SaveWifiTask both read. Those two steps only make sense after
 * a successful login, and the Wi-Fi group holding their buttons becomes visible only then. A scan
 * refills the ssids list behind the single-choice ListView and a row tap records selectedSsid. The
 * save button then sends that name with the typed password and an optional new PIN.
 */
package com.melvodex.ultraconnect.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.util.ArrayList;

/**
 * Dealer setup of a hub, reached from the menu after the dealer confirmation. The dealer logs in
 * to the hub as its installer through the relay (APIManager.loginSite with serial number, PIN,
 * user name and passcode; APIManager keeps that session under "wizard_installer_<serial>") and the
 * hub must offer its wizard settings (getSettings). The hub scans the Wi-Fi networks it sees
 * (zwGetWifiList at the hub's local address, with the login's session); the network picked and its
 * password are written as the wizard settings "ssid" and "key" (setSettings), and a new installer
 * PIN, when one is given, with updateInstallerPIN.
 */
public class HubSetupActivity extends BaseActivity {

    private final String TAG = HubSetupActivity.class.getSimpleName();

    /** Raw ids of the wizard settings that hold the hub's Wi-Fi network and its password. */
    static final String WIFI_SSID = "ssid", WIFI_KEY = "key";

    private GlobalData globalData = GlobalData.getGlobalData();

    /**
     * The first four feed the login step and the last two feed the save step; each is read only
     * when its button is pressed.
     */
    private EditText serialEdit, passcodeEdit, userEdit, pinEdit, wifiPasswordEdit, newPinEdit;
    private View loginGroup, wifiGroup;
    private ListView wifiList;
    private ProgressBar busyBar;

    /**
     * Written by HubLoginTask on its background thread and read by the later tasks; hubSession
     * stays null until a login response carries a session.
     */
    private String hubSession, wizardKey;
    /**
     * Backing list of ssidAdapter, which holds this same list, so it is changed in place (clear,
     * then addAll) and the new rows appear after notifyDataSetChanged.
     */
    private ArrayList<String> ssids = new ArrayList<>();
    private ArrayAdapter<String> ssidAdapter;
    /**
     * Null until a row is tapped and reset by every scan, so Save refuses until a network from the
     * current scan is picked.
     */
    private String selectedSsid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalData.setLocale(this);
        setContentView(R.layout.activity_hub_setup);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        ((TextView) findViewById(R.id.hub_setup_title)).setText(R.string.lbl_hub_setup);
        loginGroup = findViewById(R.id.hub_login_group);
        wifiGroup = findViewById(R.id.hub_wifi_group);
        serialEdit = (EditText) findViewById(R.id.hub_serial);
        passcodeEdit = (EditText) findViewById(R.id.hub_passcode);
        userEdit = (EditText) findViewById(R.id.hub_user);
        pinEdit = (EditText) findViewById(R.id.hub_pin);
        wifiPasswordEdit = (EditText) findViewById(R.id.hub_wifi_password);
        newPinEdit = (EditText) findViewById(R.id.hub_new_pin);
        busyBar = (ProgressBar) findViewById(R.id.hub_busy);

        wifiList = (ListView) findViewById(R.id.hub_wifi_list);
        // Single choice mode shows the tapped network as the checked row.
        wifiList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ssidAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, ssids);
        wifiList.setAdapter(ssidAdapter);
        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes ssids directly because the adapter shows that list in the same
                // order.
                selectedSsid = ssids.get(position);
            }
        });

        ((Button) findViewById(R.id.hub_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String serial = serialEdit.getText().toString().trim();
                String passcode = passcodeEdit.getText().toString().trim();
                String user = userEdit.getText().toString().trim();
                String pin = pinEdit.getText().toString().trim();
                // Any empty field stops the login before a request is made, with the same message
                // as a rejected login.
                if (TextUtils.isEmpty(serial) || TextUtils.isEmpty(passcode) || TextUtils.isEmpty(user) || TextUtils.isEmpty(pin)) {
                    Toast.makeText(HubSetupActivity.this, R.string.hub_setup_login_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                new HubLoginTask(serial, passcode, user, pin).execute();
            }
        });

        ((Button) findViewById(R.id.hub_scan)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rescans with the session from the last login.
                new ScanWifiTask().execute();
            }
        });

        ((Button) findViewById(R.id.hub_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(selectedSsid)) {
                    Toast.makeText(HubSetupActivity.this, R.string.hub_setup_choose_network, Toast.LENGTH_LONG).show();
                    return;
                }
                // The Wi-Fi password is passed untrimmed, so spaces at its ends are written as
                // typed; the new PIN is trimmed and may be empty.
                new SaveWifiTask(selectedSsid, wifiPasswordEdit.getText().toString(),
                        newPinEdit.getText().toString().trim()).execute();
            }
        });
    }

    private class HubLoginTask extends AsyncTask<Void, Void, String> {
        private final String serial, passcode, user, pin;

        HubLoginTask(String serial, String passcode, String user, String pin) {
            this.serial = serial;
            this.passcode = passcode;
            this.user = user;
            this.pin = pin;
        }

        @Override
        protected void onPreExecute() {
            busyBar.setVisibility(View.VISIBLE);
        }

        /** Answers null once logged in, otherwise the message to show. */
        @Override
        protected String doInBackground(Void... params) {
            // The argument order here is serial, PIN, user, passcode, which differs from the
            // constructor's order of serial, passcode, user, PIN.
            String response = APIManager.getInstance().loginSite(serial, pin, user, passcode);
            hubSession = APIManager.getValue(response, "session");
            wizardKey = "wizard_installer_" + serial;
            // Two checks must pass: the response carries a session, and wizard settings exist
            // under wizardKey. If either fails, the relay's error text is shown when it has one,
            // otherwise the generic login-failed string.
            if (hubSession == null || APIManager.getSettings(wizardKey) == null) {
                String error = APIManager.getError(response, null);
                return TextUtils.isEmpty(error) ? getString(R.string.hub_setup_login_failed) : error;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String error) {
            busyBar.setVisibility(View.GONE);
            if (error != null) {
                Toast.makeText(HubSetupActivity.this, error, Toast.LENGTH_LONG).show();
                return;
            }
            // Success swaps the login form for the Wi-Fi form and scans at once, so the list fills
            // without a tap on Scan.
            loginGroup.setVisibility(View.GONE);
            wifiGroup.setVisibility(View.VISIBLE);
            new ScanWifiTask().execute();
        }
    }

    private class ScanWifiTask extends AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        protected void onPreExecute() {
            busyBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            return APIManager.zwGetWifiList(hubSession);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            busyBar.setVisibility(View.GONE);
            // The old selection and checked row are dropped because after a rescan the same
            // positions may hold other networks.
            ssids.clear();
            ssids.addAll(result);
            selectedSsid = null;
            wifiList.clearChoices();
            ssidAdapter.notifyDataSetChanged();
            Trace.d(TAG, "ScanWifiTask: networks: " + ssids.size());
            // An empty scan leaves the list empty and tells the user no network was found.
            if (ssids.isEmpty()) {
                Toast.makeText(HubSetupActivity.this, R.string.hub_setup_no_networks, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class SaveWifiTask extends AsyncTask<Void, Void, Boolean> {
        private final String ssid, key, newPin;

        SaveWifiTask(String ssid, String key, String newPin) {
            this.ssid = ssid;
            this.key = key;
            this.newPin = newPin;
        }

        @Override
        protected void onPreExecute() {
            busyBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The calls run in order and stop at the first null: the network name, then its
            // password, then the PIN only when one was typed. A failure on the password therefore
            // leaves the new network name already written. Example: with newPin empty,
            // updateInstallerPIN is skipped and two successful setSettings calls give true.
            return APIManager.setSettings(wizardKey, WIFI_SSID, ssid) != null
                    && APIManager.setSettings(wizardKey, WIFI_KEY, key) != null
                    && (TextUtils.isEmpty(newPin) || APIManager.updateInstallerPIN(wizardKey, newPin) != null);
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            busyBar.setVisibility(View.GONE);
            // On failure the screen stays open so the dealer can retry; on success it closes after
            // the toast.
            if (!saved) {
                Toast.makeText(HubSetupActivity.this, R.string.hub_setup_save_failed, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(HubSetupActivity.this, R.string.hub_setup_saved, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
