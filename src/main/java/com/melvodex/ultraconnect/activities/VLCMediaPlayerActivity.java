package com.melvodex.ultraconnect.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.TranscodeVideoOnline;
import com.melvodex.ultrasyncplus.R;

import java.io.File;

/**
 * Full-screen player for a camera's live stream (rtsp URL with a one-time password) or a
 * downloaded clip, given as extra "com.melvodex.ultrasyncplus.VIDEO_FILE_PATH", played with the
 * platform VideoView. A clip that has an online URL ("…CLIP_URL") can be shared: it is downloaded
 * to the external cache by TranscodeVideoOnline, which reports back to callbackSaveOrShare.
 */
public class VLCMediaPlayerActivity extends BaseActivity {

    private final String TAG = VLCMediaPlayerActivity.class.getSimpleName();

    /**
     * Download progress, driven by TranscodeVideoOnline.
     */
    public ProgressDialog pDialog;

    private long mSiteId;
    private String mVideoPath;
    private String mClipUrl;
    private String mClipFileName;

    private VideoView mVideoView;
    private ProgressBar mBusyBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalData.getGlobalData().setLocale(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_vlc_player);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mSiteId = extras.getLong("id", -1);
            mVideoPath = extras.getString("com.melvodex.ultrasyncplus.VIDEO_FILE_PATH");
            mClipUrl = extras.getString("com.melvodex.ultrasyncplus.CLIP_URL");
            mClipFileName = extras.getString("com.melvodex.ultrasyncplus.CLIP_FILE_NAME");
        }
        Trace.d(TAG, "onCreate: siteId: " + mSiteId + " | clip: " + mClipFileName);

        pDialog = new ProgressDialog(this);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setMax(100);
        pDialog.setCancelable(false);

        mBusyBar = (ProgressBar) findViewById(R.id.vlc_busy);
        mVideoView = (VideoView) findViewById(R.id.vlc_video_view);

        // Only a clip with an online address can be downloaded again for sharing.
        Button shareButton = (Button) findViewById(R.id.vlc_share_button);
        shareButton.setVisibility(TextUtils.isEmpty(mClipUrl) ? View.GONE : View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = TextUtils.isEmpty(mClipFileName) ? "clip.mp4" : mClipFileName;
                File target = new File(getExternalCacheDir(), fileName);
                new TranscodeVideoOnline(VLCMediaPlayerActivity.this).execute(mClipUrl, target.getAbsolutePath());
            }
        });

        if (TextUtils.isEmpty(mVideoPath)) {
            Trace.e(TAG, "onCreate: no video to play");
            showErrorAndFinish();
            return;
        }
        startPlayback();
    }

    private void startPlayback() {
        mBusyBar.setVisibility(View.VISIBLE);
        // Clips can be paused and sought; a live stream has no controls.
        if (!TextUtils.isEmpty(mClipFileName)) {
            MediaController controller = new MediaController(this);
            controller.setAnchorView(mVideoView);
            mVideoView.setMediaController(controller);
        }
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Trace.d(TAG, "onPrepared");
                mBusyBar.setVisibility(View.GONE);
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Trace.e(TAG, "onError: what: " + what + " | extra: " + extra);
                showErrorAndFinish();
                return true;
            }
        });
        // A local clip is a plain file path; a live stream is an rtsp URL.
        mVideoView.setVideoURI(Uri.parse(mVideoPath));
        mVideoView.start();
    }

    private void showErrorAndFinish() {
        Toast.makeText(this, R.string.video_play_error, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Called by TranscodeVideoOnline with the downloaded file, or null when the download failed;
     * the file is offered to other apps through the app's file provider.
     */
    public void callbackSaveOrShare(String downloadedFilePath) {
        Trace.d(TAG, "callbackSaveOrShare: " + downloadedFilePath);
        if (TextUtils.isEmpty(downloadedFilePath)) {
            Toast.makeText(this, R.string.video_share_failed, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(this, "com.melvodex.ultrasyncplus.provider", new File(downloadedFilePath));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/mp4");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.video_share)));
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            Trace.e(TAG, "callbackSaveOrShare: cannot share", e);
            Toast.makeText(this, R.string.video_share_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(mVideoPath) && !mVideoView.isPlaying()) {
            mVideoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoView.stopPlayback();
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
