/*
 * Plays one video from the launching intent and adds up to three controls, each shown only when
 * its extra supports it. Share appears for a clip URL, the quality switch for an SD/HD bundle with
 * two different paths, and hold-to-talk for a TWA bundle with audio output. onCreate parses the
 * extras into fields, wires the buttons, then calls startPlayback, which also restarts the player
 * after a quality switch. Talking runs on a TalkThread that opens a TLS WebSocket, records
 * microphone blocks of up to 160 samples and converts each with toMulaw. It sends each block with
 * sendFrame until its talking flag is cleared. Playback pauses in onPause and resumes in onResume,
 * and onDestroy stops talk, playback and the download dialog.
 */
package com.melvodex.ultraconnect.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.TranscodeVideoOnline;
import com.melvodex.ultrasyncplus.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Full-screen player for a camera's live stream (rtsp URL with a one-time password) or a
 * downloaded clip, given as extra "com.melvodex.ultrasyncplus.VIDEO_FILE_PATH", played with the
 * platform VideoView. A clip that has an online URL ("…CLIP_URL") can be shared: it is downloaded
 * to the external cache by TranscodeVideoOnline, which reports back to callbackSaveOrShare.
 * A live stream's "…SD_HD_BUNDLE" lets the user switch between the SD and HD paths (a fresh OTP
 * each time; the choice is kept in the site's HD camera list), and its "…TWA_BUNDLE" shows a
 * hold-to-talk button when the camera has audio output.
 */
public class VLCMediaPlayerActivity extends BaseActivity {

    private final String TAG = VLCMediaPlayerActivity.class.getSimpleName();

    /**
     * Download progress, driven by TranscodeVideoOnline.
     */
    public ProgressDialog pDialog;

