package net.zaldavik.android.com.monitor.chat.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import net.zaldavik.android.BaseAppCompatActivity;
import net.zaldavik.android.R;
import net.zaldavik.android.monitor.util.LogWriter;

/**
 * Plays the video of a chat message. The extra "path" is the message's file Uri string
 * (SMSData.sender). The MediaController gives play, pause and seeking.
 */
public class VideoPlayActivity extends BaseAppCompatActivity {

    public VideoView videoView;
    /**
     * Playback position in ms, kept over pause and recreation.
     */
    public int position;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        String path = getIntent().getStringExtra("path");
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "VideoPlayActivity path : " + path);
        }
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
        }

        videoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.seekTo(position);
                videoView.start();
            }
        });
        // Returning true keeps the VideoView's own error dialog away; the toast says it instead.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                LogWriter.log(Log.ERROR, "VideoPlayActivity error : " + what + ", " + extra);
                Toast.makeText(getApplicationContext(), R.string.video_play_error, Toast.LENGTH_LONG).show();
                finish();
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(path));
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (videoView != null) {
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }

    @Override
    public final void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
