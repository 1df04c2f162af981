/*
 * Shows the sensors configured for one site, each with its slot number, and opens the sensor
 * wizard to add a sensor in the lowest free slot or to edit a tapped one. The site id comes from
 * the launching intent, and a background QueryNamesTask fetches the sensor names. jsonArrayToList
 * turns that response into two lists: allSensorsAL keeps every slot entry, free ones included, for
 * working out free slots, and a row list of named sensors goes to the adapter. Each wizard result,
 * saved or cancelled, triggers a new query so the list and the free-slot data stay current.
 */
package com.melvodex.ultraconnect.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.models.SensorListRow;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultrasyncplus.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity used to display a list of added sensors.
 *
 * This activity also allows to add a new sensor as well as to modify an already
 * existing one
 *
 */
public class SensorListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag used by every Trace call in this activity and in its inner classes.
     */
    private String TAG = SensorListActivity.class.getSimpleName();

    /**
     * Holds this activity so the inner adapter, view holder and task can use it as the Context for
     * intents, dialogs and broadcasts.
     */
    private SensorListActivity mActivity;
    private Database db;
    private TableSite tableSite;
    private ImageView actionBack;
    private ImageView actionAddSensor;
    private RecyclerView recyclerView;
    private TextView addSensorBtn;
    /**
     * Last started query task, kept so querySensors can tell whether one is still running.
     */
    private QueryNamesTask queryNamesTask;
    /**
     * Site whose sensors are listed. It is passed on to every wizard launch and network query. If
     * the intent has no "id" key it stays at 0.
     */
    private long mSiteId;
    /**
     * Created on the first successful query and reused afterwards through updateAdapter.
     */
    private SensorsAdapter sensorsAdapter;

    // array list to hold all the sensor entries used for new sensor slot calculations
    private ArrayList<String> allSensorsAL;

    @Override
    protected void applyRedcareBrandChanges() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_list);
        mActivity = this;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The site table is opened here, before the early return below, so it is set even when the
        // site id is rejected.
        db = Database.getDatabase(mActivity);
        tableSite = db.openTableSite();


        // read the site id from the intent extras
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            // getLong returns -1 only when the key exists but holds no long. A missing key leaves
            // mSiteId unchanged instead.
            if(extras.containsKey("id"))
                mSiteId = extras.getLong("id", -1);

            if (mSiteId == -1) {
                Trace.e(TAG, ">>The site is invalid");
                return;
            }
            // retrieving the site details from db
            tableSite.getSiteInformation(mSiteId);
        }

        actionBack = findViewById(R.id.actionBack);
        actionAddSensor = findViewById(R.id.actionAddSensor);
        recyclerView = findViewById(R.id.recyclerView);
        addSensorBtn = findViewById(R.id.addSensorBtn);
        addSensorBtn.setText(String.format("+ %1$s", getString(R.string.btn_add_sensor)));

        actionBack.setOnClickListener(this);
        actionAddSensor.setOnClickListener(this);
        addSensorBtn.setOnClickListener(this);

        // Starts empty, so a tap on add before any query has succeeded finds no free-slot marker.
        allSensorsAL = new ArrayList<String>();
        // Starts the first network load. Later loads are triggered only from onActivityResult.
        querySensors();
    }

    @Override
    protected void onDestroy() {
        // send a local broadcast message so the site data gets refreshed
        try {
            // Sent when the screen closes so receivers registered elsewhere reload the site data
            // that the wizards may have changed. Any failure is only printed, so destruction
            // always reaches super.onDestroy.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
            localBroadcastManager.sendBroadcast(new Intent("com.melvodex.ultraconnect.UPDATE_SITEDATA"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * A RUNNING task is never started twice. This stops repeated wizard returns from stacking
     * parallel queries and busy dialogs. A task in any other state is simply replaced.
     */
    private void querySensors() {
        // start async task for query sensors network call
        if (queryNamesTask != null && queryNamesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            // already running in background
            Trace.d(TAG, ">>Query names task already running in background...");
            return;
        }

        // AsyncTask instances can run only once, so each refresh needs a new one.
        // THREAD_POOL_EXECUTOR lets it run beside other tasks instead of waiting on the serial
        // executor.
        queryNamesTask = new QueryNamesTask();
        queryNamesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.actionBack :
                finish();
                break;
            // The toolbar icon and the text button share the same add-sensor flow.
            case R.id.actionAddSensor :
            case R.id.addSensorBtn :

                // the lowest free slot is the first "!" entry
                int slotNumber = 0;

                if (allSensorsAL != null) {
                    // allSensorsAL keeps the "!" entries at their server positions, so the first
                    // exact match is the zero-based index of the lowest free slot. For example,
                    // ["Door", "!", "Window"] gives 1. With no "!" entry, indexOfSubList returns
                    // -1.
                    slotNumber = Collections.indexOfSubList(allSensorsAL, Collections.singletonList("!"));
                }

                int maxSensors = APIManager.getInstance().getValueFromRawSession("am_zones_max_slots", mSiteId);

                Trace.d(TAG, ">>Lowest free slot: " + slotNumber + " | max sensors allowed: " + maxSensors);

                // The launch goes ahead only for a free index below the site's limit. For
                // example, index 1 with a limit of 2 passes and is sent as SlotNumber 2 after the
                // pre-increment, because the API numbers slots from 1. No free slot (-1) shows the
                // max sensors alert. Request code 100 marks this as an add in onActivityResult.
                if (slotNumber >= 0 && slotNumber < maxSensors) {
                    Intent intent = new Intent(mActivity, SensorWizardActivity.class);
                    intent.putExtra("id", mSiteId);
                    // increment the slot number since the API expects from 1 to maxSensors
                    intent.putExtra("SlotNumber", ++slotNumber);
                    intent.setAction("100");
                    startActivityForResult(intent, 100);
                } else {
                    Utility.getInstance().showAlert(mActivity, R.string.max_sensors_added, false);
                }

                break;

        }
    }

    /**
     * Rebuilds allSensorsAL on every call so it always mirrors the latest response position by
     * position. For example, ["Door", "!", "Window"] keeps all three in allSensorsAL but returns
     * only Door with slot 1 and Window with slot 3. Rows therefore keep their real slot numbers
     * even when there are gaps.
     */
    private ArrayList<SensorListRow> jsonArrayToList(JSONArray jsonArray) {
        if (allSensorsAL == null) {
            allSensorsAL = new ArrayList<String>();
        }

        allSensorsAL.clear();

        ArrayList<SensorListRow> sensorsAL = new ArrayList<SensorListRow>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // get the name retrieved from server
                String name = jsonArray.optString(i);
                // add the name to the "allSensors" array and check if it's valid
                allSensorsAL.add(name);

                // Here the free marker is matched after trimming and ignoring case, while the add
                // flow's indexOfSubList matches the exact string "!".
                if (name != null && !name.trim().equalsIgnoreCase("!")) {
                    SensorListRow sensorListRow = new SensorListRow();
                    sensorListRow.setSensorName(name);
                    sensorListRow.setSlotNum(i + 1);
                    sensorsAL.add(sensorListRow);
                }
            }
        }

        return sensorsAL;
    }

    private void updateAdapter(ArrayList<SensorListRow> sensorsAL) {
        // Later refreshes only swap the list. This avoids adding another DividerItemDecoration,
        // which would stack extra dividers under each row.
        if (sensorsAdapter != null) {
            sensorsAdapter.updateData(sensorsAL);
        } else {
            sensorsAdapter = new SensorsAdapter(sensorsAL);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            recyclerView.setAdapter(sensorsAdapter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 100 (add) and 101 (edit) match the ones used to launch
        // SensorWizardActivity. Both reload the list whatever the result code, because the wizard
        // may have changed slots either way.
        if (requestCode == 100) {
            // came from add new sensor activity
            if (resultCode == Activity.RESULT_OK) {
                // successful result;
                Trace.d(TAG, ">>add new sensor - result OK...");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // cancelled result;
                Trace.d(TAG, ">>add new sensor - result CANCELLED...");
            }

            // refresh the sensors list by issuing a query_names call
            querySensors();
        } else if (requestCode == 101) {
            // came from update sensor activity
            if (resultCode == Activity.RESULT_OK) {
                // successful result;
                Trace.d(TAG, ">>update sensor - result OK...");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // cancelled result;
                Trace.d(TAG, ">>update sensor - result CANCELLED...");
            }

            querySensors();
        }
    }

    private class SensorsAdapter extends RecyclerView.Adapter<SensorsAdapter.MyViewHolder> {

        /**
         * Replaced as a whole by updateData and never changed in place.
         */
        private ArrayList<SensorListRow> sensorsAL;

        public SensorsAdapter(ArrayList<SensorListRow> sensorsAL) {
            this.sensorsAL = sensorsAL;
        }

        public void updateData(ArrayList<SensorListRow> sensorsAL) {
            this.sensorsAL = sensorsAL;
            // notifyDataSetChanged rebinds every row, because the new list may differ in length
            // and order from the old one.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sensor_list_row, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            SensorListRow sensorListRow = sensorsAL.get(position);
            // The slot number is stored as a boxed Integer tag, so the row's click handler can
            // read it back without looking up the adapter position.
            holder.sensorListRow.setTag(sensorListRow.getSlotNum());
            holder.sensorNameTV.setText(sensorListRow.getSensorName());
            holder.sensorNumberTV.setText(String.format("%1$s %2$s", getString(R.string.txt_sensor), sensorListRow.getSlotNum()));
        }

        @Override
        public int getItemCount() {
            // A null or empty list both count as zero rows, so the adapter is safe before data
            // arrives.
            return (sensorsAL == null || sensorsAL.size() <= 0) ? 0 : sensorsAL.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private LinearLayout sensorListRow;
            private TextView sensorNameTV;
            private TextView sensorNumberTV;

            public MyViewHolder(View itemView) {
                super(itemView);
                sensorListRow = itemView.findViewById(R.id.sensorListRow);
                sensorNameTV = itemView.findViewById(R.id.sensorNameTV);
                sensorNumberTV = itemView.findViewById(R.id.sensorNumberTV);

                // The listener is on the row layout rather than itemView. onClick checks that id.
                sensorListRow.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.sensorListRow) {
                    // Unboxes the Integer set in onBindViewHolder. This is the 1-based slot, so it
                    // goes to the wizard unchanged, unlike the add flow, which has to increment.
                    int slotNumber = (int) v.getTag();

                    Trace.d(TAG, ">>slotNumber: " + slotNumber);
                    Intent intent = new Intent(mActivity, SensorWizardActivity.class);
                    intent.putExtra("id", mSiteId);
                    intent.putExtra("SlotNumber", slotNumber);
                    intent.setAction("101");
                    // Request code 101 and the matching action string tell the wizard, and
                    // onActivityResult, that this is an edit of an existing slot.
                    startActivityForResult(intent, 101);
                }
            }
        }
    }

    private class QueryNamesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the background call, so the busy dialog is
            // showing for the whole request. It is always dismissed first thing in onPostExecute.
            Utility.getInstance().displayBusyDialog(mActivity);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs off the main thread and returns the raw response text, which onPostExecute
            // parses.
            return APIManager.queryNames(mSiteId);
        }

        @Override
        protected void onPostExecute(String queryNamesResponse) {
            super.onPostExecute(queryNamesResponse);

            // check the query sensors network call response for errors
            Utility.getInstance().dismissBusyDialog();
            // getError gets the bad-response string as its fallback message. Any non-empty error,
            // or an empty response, shows an alert and leaves the current list and allSensorsAL
            // unchanged.
            String apiError = APIManager.getError(queryNamesResponse, getString(R.string.err_bad_response));
            if (TextUtils.isEmpty(queryNamesResponse) || !TextUtils.isEmpty(apiError)) {
                // error response
                Trace.e(TAG, ">>queryNames - error: " + apiError);
                Utility.getInstance().showAlert(mActivity, apiError, false);
                return;
            }

            // check if query sensors network call has the actual data response
            if (!TextUtils.isEmpty(queryNamesResponse)) {
                try {
                    // A missing "sensors" key, an empty array or a parse failure also leaves the
                    // old list and allSensorsAL as they were, so the free-slot calculation keeps
                    // using the previous data.
                    JSONObject queryNamesObject = new JSONObject(queryNamesResponse);
                    if (queryNamesObject.has("sensors")) {
                        JSONArray sensorsJsonArray = queryNamesObject.optJSONArray("sensors");

                        if (sensorsJsonArray != null && sensorsJsonArray.length() > 0) {
                            Trace.d(TAG, ">>sensors json array length: " + sensorsJsonArray.length());
                            updateAdapter(jsonArrayToList(sensorsJsonArray));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
