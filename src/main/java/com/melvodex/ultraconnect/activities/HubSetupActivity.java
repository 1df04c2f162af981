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

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Dealer setup of a hub's Wi-Fi, reached from the menu after the dealer confirmation. The phone
 * joins the hub's own network; the dealer logs in to the hub (which gives the session that every
 * hub request carries), scans the Wi-Fi networks the hub sees (APIManager.zwGetWifiList), picks
 * one and sends its password to the hub. All requests go through APIManager.zwComm.
 */
public class HubSetupActivity extends BaseActivity {

    private final String TAG = HubSetupActivity.class.getSimpleName();

    /** Hub login: form lgname, lgpin; the reply's "sess" is the session. */
    static final String HUB_LOGIN_PATH = "/login.cgi";
    /** Hub Wi-Fi settings: form sess, ssid, key; a reply without an error object is success. */
    static final String HUB_WIFI_PATH = "/muser/wifi.cgi";

    private GlobalData globalData = GlobalData.getGlobalData();

    private EditText userEdit, pinEdit, wifiPasswordEdit;
    private View loginGroup, wifiGroup;
    private ListView wifiList;
    private ProgressBar busyBar;

    private String hubSession;
    private ArrayList<String> ssids = new ArrayList<>();
    private ArrayAdapter<String> ssidAdapter;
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
        userEdit = (EditText) findViewById(R.id.hub_user);
        pinEdit = (EditText) findViewById(R.id.hub_pin);
        wifiPasswordEdit = (EditText) findViewById(R.id.hub_wifi_password);
        busyBar = (ProgressBar) findViewById(R.id.hub_busy);

        wifiList = (ListView) findViewById(R.id.hub_wifi_list);
        wifiList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ssidAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, ssids);
        wifiList.setAdapter(ssidAdapter);
        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedSsid = ssids.get(position);
            }
        });

        ((Button) findViewById(R.id.hub_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = userEdit.getText().toString().trim();
                String pin = pinEdit.getText().toString().trim();
                if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pin)) {
                    Toast.makeText(HubSetupActivity.this, R.string.hub_setup_login_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                new HubLoginTask(user, pin).execute();
            }
        });

        ((Button) findViewById(R.id.hub_scan)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                new SaveWifiTask(selectedSsid, wifiPasswordEdit.getText().toString()).execute();
            }
        });
    }

    private class HubLoginTask extends AsyncTask<Void, Void, JSONObject> {
        private final String user, pin;

        HubLoginTask(String user, String pin) {
            this.user = user;
            this.pin = pin;
        }

        @Override
        protected void onPreExecute() {
            busyBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject query = new JSONObject();
                query.put("lgname", user);
                query.put("lgpin", pin);
                return APIManager.zwComm(HUB_LOGIN_PATH, query);
            } catch (Exception e) {
                Trace.e(TAG, "HubLoginTask: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            busyBar.setVisibility(View.GONE);
            String sess = (response != null) ? response.optString("sess") : null;
            if (TextUtils.isEmpty(sess)) {
                String error = (response != null) ? APIManager.getError(response.toString(), null) : null;
                Toast.makeText(HubSetupActivity.this, error != null ? error : getString(R.string.hub_setup_login_failed),
                        Toast.LENGTH_LONG).show();
                return;
            }
            hubSession = sess;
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
            ssids.clear();
            ssids.addAll(result);
            selectedSsid = null;
            wifiList.clearChoices();
            ssidAdapter.notifyDataSetChanged();
            Trace.d(TAG, "ScanWifiTask: networks: " + ssids.size());
            if (ssids.isEmpty()) {
                Toast.makeText(HubSetupActivity.this, R.string.hub_setup_no_networks, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class SaveWifiTask extends AsyncTask<Void, Void, JSONObject> {
        private final String ssid, key;

        SaveWifiTask(String ssid, String key) {
            this.ssid = ssid;
            this.key = key;
        }

        @Override
        protected void onPreExecute() {
            busyBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject query = new JSONObject();
                query.put("sess", hubSession);
                query.put("ssid", ssid);
                query.put("key", key);
                return APIManager.zwComm(HUB_WIFI_PATH, query);
            } catch (Exception e) {
                Trace.e(TAG, "SaveWifiTask: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            busyBar.setVisibility(View.GONE);
            String error = (response != null) ? APIManager.getError(response.toString(), null)
                    : getString(R.string.hub_setup_save_failed);
            if (error != null) {
                Toast.makeText(HubSetupActivity.this, error, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(HubSetupActivity.this, R.string.hub_setup_saved, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
