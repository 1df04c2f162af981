/*
 * Runs the panel's learn-sensor procedure for a site. It starts learning, polls for up to 60
 * seconds until a sensor reports a usable serial, checks the reported device type against the
 * expected one, then saves the serial and type through updateSensorDetails. Failures, timeouts and
 * type mismatches go to LearnSensorListener from inside doInBackground, so those callbacks run on
 * the background thread. learnSensorSuccess is called from onPostExecute on the main thread.
 * onProgressUpdate shows the selected and found types as a Toast when the listener is an Activity.
 */
package com.melvodex.ultraconnect.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.melvodex.ultraconnect.listeners.LearnSensorListener;
import com.melvodex.ultraconnect.models.SensorData;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class LearnSensorTask extends AsyncTask<Void, String, String> {

    private String TAG = LearnSensorTask.class.getSimpleName();

    private LearnSensorListener sensorListener;
    /**
     * Holds the sensor being defined; its serial and device type are overwritten once a matching
     * sensor is found.
     */
    private SensorData sensorData;
    private long siteId;

    public LearnSensorTask(LearnSensorListener listener, long siteId, SensorData data) {
        this.sensorListener = listener;
        this.siteId = siteId;
        this.sensorData = data;
    }

    @Override
    protected String doInBackground(Void... voids) {

        try {
            // Without sensor data the API is never called and the listener gets a failure with no
            // message.
            if (sensorData == null) {
                sensorListener.learnSensorApiFailed(null);
                return null;
            }

            // false starts learn mode; the polling calls below pass true.
            String learnResponse = APIManager.learnSensor(siteId, false);
            String error = APIManager.getError(learnResponse, null);
            // A null message to learnSensorApiFailed means the reply was empty; otherwise the
            // error text is passed.
            if (TextUtils.isEmpty(learnResponse) || !TextUtils.isEmpty(error)) {
                Trace.e(TAG, ">>learn sensor start result - error: " + error);
                sensorListener.learnSensorApiFailed(TextUtils.isEmpty(learnResponse) ? null : error);
                return null;
            }

            if (!TextUtils.isEmpty(learnResponse)) {
                Calendar cal = Calendar.getInstance();
                long start_time = cal.getTimeInMillis();
                SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.getDefault());
                String dateStr = sdf.format(cal.getTime());

                Trace.e(TAG, ">>Polling started at:" + dateStr);

                JSONObject pollObj;
                String pollResponse = null;
                String serial = "";
                String devType = "";
                boolean found = false;

                // The loop compares elapsed wall-clock milliseconds against 60000 and, after an
                // empty poll, retries at once with no delay of its own.
                int iteration = 0;

                // poll for up to 60 seconds until a valid serial is reported
                while (Calendar.getInstance().getTimeInMillis() - start_time < 60000L) {

                    Trace.e(TAG, ">>iteration: " + (++iteration));


                    pollResponse = APIManager.learnSensor(siteId, true);
                    // Any error during polling ends the task at once with that message.
                    error = APIManager.getError(pollResponse, null);
                    if (!TextUtils.isEmpty(error)) {
                        Trace.e(TAG, ">>learn sensor poll result - error: " + error);
                        sensorListener.learnSensorApiFailed(error);
                        return null;
                    }

                    if (TextUtils.isEmpty(pollResponse)) {
                        continue;
                    }

                    pollObj = new JSONObject(pollResponse);

                    serial = pollObj.has("ser") ? pollObj.optString("ser") : "";
                    devType = pollObj.has("dev") ? pollObj.optString("dev") : "";

                    // A serial containing "0000" counts as not yet learned, and polling continues.
                    if (!TextUtils.isEmpty(serial) && !serial.trim().contains("0000")) {
                        Trace.d(TAG, ">>SUCCESS - sensor serial ID: " + serial);
                        Calendar endCal = Calendar.getInstance();
                        long end_time = endCal.getTimeInMillis();
                        dateStr = sdf.format(endCal.getTime());
                        Trace.e(TAG, ">>Polling result succeeded - Time:" + dateStr + " || Time difference (end-start) :" + (end_time - start_time));
                        found = true;
                        break;
                    }
                    Trace.d(TAG, ">>FAILED - sensor serial ID: " + serial);
                }

                // timeout: nothing learned
                if (!found) {
                    devType = "";
                    serial = "";
                }

                Trace.e(TAG, ">>Polling process completed...");

                // Both values empty means the 60 seconds ran out, which is reported as a timeout
                // with no detail.
                if (TextUtils.isEmpty(serial) && TextUtils.isEmpty(devType)) {
                    sensorListener.learnSensorTimeout(null);
                    return null;
                }

                // Sends the expected and found device types to onProgressUpdate for display before
                // they are compared.
                publishProgress("" + sensorData.getDeviceType(), devType);

                // The found type may match either the sensor's device type or its allowed type,
                // compared as text. Otherwise the last raw poll reply goes to
                // sensorTypeMismatched.
                if (devType.equalsIgnoreCase("" + sensorData.getDeviceType()) || devType.equalsIgnoreCase("" + sensorData.getAllowedDT())) {
                    if (TextUtils.isEmpty(serial) || serial.trim().contains("0000")) {
                        return null;
                    }

                    sensorData.setSerial(serial);
                    // A non-numeric device type is stored as 0.
                    sensorData.setDeviceType(!TextUtils.isEmpty(devType) && TextUtils.isDigitsOnly(devType) ? Integer.parseInt(devType) : 0);

                    String response = APIManager.updateSensorDetails(siteId, sensorData);
                    error = APIManager.getError(response, null);
                    // Only a non-empty, error-free reply is returned; onPostExecute treats it as
                    // success only when it is an empty JSON object.
                    if (!TextUtils.isEmpty(response) && TextUtils.isEmpty(error)) {
                        return response;
                    } else {
                        Trace.e(TAG, ">>define zone - error: " + error);
                        sensorListener.learnSensorApiFailed(TextUtils.isEmpty(response) ? null : error);
                    }
                } else {
                    sensorListener.sensorTypeMismatched(pollResponse);
                }
            }

        } catch (Exception e) {
            // JSON parsing failures and any other exception end as a failure with no message.
            e.printStackTrace();
            sensorListener.learnSensorApiFailed(null);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        Trace.d(TAG, ">>onProgressUpdate - values: " + Arrays.toString(values));
        if(values != null && values.length > 1) {
            String selectedSensorType = values[0];
            String foundSensorType = values[1];
            Trace.d(TAG, ">>selectedSensorType: " + selectedSensorType + " | foundSensorType: " + foundSensorType);
            // The listener is used as the Toast's Context only when it is an Activity.
            if(sensorListener != null && sensorListener instanceof Activity) {
                Toast.makeText((Activity)sensorListener, String.format("Selected Sensor Type: %1$s \nFound Sensor Type: %2$s", selectedSensorType, foundSensorType), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Trace.d(TAG, ">>onPostExecute# learn sensor-result:" + result);
        // Spaces are removed first, so "{ }" also counts as success. Any other result, including
        // null after a failure callback, does nothing here.
        if (!TextUtils.isEmpty(result) && result.replace(" ", "").equalsIgnoreCase("{}")) {
            sensorListener.learnSensorSuccess(this.sensorData);
        }
    }
}
