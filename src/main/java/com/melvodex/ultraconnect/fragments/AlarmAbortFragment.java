/*
 * Shows a dialog for one alarm notification: it lets the user abort or cancel the alarm on a
 * site's panel, counts down to a deadline and shows camera snapshots. checkForBundleArgs reads the
 * site id, the message and a JSON metadata string from the arguments. From these it starts the
 * countdown and a background area status check. That check either closes the dialog because the
 * area is already neither armed nor parmed, or enables the left button and starts the camera list
 * task, whose URLs feed a ViewPager adapter. Pressing the left button runs another background task
 * that checks status again before sending the abort request, then closes the dialog and shows the
 * outcome.
 */
package com.melvodex.ultraconnect.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melvodex.ultraconnect.activities.WebAppWebViewActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultrasyncplus.R;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAbortFragment extends DialogFragment implements View.OnClickListener {

    private String TAG = AlarmAbortFragment.class.getSimpleName();

    /**
     * -1 means no site id was passed; checkStatus and the camera task both treat -1 as "nothing to
     * query".
     */
    private long mSiteId = -1;
    private String notifyMsg = "";
    private String notifyMetadata = "";
    private boolean launchedFromNotify = false;

    private Site mSite;
    /**
     * Area, abt and timestamp stay 0 when no metadata arrives, and become -1 when the metadata
     * lacks the key. With area 0 the status check returns false at once.
     */
    private int areaNum;
    private long abt;
    private long timestamp;
    private CountDownTimer timer;
    /**
     * Deadline in epoch seconds, timestamp plus abt. Nothing is started when it is 0 or negative.
     */
    private long counterTime;
    /**
     * Evaluates to "00 secs". AbortAlarmTask compares the counter text with this value to tell a
     * timed-out alarm from one still inside its countdown.
     */
    private String timeoutStr = String.format(Locale.getDefault(), "%02d secs", 0);

    private ProgressBar progressBarMain;
    private ImageView closeDialogIV;
    private TextView bodyTV;
    private TextView counterTV;
    private TextView leftBtn;
    private TextView rightBtn;

    private AbortAlarmTask abortAlarmTask;
    private CheckAreaStatusTask areaStatusTask;
    private GetCameraImagesTask cameraImagesTask;

    private ImageView prevImageView;
    private ImageView nextImageView;
    private ViewPager viewPager;
    private TextView noCameraImg;
    /**
     * Created lazily by addCameraImageUrl and handed to the pager adapter itself, so the adapter
     * sees the same list the camera task fills.
     */
    private ArrayList<String> cameraImageUrls;

    private MyPagerAdapter pagerAdapter;
    private Database database;
    private TableSite tableSite;
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are bound here, before onActivityCreated reads the arguments and writes into
        // bodyTV and counterTV.
        View view = inflater.inflate(R.layout.alarm_abort_layout, container, false);
        initializeViews(view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar and lets a touch outside the dialog close it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The database is opened before the arguments are read, because checkForBundleArgs looks
        // the site up through tableSite.
        mActivity = getActivity();
        database = Database.getDatabase(mActivity);
        tableSite = database.openTableSite();
        checkForBundleArgs(getArguments());
    }

    private void initializeViews(View view) {
        closeDialogIV = (ImageView) view.findViewById(R.id.closeDialogIV);
        TextView titleTV = (TextView) view.findViewById(R.id.titleTV);
        bodyTV = (TextView) view.findViewById(R.id.bodyTV);
        counterTV = (TextView) view.findViewById(R.id.counterTV);
        leftBtn = (TextView) view.findViewById(R.id.leftBtn);
        rightBtn = (TextView) view.findViewById(R.id.rightBtn);
        prevImageView = (ImageView) view.findViewById(R.id.prevImageView);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        nextImageView = (ImageView) view.findViewById(R.id.nextImageView);
        noCameraImg = (TextView) view.findViewById(R.id.noCameraImg);
        progressBarMain = (ProgressBar) view.findViewById(R.id.progressBarMain);

        closeDialogIV.setOnClickListener(this);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        prevImageView.setOnClickListener(this);
        nextImageView.setOnClickListener(this);

        // The abort button starts disabled at half opacity. Only timeout or a status check that
        // finds the area still armed enables it.
        toggleLeftBtn(false);
    }

    private void checkForBundleArgs(Bundle bundle) {
        // With no arguments, nothing is set up: no counter, no status check and no camera images.
        if (bundle != null) {
            if (bundle.containsKey("id")) {
                mSiteId = bundle.getLong("id", -1);
            }
            if (mSiteId != -1) {
                // Without a valid id, mSite stays null. The status check still returns before it
                // uses the site, because of its siteID == -1 guard.
                mSite = this.tableSite.getSiteInformation(mSiteId);
            }
            if (bundle.containsKey("notificationEvents")) {
                launchedFromNotify = bundle.getBoolean("notificationEvents");
            }
            if (bundle.containsKey("NotifyMessage")) {
                notifyMsg = bundle.getString("NotifyMessage", "");
            }
            if (bundle.containsKey("NotifyMetadata")) {
                notifyMetadata = bundle.getString("NotifyMetadata", "");
            }
            // Bad JSON is only logged, so the area, abt and timestamp values keep whatever they
            // held before.
            if (!TextUtils.isEmpty(notifyMetadata)) {
                try {
                    JSONObject jsonObject = new JSONObject(notifyMetadata);
                    areaNum = jsonObject.optInt("a", -1);
                    abt = jsonObject.optLong("abt", -1);
                    timestamp = jsonObject.optLong("t", -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Trace.d(TAG, ">>>launchedFromNotify: " + launchedFromNotify + " \n mSiteId: " + mSiteId + " \n areaNum: " + areaNum + " \n abt: " + abt + " \n timestamp: " + timestamp + " \n notifyMsg: " + notifyMsg);

            bodyTV.setText(notifyMsg);
            // Example: t = 1000 and abt = 30 give a deadline of 1030 epoch seconds.
            setCountDown(timestamp + abt);
            // The countdown and the status check run side by side. Either of them can enable the
            // left button first.
            startCounter();
            checkStatus(mSiteId, mSite, areaNum);
        }
    }

    private void setCountDown(long counterTime) {
        this.counterTime = counterTime;
    }

    private void startCounter() {
        // A deadline of 0 or less starts no timer and never calls timeout, so the button then
        // depends only on the status check.
        if (counterTime > 0) {
            // A timer left from an earlier call is cancelled, so only one of them ever updates
            // counterTV.
            if (timer != null) {
                timer.cancel();
            }

            long unixTimestamp;
            // Both branches give whole epoch seconds, to match the seconds stored in the metadata.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                unixTimestamp = Instant.now().getEpochSecond();
            } else {
                unixTimestamp = System.currentTimeMillis() / 1000L;
            }

            Trace.d(TAG, ">>>unixTimestamp: " + unixTimestamp + " | counterTime: " + counterTime);
            // Example: a deadline of 1030 at now = 1010 gives diff 20, a 20 000 ms timer that
            // ticks once a second. At now = 1030 or later, timeout runs at once.
            if (unixTimestamp < counterTime) {
                long diff = counterTime - unixTimestamp;
                Trace.d(TAG, ">>>report delay - diff: " + diff);
                if (diff > 0) {
                    timer = new CountDownTimer(diff * 1000L, 1000) {

                        public void onTick(long millisUntilFinished) {
                            Trace.d(TAG, ">>>onTick - report delay timer running - millisUntilFinished: " + millisUntilFinished);
                            // Ticks can arrive after the fragment is detached, so views are only
                            // touched while it is attached.
                            if (isAttached()) {
                                // All the seconds left are shown. With 75 s left the text reads
                                // "75 secs".
                                int secs = (int) (millisUntilFinished / 1000);
                                counterTV.setText(String.format(Locale.getDefault(), " %02d secs", secs));
                            }
                        }

                        public void onFinish() {
                            Trace.d(TAG, ">>>onFinish - report delay time elapsed...");
                            // onFinish itself checks attachment inside timeout.
                            timeout();
                        }
                    };
                    timer.start();
                } else {
                    timeout();
                }
            } else {
                timeout();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops ticks and onFinish from reaching a destroyed fragment.
        if (timer != null) {
            timer.cancel();
        }
    }

    private void timeout() {
        if (isAttached()) {
            // Setting timeoutStr here is what later makes the abort result read as "cancelled"
            // rather than "aborted".
            counterTV.setText(timeoutStr);
            leftBtn.setText(getString(R.string.cancel_alarm_disarm));
            toggleLeftBtn(true);
        }
    }

    private boolean isAttached() {
        // Both checks guard every view access made from timers and background-task callbacks.
        return getActivity() != null && isAdded();
    }

    private void toggleLeftBtn(boolean flag) {
        if (isAttached()) {
            // A disabled button is also drawn at half opacity so its state is visible.
            leftBtn.setAlpha(flag ? 1f : 0.5f);
            leftBtn.setEnabled(flag);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeDialogIV:
                dismiss();
                break;

            case R.id.leftBtn:
                // The task uses the site and area parsed from the notification, not anything shown
                // in the dialog.
                abortAlarm(mSiteId, mSite, areaNum);
                break;

            case R.id.rightBtn:
                gotoSite();
                break;

            case R.id.prevImageView:
                if (viewPager != null) {
                    viewPager.setCurrentItem(getNextPossibleItemIndex(-1), true);
                }
                break;

            case R.id.nextImageView:
                if (viewPager != null) {
                    viewPager.setCurrentItem(getNextPossibleItemIndex(1), true);
                }
                break;
        }
    }

    /**
     * key is the step, -1 or +1. Forward steps wrap around, and backward steps stop at the first
     * page. With 3 pages, page 2 + 1 gives 3 % 3 = 0, and page 0 - 1 gives -1, which returns 0.
     */
    private int getNextPossibleItemIndex(int key) {
        if (viewPager == null) {
            return 0;
        }

        if (viewPager.getAdapter() == null) {
            return 0;
        }

        int currItem = viewPager.getCurrentItem();
        int totalItem = viewPager.getAdapter().getCount();
        // An empty adapter yields index 0, so the arrows never throw on a pager with no pages.
        if (totalItem <= 0) {
            return 0;
        }

        int nextItem = currItem + key;
        if (nextItem < 0) {
            return 0;
        }
        return Math.abs(nextItem % totalItem);
    }

    private void gotoSite() {
        ArrayList<Site> sitesList = tableSite.getAllSitesList();
        // Falls back to index 0 when the site id is not found in the stored list.
        int selectedPosition = 0;
        for (int i = 0; i < sitesList.size(); i++) {
            if (sitesList.get(i).getId() == mSiteId) {
                selectedPosition = i;
                break;
            }
        }
        // The dialog is dismissed before the activity starts. mActivity is kept in a field, so it
        // is still there after dismiss.
        dismiss();
        Trace.d(TAG, ">>>notification belongs to site at index position: " + selectedPosition);
        Intent intent = new Intent(mActivity, WebAppWebViewActivity.class);
        intent.putExtra("id", mSiteId);
        intent.putExtra("KEY_SELECTED_SITE_INDEX", selectedPosition);
        intent.putExtra("notificationEvents", true);
        mActivity.startActivity(intent);
    }

    private void abortAlarm(long siteID, Site site, int area) {
        Trace.d(TAG, ">>>start bg task to abort alarm...");
        // A second tap while an abort is in flight is ignored. A task that has finished does not
        // block a new one.
        if ((this.abortAlarmTask != null) && (this.abortAlarmTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            return;
        }
        this.abortAlarmTask = new AbortAlarmTask(siteID, site, area);
        // Thread pool execution lets this run in parallel with the status and camera tasks instead
        // of queueing behind them.
        this.abortAlarmTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void checkStatus(long siteID, Site site, int area) {
        if ((this.areaStatusTask != null) && (this.areaStatusTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            return;
        }
        this.areaStatusTask = new CheckAreaStatusTask(siteID, site, area);
        this.areaStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private class CheckAreaStatusTask extends AsyncTask<Void, Void, Boolean> {
        private long siteId;
        private Site site;
        private int area;

        public CheckAreaStatusTask(long siteID, Site site, int area) {
            this.siteId = siteID;
            this.site = site;
            this.area = area;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner shown here is hidden only when the camera task finishes. If the area is
            // already disarmed, the dialog is dismissed with the spinner still visible.
            if (isAttached()) {
                progressBarMain.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkAreaStatus(siteId, site, area);
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            if (isAttached()) {
                // true means the area is neither armed nor parmed. Any failure or invalid input
                // yields false, which enables the button and loads cameras.
                checkStatusFailed(status);
            }
        }

        private void checkStatusFailed(boolean resultBool) {
            Trace.d(TAG, ">>>checkStatusFailed# resultBool: " + resultBool);
            try {
                if (resultBool) {
                    // The dialog closes first, and the alert then reports that the alarm is
                    // already cancelled.
                    dismiss();
                    Utility.getInstance().showAlert(mActivity, getString(R.string.alarm_already_cancelled), getString(R.string.ok_button), (dialog, which) -> {
                    });
                } else {
                    toggleLeftBtn(true);
                    Trace.d(TAG, ">>>check status finished: armable");
                    getCameraImage(siteId, site);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when a login succeeds, the areas array has an entry for this area, and
     * neither bit for the area is set. Every error path returns false.
     */
    private boolean checkAreaStatus(long siteID, Site site, int area) {
        // Rejects a missing site and an area of 0 or -1 from absent metadata before any network
        // call.
        if ((siteID == -1) || (area <= 0)) {
            return false;
        }

        try {
            // A null site with a valid id throws here, and the catch turns that into false.
            String loginResponse = APIManager.getInstance().loginSite(site, null, site.getPanelPin());
            // A non-empty message from getError is treated as a login failure.
            String statusMsg = APIManager.getError(loginResponse, getString(R.string.err_bad_response));
            if (!TextUtils.isEmpty(statusMsg)) {
                Trace.d(TAG, "##panel login error...");
                return false;
            } else {
                Trace.d(TAG, "##panel login success....");
            }
            String responseAreas = APIManager.getInstance().getSessionRaw(site);
            if (!TextUtils.isEmpty(responseAreas)) {
                JSONArray areasArray = new JSONObject(responseAreas).getJSONArray("areas");
                Trace.d(TAG, ">>>check status# areas: " + areasArray);
                // Areas are 1-based while the JSON array is 0-based, so area 1 reads element 0.
                if ((area - 1 >= 0) && (area - 1 < areasArray.length())) {
                    String statusHexStr = areasArray.getString(area - 1);
                    // Reads characters 4 to 5 and 6 to 7 of the entry as hex bytes. An entry
                    // shorter than 8 characters throws and ends in false.
                    int armingState = Integer.parseInt(statusHexStr.substring(4, 6), 16);
                    int fullArmedStates = Integer.parseInt(statusHexStr.substring(6, 8), 16);
                    boolean isArmedFlag, isParmedFlag;
                    // Tests the area's bit: area 2 with a byte of 0x02 gives (2 >> 1) % 2 = 1, so
                    // the flag is set. For an area above 8, the shift of a one-byte value leaves
                    // 0, so both flags read false.
                    isArmedFlag = ((fullArmedStates >> (area - 1)) % 2 == 1);
                    isParmedFlag = ((armingState >> (area - 1)) % 2 == 1);
                    Trace.d(TAG, ">>>check status# armed: " + isArmedFlag + " | parmed: " + isParmedFlag);
                    if (!isArmedFlag && !isParmedFlag) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void getCameraImage(long siteID, Site site) {
        // Repeated status checks cannot start a second camera load while one is running.
        if ((this.cameraImagesTask != null) && (this.cameraImagesTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            return;
        }
        this.cameraImagesTask = new GetCameraImagesTask(siteID, site);
        this.cameraImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private class AbortAlarmTask extends AsyncTask<Void, Void, String> {
        private long siteId;
        private Site site;
        private int area;

        public AbortAlarmTask(long siteID, Site site, int area) {
            this.siteId = siteID;
            this.site = site;
            this.area = area;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work. It is always dismissed in onPostExecute, even when
            // the fragment is gone.
            Utility.getInstance().displayBusyDialog(mActivity, false);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Status is checked again before aborting, so an alarm already disarmed elsewhere is
            // not sent a second request. null then signals this case to onPostExecute.
            if (checkAreaStatus(siteId, site, area)) {
                return null;
            }
            return APIManager.abortAlarm(site, area);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Trace.d(TAG, ">>>abort status: " + result);
            Utility.getInstance().dismissBusyDialog();
            if (isAttached()) {
                dismiss();
                String statusMsg;
                if (result == null) {
                    statusMsg = getString(R.string.alarm_already_cancelled);
                } else if (result.length() == 0) {
                    if (counterTV.getText().toString().trim().equalsIgnoreCase(timeoutStr)) {
                        statusMsg = getString(R.string.msg_alarm_cancelled);
                    } else {
                        statusMsg = getString(R.string.msg_alarm_aborted);
                    }
                } else {
                    // Any other non-empty result is shown to the user as it is.
                    statusMsg = result;
                }
                Utility.getInstance().showAlert(mActivity, statusMsg, getString(R.string.ok_button), (dialog, which) -> {
                });
            }
        }
    }

    private class GetCameraImagesTask extends AsyncTask<Void, Void, Integer> {
        private long siteId;
        private Site site;

        public GetCameraImagesTask(long siteID, Site site) {
            this.siteId = siteID;
            this.site = site;
            // Runs on the UI thread when the task is created, so URLs from an earlier load are
            // dropped before the new list is fetched.
            if (cameraImageUrls != null) {
                cameraImageUrls.clear();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Cameras loaded before a failure are still reported
            int count = 0;
            try {
                // Returns 0 without a network call when no site id was passed.
                if (siteId == -1) return 0;
                JSONObject jsonObject = APIManager.getCameraList(siteId);
                Trace.d(TAG, ">>>GetCameraImagesTask - camera list:" + jsonObject);
                if (jsonObject == null) {
                    return 0;
                }
                if (jsonObject.has("cameras")) {
                    JSONArray cameraList = jsonObject.getJSONArray("cameras");
                    if ((cameraList != null) && (cameraList.length() > 0)) {
                        for (int i = 0; i < cameraList.length(); i++) {
                            JSONObject obj = cameraList.getJSONObject(i);
                            // Only cameras with a vkey are counted. cproxy and MAC must also be
                            // present, or getString throws and the loop ends.
                            if (obj.has("vkey")) {
                                String vkey = obj.getString("vkey");
                                String proxy = obj.getString("cproxy");
                                String mac = obj.getString("MAC");
                                loadImage(proxy, site.getSerialNumber(), mac, vkey);
                                // Waits 2 seconds after each camera, so N cameras hold the spinner
                                // for at least 2N seconds.
                                Thread.sleep(2000);
                                // The count includes cameras with an empty proxy that added no
                                // URL, so it can exceed the list size.
                                count++;
                            }
                        }
                        return count;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return count;
        }

        private void loadImage(String proxy, String serialNumber, String mac, String webKey) {
            if (!TextUtils.isEmpty(proxy)) {
                // Builds the camera proxy image URL from the proxy host, the site serial number,
                // the MAC and the vkey.
                String imageUrl = String.format("https://%1$s/cproxy/1.0/image?id=%2$s&MAC=%3$s&webkey=%4$s", proxy, serialNumber, mac, webKey);
                addCameraImageUrl(imageUrl);
            }
        }

        @Override
        protected void onPostExecute(Integer n) {
            super.onPostExecute(n);
            Trace.d(TAG, ">>>GetCameraImagesTask# cameras found: " + n);
            if (isAttached()) {
                progressBarMain.setVisibility(View.GONE);
                // Compares the unboxed count, so 0 and 1 take these branches even though the
                // result is an Integer.
                if (n == 0) {
                    // Passing null adds nothing. It only makes sure the list exists before the
                    // adapter gets it.
                    addCameraImageUrl(null);
                    noCameraImg.setVisibility(View.VISIBLE);
                    onlyOneOrNoImage();
                } else if (n == 1) {
                    onlyOneOrNoImage();
                }
                // A fresh adapter over the shared list, so any URLs added since creation are
                // included.
                pagerAdapter = new MyPagerAdapter(mActivity, cameraImageUrls);
                viewPager.setAdapter(pagerAdapter);
            }
        }
    }

    private void addCameraImageUrl(String imageUrl) {
        Trace.d(TAG, ">>>addCameraImageUrl# imageUrl: " + imageUrl);
        if (cameraImageUrls == null) {
            cameraImageUrls = new ArrayList<>();
        }
        // Empty or null URLs are skipped, so every list entry can be passed to Picasso.
        if (!TextUtils.isEmpty(imageUrl)) {
            cameraImageUrls.add(imageUrl);
        }
    }

    private void onlyOneOrNoImage() {
        if (isAttached()) {
            // INVISIBLE, not GONE, keeps the arrows' space in the layout while hiding them.
            prevImageView.setVisibility(View.INVISIBLE);
            nextImageView.setVisibility(View.INVISIBLE);
        }
    }

    private class MyPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private Activity context;
        private ArrayList<String> cameraUrls;
        private DisplayMetrics metrics;

        public MyPagerAdapter(Activity context, ArrayList<String> cameraUrls) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.cameraUrls = cameraUrls;

            // The screen width is stored once and used as the target width for every loaded image.
            metrics = new DisplayMetrics();
            Display display = context.getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);
            Trace.d(TAG, ">>screen width x height (px): " + metrics.widthPixels + " x " + metrics.heightPixels);
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages, so the pager shows nothing instead of failing.
            if ((cameraUrls != null) && (cameraUrls.size() > 0)) {
                return cameraUrls.size();
            }
            return 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.camera_image_row, container, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.cameraPreviewIV);
            TextView imageFailNotice = (TextView) view.findViewById(R.id.imageFailNotice);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            RequestCreator requestCreator = Picasso.with(getContext()).load(cameraUrls.get(position));
            // Each image is scaled to the screen width and the row height from resources.
            // centerInside then keeps its aspect ratio within those bounds.
            requestCreator.resize(metrics.widthPixels, getResources().getDimensionPixelSize(R.dimen.site_list_row_height));
            requestCreator.centerInside();
            requestCreator.noFade();
            // Each page has its own spinner. It is hidden on either outcome, and the failure
            // notice is shown only on error.
            requestCreator.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    progressBar.setVisibility(View.GONE);
                    imageFailNotice.setVisibility(View.VISIBLE);
                }
            });

            // Each page's view is also the key object returned to the pager. destroyItem and
            // isViewFromObject depend on this.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Identity comparison works because instantiateItem returns the page view itself.
            return view == obj;
        }
    }
}
