/*
 * Records one audio clip at a time with MediaRecorder into a new cache file, and plays the latest
 * clip back with MediaPlayer. A single button starts and stops recording, switching on
 * isRecording. recorder, player, audioFile and isRecording are shared by the click handlers.
 * updateButtons reads them after each change, so play and done stay disabled while recording or
 * when no clip exists. Starting a recording first stops playback and deletes the previous clip, so
 * only one file is kept at a time. onDestroy stops any recording and releases the player.
 */
package com.ralbelor.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ralbelor.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Records one audio clip for an audio question. It can be played back before it is kept; "done"
 * returns its absolute path as "audio_path".
 */
public class AudioRecordingActivity extends BaseActivity implements View.OnClickListener {

    private Button btnRecord;
    private Button btnPlay;
    private Button btnDone;
    private TextView tvStatus;
    private Chronometer chronometer;

    /**
     * recorder is set only between a successful start and the next stop. player is kept after
     * playback ends and is released at the next play, record or destroy.
     */
    private MediaRecorder recorder;
    private MediaPlayer player;
    /**
     * The latest usable recording, or null when there is none or the last attempt failed. This is
     * the file that done returns and cancel deletes.
     */
    private File audioFile;
    private boolean isRecording;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_recording);

        btnRecord = findViewById(R.id.audio_record);
        btnPlay = findViewById(R.id.audio_play);
        btnDone = findViewById(R.id.audio_done);
        tvStatus = findViewById(R.id.audio_status);
        chronometer = findViewById(R.id.audio_chronometer);
        btnRecord.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnDone.setOnClickListener(this);
        findViewById(R.id.audio_cancel).setOnClickListener(this);
        // Nothing has been recorded yet, so the button reads "record" and play and done start
        // disabled.
        updateButtons();

        // Recording is impossible without the microphone, so a denial closes the screen.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Granting needs no action, because recording starts only when the button is tapped.
            TedPermission.with(this)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .setDeniedMessage(R.string.record_audio_permission_denied_message)
                    .setPermissions(Manifest.permission.RECORD_AUDIO)
                    .check();
        }
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_empty;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.audio_record:
                // One button toggles between starting and stopping, depending on isRecording.
                if (isRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
                break;
            case R.id.audio_play:
                play();
                break;
            case R.id.audio_done:
                // Done is enabled only when audioFile is set and nothing is recording, so the path
                // always exists here.
                Intent intent = new Intent();
                intent.putExtra("audio_path", audioFile.getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.audio_cancel:
                // Cancelling deletes the clip, so no recording is left behind in the cache.
                if (audioFile != null) {
                    audioFile.delete();
                }
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * Each recording goes to a new file in the cache, named by its start time.
     */
    private void startRecording() {
        // Playback is stopped before its file may be deleted below.
        stopPlaying();
        if (audioFile != null) {
            audioFile.delete();
        }
        // The external cache is used when it is available, otherwise the internal cache. The
        // millisecond time in the name keeps each file new.
        audioFile = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(),
                "audio_" + System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs these calls in this order: source, format, encoder, output file,
            // prepare, then start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // On failure the recorder is released and the file is dropped, which leaves play and
            // done disabled.
            recorder.release();
            recorder = null;
            audioFile = null;
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            updateButtons();
            return;
        }
        // The recording state is set only once start has succeeded.
        isRecording = true;
        // Setting the base to the current elapsed time makes the chronometer count from 00:00.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        tvStatus.setText(R.string.audio_recording);
        updateButtons();
    }

    private void stopRecording() {
        if (recorder != null) {
            try {
                // stop is what finalises the file. The recorder is released whether stop succeeds
                // or fails.
                recorder.stop();
            } catch (RuntimeException e) {
                // Stopping right after starting leaves no usable audio.
                audioFile.delete();
                audioFile = null;
            }
            recorder.release();
            recorder = null;
        }
        isRecording = false;
        chronometer.stop();
        // The status shows "recorded" only when a usable file remains after stopping.
        tvStatus.setText(audioFile != null ? R.string.audio_recorded : R.string.audio_tap_to_record);
        updateButtons();
    }

    private void play() {
        stopPlaying();
        if (audioFile == null) {
            return;
        }
        // A local file is prepared synchronously before playback starts. If that fails, the player
        // is released and the recording is kept.
        player = new MediaPlayer();
        try {
            player.setDataSource(audioFile.getAbsolutePath());
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlaying();
        }
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void updateButtons() {
        // Both buttons follow the same rule: a clip must exist and no recording may be running.
        btnRecord.setText(isRecording ? R.string.audio_stop : R.string.audio_record);
        btnPlay.setEnabled(!isRecording && audioFile != null);
        btnDone.setEnabled(!isRecording && audioFile != null);
    }

    @Override
    protected void onDestroy() {
        // Stopping here finalises a recording still in progress and frees the recorder before the
        // screen goes away.
        if (isRecording) {
            stopRecording();
        }
        stopPlaying();
        super.onDestroy();
    }
}
