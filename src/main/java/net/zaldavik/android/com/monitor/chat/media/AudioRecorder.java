/*
 * Records microphone audio into a new file in the app cache directory, lets the user play it back
 * with a progress bar, and hands the file's URI back to the caller when the file exists. The
 * stop/record button decides what to do by comparing its label: to record, it opens a writable
 * descriptor on a new file and starts a MediaRecorder; to stop, it releases the recorder and swaps
 * the record panel for the result panel. Play starts a MediaPlayer on the same file plus a
 * background thread (run) that polls the position into the progress bar until the player field
 * becomes null. OK returns the URI string under the "output" extra; cancel and onDestroy release
 * both media objects.
 */
package net.zaldavik.android.com.monitor.chat.media;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import net.zaldavik.android.R;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

public class AudioRecorder extends Activity implements View.OnClickListener, Runnable {
    /**
     * Holds the write descriptor while recording, then is replaced by a read descriptor each time
     * playback starts.
     */
    public ParcelFileDescriptor outputDescriptor;
    /**
     * Set when recording starts; playback and the OK button both use its URI.
     */
    public DocumentFile outputFile;
    /**
     * Null whenever nothing is playing; completion, the stop branch, cancel and onDestroy set it
     * back to null, and run() stops polling once it is null.
     */
    public MediaPlayer player;
    public ProgressBar progressBar;
    /**
     * Created on the first record press and set to null again on stop, on a failed start, on
     * cancel and in onDestroy.
     */
    public MediaRecorder recorder;
    public static final int ZERO = 0;
    /**
     * recordPanel shows while recording; after stop it is hidden and resultPanel (play, OK,
     * cancel) is shown instead.
     */
    public LinearLayout recordPanel, resultPanel;
    public Button playButton;
    public TextView statusText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_recorder_layout);
        ((Button) findViewById(R.id.stopRecord)).setOnClickListener(this);
        playButton = findViewById(R.id.playRecord);
        playButton.setOnClickListener(this);
        Button saveButton = findViewById(R.id.okButton);
        saveButton.setOnClickListener(this);
        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        recordPanel = findViewById(R.id.recorderPanel);
        recordPanel.setVisibility(View.VISIBLE);
        resultPanel = findViewById(R.id.resultPanel);
        resultPanel.setVisibility(View.GONE);
        statusText = findViewById(R.id.status);
        statusText.setText(getString(R.string.start));
        progressBar = findViewById(R.id.progressBar1);
    }

    @Override
    protected void onDestroy() {
        // Releases native media resources when the activity is torn down without going through
        // cancel or OK.
        if (player != null) {
            player.release();
            player = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.stopRecord:
                Button b = (Button) v;
                // Any label other than the record string means a recording is running, so this
                // press stops it.
                if (!b.getText().equals(getString(R.string.record))) {
                    try {
                        if (recorder != null) {
                            recorder.release();
                            recorder = null;
                            // The descriptor is closed only after the recorder that writes to it
                            // has been released.
                            if (outputDescriptor != null) {
                                outputDescriptor.close();
                            }
                        }
                    } catch (Exception e) {
                        // Even when closing fails, the code below still moves the UI on to the
                        // result panel.
                        recorder = null;
                    }
                    b.setText(getString(R.string.record));
                    statusText.setText(getString(R.string.record_audio));
                    recordPanel.setVisibility(View.GONE);
                    resultPanel.setVisibility(View.VISIBLE);
                } else {
                    try {
                        // After a stop the field is null, so each new recording gets a fresh
                        // recorder.
                        if (recorder == null) {
                            recorder = new MediaRecorder();
                        }
                        Handler handler = Helper.mainHandler;
                        // The name is built from the current time, and createFile below reads the
                        // clock again, so the two names need not match.
                        outputFile = DocumentFile.fromFile(FamilyContant.appContext.getCacheDir()).findFile("Audio_" + System.currentTimeMillis() + ".mp3");
                        // Remove a leftover file of the same name before creating the new one
                        if (outputFile != null && outputFile.exists()) {
                            outputFile.delete();
                        }
                        outputFile = DocumentFile.fromFile(FamilyContant.appContext.getCacheDir()).createFile("audio/*", "Audio_" + System.currentTimeMillis() + ".mp3");
                        // "rwt" opens the file for reading and writing and truncates any existing
                        // content.
                        outputDescriptor = getContentResolver().openFileDescriptor(outputFile.getUri(), "rwt");
                        // MediaRecorder needs this order: audio source, output format, encoder and
                        // output file, then prepare and start; a different order throws
                        // IllegalStateException.
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        recorder.setOutputFile(outputDescriptor.getFileDescriptor());

                        recorder.prepare();
                        recorder.start();
                    } catch (Exception e) {
                        LogWriter.logException(e);
                        if (recorder != null) {
                            recorder.release();
                            recorder = null;
                        }
                        statusText.setText(getString(R.string.stopped));
                        return;
                    }
                    // The label changes only after start succeeds, so the next press takes the
                    // stop branch.
                    b.setText(getString(R.string.stop));
                    statusText.setText(getString(R.string.record_audio_stop));

                }
                break;

            case R.id.cancelButton:
                // Cancel finishes without calling setResult, so the caller receives
                // RESULT_CANCELED.
                if (player != null) {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();

                    player = null;
                }

                if (recorder != null) {
                    recorder.release();
                }

                recorder = null;
                finish();
                break;

            case R.id.playRecord:
                b = (Button) v;
                // The play label means nothing is playing; any other label means this press stops
                // playback.
                if (b.getText().equals(getString(R.string.play))) {
                    statusText.setText(getString(R.string.playing));
                    try {
                        if (player == null) {
                            player = new MediaPlayer();
                        } else {
                            player.release();
                            player.reset();
                        }
                        // Replaces the field with a read-only descriptor on the recorded file.
                        outputDescriptor = getContentResolver().openFileDescriptor(outputFile.getUri(), "r");
                        player.setDataSource(outputDescriptor.getFileDescriptor());
                        // prepare() is synchronous, so getDuration() is valid by the time the
                        // progress bar is set up below.
                        player.prepare();
                        player.start();
                        player.setOnCompletionListener(mp -> {
                            if (LogWriter.isLoggable(Log.INFO)) {
                                LogWriter.log(Log.DEBUG, "on complete media...");
                            }
                            if (player != null) {
                                // The UI updates and the release are posted to the main thread;
                                // nulling the field also ends the polling loop in run().
                                runOnUiThread(() -> {
                                    if (progressBar != null) {
                                        progressBar.setProgress(ZERO);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    if (player.isPlaying()) {
                                        player.stop();
                                    }

                                    player.release();
                                    player = null;
                                    playButton.setText(R.string.play);
                                    statusText.setText(R.string.stopped);
                                });
                            }
                        });
                    } catch (Exception e) {
                        // On failure the player is released and the label stays at play, so the
                        // user can try again.
                        LogWriter.logException(e);
                        if (player != null) {
                            player.release();
                            player = null;
                        }
                        statusText.setText(getString(R.string.stopped));
                        return;
                    }

                    // The maximum is the duration in milliseconds, so run() can pass positions
                    // straight in: at 2500 ms of a 5000 ms clip the bar is half full.
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(ZERO);
                    progressBar.setMax(player.getDuration());
                    // The thread executes run() below, which updates the progress bar every 100
                    // ms.
                    Thread t = new Thread(this);
                    t.start();

                    b.setText(getString(R.string.stop));
                } else {
                    // Nulling the player here also ends the polling loop in run().
                    statusText.setText(getString(R.string.stopped));
                    b.setText(getString(R.string.play));
                    progressBar.setVisibility(View.GONE);
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        player.release();

                        player = null;
                    }
                }
                break;

            case R.id.okButton:
                // Stops and releases a player that is still playing before the activity closes.
                if (player != null && player.isPlaying()) {
                    player.stop();
                    player.release();
                }

                // A result is set only when the recorded file exists; otherwise the caller gets
                // RESULT_CANCELED.
                if (outputFile.exists()) {
                    Intent output = new Intent();
                    output.putExtra("output", outputFile.getUri().toString());
                    // An activity embedded in a parent passes its result through the parent.
                    if (getParent() == null) {
                        setResult(RESULT_OK, output);
                    } else {
                        getParent().setResult(RESULT_OK, output);
                    }
                }

                this.finish();
                break;
        }
    }

    @Override
    public final void run() {
        // Polling starts at 0 and ends when position passes the duration or the player field
        // becomes null.
        int position = ZERO;
        int total;
        try {
            // If the duration cannot be read, for example because the player was already released,
            // the thread ends without touching the bar.
            total = this.player.getDuration();
        } catch (Exception e) {
            return;
        }

        while (this.player != null && position <= total) {
            try {
                Thread.sleep(100L);
                position = this.player.getCurrentPosition();
            } catch (Exception e) {
            }

            // ProgressBar accepts setProgress from a background thread and schedules its own
            // redraw.
            progressBar.setProgress(position);
        }

    }
}