    /**
     * -1 when the "id" extra is missing; used only to load and update the site's HD camera list.
     */
    private long mSiteId;
    /**
     * Current play address; SwitchQualityTask replaces it with the other quality's path plus a
     * fresh OTP.
     */
    private String mVideoPath;
    private String mClipUrl;
    private String mClipFileName;
    /**
     * Source of the SD and HD paths, the OTP URL and the camera MAC; null when the extra is absent
     * or does not parse.
     */
    private JSONObject mSdHd;
    /**
     * True while the HD path plays; the quality button's label always names the other quality.
     */
    private boolean mHd;
    /**
     * Set only when the TWA bundle reports support_audio_output; while it is empty the talk button
     * stays hidden.
     */
    private String mTwaUrl;
    /**
     * The talk session of the current press, or null when the button is not held.
     */
    private TalkThread mTalk;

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
            try {
                String sdHd = extras.getString("com.melvodex.ultrasyncplus.SD_HD_BUNDLE");
                // A bad JSON string in either bundle lands in the catch; mSdHd is assigned first,
                // so a bad TWA bundle still leaves it parsed.
                mSdHd = sdHd == null ? null : new JSONObject(sdHd);
                String twa = extras.getString("com.melvodex.ultrasyncplus.TWA_BUNDLE");
                JSONObject twaJson = twa == null ? null : new JSONObject(twa);
                if (twaJson != null && twaJson.optBoolean("support_audio_output")) {
                    // The null default leaves mTwaUrl null when the key is absent.
                    mTwaUrl = twaJson.optString("twa_url", null);
                }
            } catch (JSONException e) {
                Trace.e(TAG, "onCreate: bad live bundle", e);
            }
        }
        Trace.d(TAG, "onCreate: siteId: " + mSiteId + " | clip: " + mClipFileName);

        pDialog = new ProgressDialog(this);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setMax(100);
        // Progress runs from 0 to 100, and the dialog cannot be cancelled by the user, so it stays
        // until the download code or onDestroy closes it.
        pDialog.setCancelable(false);

        mBusyBar = (ProgressBar) findViewById(R.id.vlc_busy);
        mVideoView = (VideoView) findViewById(R.id.vlc_video_view);

        // Only a clip with an online address can be downloaded again for sharing.
        Button shareButton = (Button) findViewById(R.id.vlc_share_button);
        shareButton.setVisibility(TextUtils.isEmpty(mClipUrl) ? View.GONE : View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to "clip.mp4" when no file name came with the clip; the copy goes to
                // the app's external cache.
                String fileName = TextUtils.isEmpty(mClipFileName) ? "clip.mp4" : mClipFileName;
                File target = new File(getExternalCacheDir(), fileName);
                new TranscodeVideoOnline(VLCMediaPlayerActivity.this).execute(mClipUrl, target.getAbsolutePath());
            }
        });

        Button qualityButton = (Button) findViewById(R.id.vlc_quality_button);
        String sdPath = mSdHd == null ? "" : mSdHd.optString("com.melvodex.ultrasyncplus.VIDEO_FILE_PATH_SD");
        String hdPath = mSdHd == null ? "" : mSdHd.optString("com.melvodex.ultrasyncplus.VIDEO_FILE_PATH_HD");
        // The starting quality is decided by prefix. With hdPath "P/hd" and mVideoPath "P/hd" plus
        // an OTP, mHd is true and the button offers SD; any other path starts as SD.
        mHd = !TextUtils.isEmpty(hdPath) && mVideoPath != null && mVideoPath.startsWith(hdPath);
        // Hidden when there is no SD path or both qualities share one path, since switching would
        // replay the same stream.
        qualityButton.setVisibility(TextUtils.isEmpty(sdPath) || sdPath.equals(hdPath) ? View.GONE : View.VISIBLE);
        qualityButton.setText(mHd ? R.string.video_sd : R.string.video_hd);
        qualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // THREAD_POOL_EXECUTOR lets the OTP fetch run without waiting behind other
                // AsyncTasks on the default serial executor.
                new SwitchQualityTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        mSdHd.optString("com.melvodex.ultrasyncplus.RETRIEVE_OTP_URL"));
            }
        });

        Button talkButton = (Button) findViewById(R.id.vlc_talk_button);
        talkButton.setVisibility(TextUtils.isEmpty(mTwaUrl) ? View.GONE : View.VISIBLE);
        talkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ActivityCompat.checkSelfPermission(VLCMediaPlayerActivity.this, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Without permission a press only asks for it; talking starts on a later
                        // press once it is granted.
                        ActivityCompat.requestPermissions(VLCMediaPlayerActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                    } else {
                        // Each press starts a new thread; the previous one was told to stop when
                        // its press ended.
                        mTalk = new TalkThread();
                        mTalk.start();
                    }
                } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                        && mTalk != null) {
                    // Clearing the flag lets the thread's loop end and send the close frame;
                    // dropping the reference keeps onDestroy from touching an ended session.
                    mTalk.talking = false;
                    mTalk = null;
                }
                // Consuming every event keeps the UP or CANCEL of this press coming to this
                // listener.
                return true;
            }
        });

        // Without a path there is nothing to play, so the screen closes with the error toast.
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
        // The busy bar shown on entry stays until the player is prepared.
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
                // Any player error ends the screen; returning true marks the error as handled, so
                // the player's completion callback does not follow.
                showErrorAndFinish();
                return true;
            }
        });
        // A local clip is a plain file path; a live stream is an rtsp URL.
        mVideoView.setVideoURI(Uri.parse(mVideoPath));
        mVideoView.start();
    }

    /**
     * Fetches a fresh OTP and plays the other quality's path with it; the site's HD camera list
     * ("MAC|" entries) keeps the choice for the next live view.
     */
    private class SwitchQualityTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // On success the response body is the OTP itself.
            return APIManager.get(null, params[0]);
        }

        @Override
        protected void onPostExecute(String otp) {
            // Failure is an empty body or a JSON body from which getError reads an error; any
            // plain-text body is taken as the OTP.
            if (TextUtils.isEmpty(otp) || (otp.trim().startsWith("{") && APIManager.getError(otp, null) != null)) {
                Trace.e(TAG, "SwitchQualityTask: no OTP: " + otp);
                Toast.makeText(VLCMediaPlayerActivity.this, R.string.video_play_error, Toast.LENGTH_LONG).show();
                return;
            }
            mHd = !mHd;
            // The OTP is appended directly to the chosen quality's path.
            mVideoPath = mSdHd.optString(mHd ? "com.melvodex.ultrasyncplus.VIDEO_FILE_PATH_HD"
                    : "com.melvodex.ultrasyncplus.VIDEO_FILE_PATH_SD") + otp;
            ((Button) findViewById(R.id.vlc_quality_button)).setText(mHd ? R.string.video_sd : R.string.video_hd);
            // HD list entries are "MAC|", and removing before re-adding keeps at most one copy.
            // Example: list "AA|BB|" with MAC "BB" becomes "AA|", then "AA|BB|" again when
            // switching to HD; switching to SD leaves "AA|".
            String mac = mSdHd.optString("com.melvodex.ultrasyncplus.CAMERA_MAC") + "|";
            TableSite tableSite = Database.getDatabase(VLCMediaPlayerActivity.this).openTableSite();
            Site site = tableSite.getSiteInformation(mSiteId);
            if (site != null) {
                String macs = tableSite.getHdCameraMacs(mSiteId).replace(mac, "");
                site.setHdCameraMacs(mHd ? macs + mac : macs);
                tableSite.update(site);
            }
            // The old stream is stopped before startPlayback sets the new URI.
            mVideoView.stopPlayback();
            startPlayback();
        }
    }

    /**
     * While the talk button is held: the microphone (8 kHz mono), as G.711 mu-law, goes in binary
     * frames over a WebSocket to the camera proxy's two-way-audio URL.
     */
    private class TalkThread extends Thread {
        volatile boolean talking = true;

        @Override
        public void run() {
            AudioRecord recorder = null;
            Uri uri = Uri.parse(mTwaUrl);
            // A raw SSLSocket checks the certificate chain in the handshake but not the host name,
            // so the name is checked against the session right after with the default HTTPS
            // verifier. Port 443 is used when the URL names none.
            try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(uri.getHost(),
                    uri.getPort() > 0 ? uri.getPort() : 443)) {
                socket.startHandshake();
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.getHost(), socket.getSession())) {
                    throw new IOException("TWA certificate does not name " + uri.getHost());
                }
                // 16 random bytes, Base64-encoded, form the Sec-WebSocket-Key that the upgrade
                // request requires.
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                OutputStream out = socket.getOutputStream();
                out.write(("GET " + uri.getEncodedPath() + "?" + uri.getEncodedQuery() + " HTTP/1.1\r\nHost: " + uri.getHost()
                        + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Key: "
                        + Base64.encodeToString(key, Base64.NO_WRAP) + "\r\n\r\n").getBytes("UTF-8"));
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String status = in.readLine(), header;
                // Only an HTTP 101 status means the server switched to WebSocket; anything else
                // ends the session.
                if (status == null || !status.contains(" 101")) {
                    throw new IOException("TWA refused: " + status);
                }
                // Response headers are read up to the blank line that ends them and are only
                // logged.
                while ((header = in.readLine()) != null && !header.isEmpty()) {
                    Trace.d(TAG, "TWA: " + header);
                }
                // 8000 Hz, mono, 16-bit PCM; the buffer holds at least 3200 bytes (200 ms of
                // audio), or the platform minimum if that is larger.
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(8000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200));
                recorder.startRecording();
                // 160 samples is 20 ms at 8 kHz; each read becomes one frame of at most 160 mu-law
                // bytes.
                short[] pcm = new short[160];
                int read;
                // A negative read count, an AudioRecord error code, ends the loop as a release
                // would.
                while (talking && (read = recorder.read(pcm, 0, pcm.length)) >= 0) {
                    byte[] ulaw = new byte[read];
                    for (int i = 0; i < read; i++) {
                        ulaw[i] = toMulaw(pcm[i]);
                    }
                    sendFrame(out, 0x82, ulaw);
                }
                // Opcode 0x88 is a final close frame with no payload, sent once the loop ends.
                sendFrame(out, 0x88, new byte[0]);
            } catch (Exception e) {
                // Any failure in connecting, the handshake, the upgrade, recording or sending is
                // logged and ends the session without a message to the user.
                Trace.e(TAG, "TalkThread: " + e);
            } finally {
                // recorder is released on every path; the socket is closed by the
                // try-with-resources.
                if (recorder != null) {
                    recorder.release();
                }
            }
        }
    }

    /** A masked WebSocket frame (payload under 64 KB), written at once. */
    private static void sendFrame(OutputStream out, int opcode, byte[] data) throws IOException {
        // Frames sent by a client must be masked; a fresh random 4-byte mask is drawn for each
        // frame.
        byte[] mask = new byte[4];
        new SecureRandom().nextBytes(mask);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The first byte carries the FIN bit plus the opcode: 0x82 is a final binary frame and
        // 0x88 a final close frame.
        frame.write(opcode);
        // Lengths under 126 fit in the second byte beside the mask bit. Longer payloads use the
        // marker 126 and a two-byte big-endian length, so 160 bytes give 0xFE, 0x00, 0xA0.
        if (data.length < 126) {
            frame.write(0x80 | data.length);
        } else {
            frame.write(0x80 | 126);
            frame.write(data.length >> 8);
            frame.write(data.length);
        }
        frame.write(mask, 0, 4);
        for (int i = 0; i < data.length; i++) {
            // Each payload byte is XORed with mask byte i mod 4.
            frame.write(data[i] ^ mask[i % 4]);
        }
        out.write(frame.toByteArray());
        out.flush();
    }

    /** G.711 mu-law of a 16-bit sample. */
    private static byte toMulaw(short sample) {
        // Moves the sample's sign into bit 0x80 of the result: -1000 gives 0x80 and 1000 gives 0.
        int sign = (sample >> 8) & 0x80;
        // The magnitude is clipped to 32635 so that adding the 0x84 bias stays below 32768 and
        // fits bits 0 to 14; 1000 becomes 1132.
        int biased = Math.min(sign != 0 ? -sample : sample, 32635) + 0x84;
        int exponent = 7;
        // Finds the highest set bit from 14 down to 7: bit 14 gives exponent 7, and only lower
        // bits give 0. For 1132 the highest bit is 10, giving exponent 3.
        for (int mask = 0x4000; (biased & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        // The four mantissa bits sit just below the top bit, and every bit is inverted. For 1132,
        // 1132 >> 6 is 17, whose low four bits are 1, so the byte is ~0x31 = 0xCE; for -1000 it is
        // ~0xB1 = 0x4E.
        return (byte) ~(sign | (exponent << 4) | ((biased >> (exponent + 3)) & 0x0F));
    }

    /**
     * Used both when no path was given and on player errors.
     */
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
        // An empty or null path means the download failed.
        if (TextUtils.isEmpty(downloadedFilePath)) {
            Toast.makeText(this, R.string.video_share_failed, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The authority must match a provider declared for the app; getUriForFile throws
            // IllegalArgumentException for a file outside that provider's configured paths, and
            // the catch turns this into the failure toast.
            Uri uri = FileProvider.getUriForFile(this, "com.melvodex.ultrasyncplus.provider", new File(downloadedFilePath));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/mp4");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Read access to the content URI is granted to whichever app the user picks.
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
        // onResume also runs right after onCreate; later it restarts playback that onPause paused.
        if (!TextUtils.isEmpty(mVideoPath) && !mVideoView.isPlaying()) {
            mVideoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends a talk session still running when the screen closes.
        if (mTalk != null) {
            mTalk.talking = false;
        }
        mVideoView.stopPlayback();
        // Dismissing here keeps a showing progress dialog from outliving its window.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
