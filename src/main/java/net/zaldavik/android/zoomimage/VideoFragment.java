/*
 * Plays one video from a content Uri, with a MediaPlayer that renders onto a TextureView's
 * surface. Setup runs through onSurfaceTextureAvailable, which the surface callback reaches and
 * which onResume and setUserVisibleHint also call directly; it sizes the texture to the video's
 * shape and prepares the player. onPrepared then either starts playback or waits for a tap, and
 * wires up the seek bar and a once-a-second progress loop. All these paths share the mediaPlayer
 * field: onCompletion releases it, sets it to null and runs setup again so the video can be
 * replayed.
 */
package net.zaldavik.android.zoomimage;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.io.IOException;

import net.zaldavik.android.R;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

/**
 * Shows one video on a TextureView. A player is built when the texture's surface is ready and
 * rebuilt after each completion. It starts at once or on tap, depending on ViewImages.autoPlay.
 */
public class VideoFragment extends Fragment implements TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    public String videoPath;
    /**
     * Index of the page the viewer was opened on; onResume only prepares playback when it equals
     * position.
     */
    public int currentIndex;
    /**
     * Null until the first surface setup with a tempFile, and set back to null after each
     * completion so the next setup builds a fresh player.
     */
    public MediaPlayer mediaPlayer;
    public TextureView textureView;
    public ImageView playIcon;
    public int position;
    public SeekBar seekBar;
    public TextView currentTimeView, durationView;
    public RelativeLayout controlLayout;
    public DocumentFile tempFile;

    public VideoFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videoPath = getArguments().getString("videoPath");
            currentIndex = getArguments().getInt("currentVideoIndex");
            position = getArguments().getInt("position");
            if (LogWriter.isLoggable(Log.INFO)) {
                Shortcuts.log(new StringBuilder("VideoFragment: mVideoPath: ").append(videoPath).append(", ").append(currentIndex).append(", "), position, Log.INFO);
            }
            Uri contentUri = Uri.parse(videoPath);
            // requireContext works here because onCreate runs after attach; this line only runs
            // when arguments exist, so tempFile stays null otherwise.
            tempFile = DocumentFile.fromSingleUri(requireContext(), contentUri);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.single_video_view, container, false);
        textureView = view.findViewById(R.id.videoTexture);
        playIcon = view.findViewById(R.id.playIcon);
        seekBar = view.findViewById(R.id.videoSeekBar);
        currentTimeView = view.findViewById(R.id.current_time_view);
        durationView = view.findViewById(R.id.duration_view);
        controlLayout = view.findViewById(R.id.control_layout);

        textureView.setTag(videoPath);
        // From here the TextureView calls onSurfaceTextureAvailable once its surface exists, which
        // is the first place a player can be built.
        textureView.setSurfaceTextureListener(this);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.INFO, "setUserVisibleHint: mVideoPath: " + videoPath + ", isVisibleToUser: " + isVisibleToUser);
        }
        // Becoming visible shows the texture again and reruns setup directly, so returning to a
        // page restores its player.
        if (isVisibleToUser) {
            if (textureView != null) {
                textureView.setVisibility(View.VISIBLE);
            }
            if (tempFile != null) {
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.INFO, "tempFile: " + tempFile.getUri().getPath());
                }
                if (textureView != null) {
                    onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
                }
            }
        } else {
            // Hiding stops the player, which puts it in the Stopped state that prepare() accepts
            // later; a null player or a stop in an invalid state ends in the empty catch.
            try {
                if (textureView != null) {
                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.INFO, "hide video");
                    }
                    textureView.setVisibility(View.GONE);
                    mediaPlayer.stop();
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LogWriter.isLoggable(Log.DEBUG)) {
            Shortcuts.log(new StringBuilder("onResume: mVideoPath: "), videoPath, Log.INFO);
        }
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.INFO, "onResume: tempFile : " + tempFile);
        }
        // Only the page matching the opening index sets itself up on resume; other pages rely on
        // setUserVisibleHint.
        if (currentIndex == position && textureView != null) {
            try {
                onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            textureView = null;
        }
    }

    /**
     * Builds the player if none exists, sizes the texture to the video's displayed shape, attaches
     * the surface and prepares synchronously. If any of the four caught exception types is thrown,
     * setup is silently dropped; this includes NumberFormatException from missing metadata, since
     * it extends IllegalArgumentException.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            // A new Surface wraps the texture on each call; a null texture, as before the view has
            // a surface, is rejected with IllegalArgumentException and caught below.
            Surface s = new Surface(surfaceTexture);
            // An existing player is reused, so a data source is set only on the first call or on
            // the first call after a completion.
            if (mediaPlayer == null && tempFile != null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(FamilyContant.appContext, tempFile.getUri());
            }
            // Metadata is read separately just to get size and rotation; a failed setDataSource is
            // ignored here and shows up as missing values when they are parsed.
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {
                metaRetriever.setDataSource(FamilyContant.appContext, tempFile.getUri());
            } catch (Exception ex) {
            }
            String height1 = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width1 = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int parentHeight = textureView.getHeight();
            int parentWidth = textureView.getWidth();
            int videoHeight = Integer.parseInt(height1);
            int videoWidth = Integer.parseInt(width1);
            String rotation = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // Quarter-turn rotations swap the stored dimensions: a 1920x1080 clip tagged 90 is
            // treated as 1080 wide and 1920 tall.
            if ("90".equals(rotation) || "270".equals(rotation)) {
                videoHeight = Integer.parseInt(width1);
                videoWidth = Integer.parseInt(height1);
            }
            // A video wider than tall fills the width and derives the height: 1920/1080 gives
            // about 1.78, so a 1080-wide view becomes about 607 tall. Otherwise, including square,
            // it fills the height and derives the width: 0.5625 times 1920 gives 1080.
            float aspectRatio = (float) videoWidth / videoHeight;
            // Fit the texture to the video's aspect ratio
            if (aspectRatio > 1) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (parentWidth / aspectRatio));
                layoutParams.gravity = Gravity.CENTER;
                textureView.setLayoutParams(layoutParams);
            } else {
                FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams((int) (parentHeight * aspectRatio), ViewGroup.LayoutParams.MATCH_PARENT);
                textureView.setLayoutParams(layoutParams1);
            }
            // prepare() is synchronous and only valid from the Initialized or Stopped state; on an
            // already prepared player it throws IllegalStateException, which the catch below
            // absorbs before the listeners are set.
            mediaPlayer.setSurface(s);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            metaRetriever.release();
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        }
    }

    /**
     * In both branches the seek bar's max is the duration in milliseconds, so progress values are
     * positions in milliseconds that seekToProgress can pass straight to seekTo.
     */
    @Override
    public void onPrepared(final MediaPlayer player) {
        // ViewImages.autoPlay is a static flag. It picks between starting right away and
        // showing the play icon until tapped.
        if (ViewImages.autoPlay) {
            mediaPlayer.start();
            Glide.with(playIcon).load(R.drawable.baseline_pause_24).into(playIcon);
            playIcon.setVisibility(View.GONE);
            setDurationText(mediaPlayer.getDuration());
            seekBar.setMax(mediaPlayer.getDuration());
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    setCurrentTimeText(VideoFragment.this, progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekToProgress(VideoFragment.this, seekBar);
                }

            });
            if (mediaPlayer != null) {
                startProgressUpdates();
            }
        } else {
            //  default is pause
            Glide.with(playIcon).load(R.drawable.baseline_play_arrow_24).into(playIcon);
            playIcon.setVisibility(View.VISIBLE);
            // Tapping the icon toggles play and pause; each start reads the duration again and
            // registers the seek listener again before restarting the progress loop.
            playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            Glide.with(playIcon).load(R.drawable.baseline_play_arrow_24).into(playIcon);
                            playIcon.setVisibility(View.VISIBLE);
                        } else {
                            mediaPlayer.start();
                            Glide.with(playIcon).load(R.drawable.baseline_pause_24).into(playIcon);
                            playIcon.setVisibility(View.GONE);
                            setDurationText(mediaPlayer.getDuration());
                            seekBar.setMax(mediaPlayer.getDuration());
                            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    setCurrentTimeText(VideoFragment.this, progress);
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    seekToProgress(VideoFragment.this, seekBar);
                                }

                            });
                            if (mediaPlayer != null) {
                                startProgressUpdates();
                            }
                        }
                    }
                }
            });
            // Touching the controls during playback brings the icon back so it can be tapped to
            // pause; returning false leaves the touch for other handlers.
            controlLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        playIcon.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Pushes the current position into the seek bar and the time text, then posts itself again
     * after 1000 ms while the player is playing, so the loop ends by itself on pause, stop or
     * completion. new Handler() binds to the calling thread's looper, which here is the UI thread.
     * An exception, such as one from a released player, also ends the loop.
     */
    public final void startProgressUpdates() {
        if (mediaPlayer != null) {
            try {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                updateCurrentTime();
                // Refresh once a second while playing
                if (mediaPlayer.isPlaying()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startProgressUpdates();
                        }
                    }, 1000);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Formats a position in milliseconds as minutes:seconds, dropping partial seconds: 125500
     * gives 125 s, that is 2 min and 5 s, shown as 02:05. Minutes do not roll into hours, so
     * 3725000 shows 62:05; zero or negative shows 00:00.
     */
    public static void setCurrentTimeText(VideoFragment videoFragment, int progress) {
        if (progress > 0) {
            int sec = progress / 1000;
            int mins = (int) sec / 60;
            int remainingSec = sec % 60;

            // Format the time in minutes:seconds format
            String m = String.format("%02d", mins);
            String s = String.format("%02d", remainingSec);
            videoFragment.currentTimeView.setText(m + ":" + s);
        } else videoFragment.currentTimeView.setText("00:00");
    }

    /**
     * Uses the same minutes:seconds format for the total duration label; MediaPlayer reports -1
     * for an unknown duration, which falls into the 00:00 branch.
     */
    public final void setDurationText(int duration) {
        if (duration > 0) {
            int sec = duration / 1000;
            int mins = (int) sec / 60;
            int remainingSec = sec % 60;

            // Format the time in minutes:seconds format
            String m = String.format("%02d", mins);
            String s = String.format("%02d", remainingSec);
            durationView.setText(m + ":" + s);
        } else durationView.setText("00:00");
    }

    public final void updateCurrentTime() {
        if (mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            int sec = currentPosition / 1000;
            int mins = (int) sec / 60;
            int remainingSec = sec % 60;

            // Format the time in minutes:seconds format
            String m = String.format("%02d", mins);
            String s = String.format("%02d", remainingSec);
            currentTimeView.setText(m + ":" + s);
        } else currentTimeView.setText("00:00");
    }

    /**
     * Seeking only happens while playing; a drag released while paused changes only the bar and
     * its text, not the playback position.
     */
    public static void seekToProgress(VideoFragment videoFragment, SeekBar sb) {
        if (videoFragment.mediaPlayer != null && videoFragment.mediaPlayer.isPlaying()) {
            System.out.println("vHolder.mediaPlayer :: sb.getProgress() : " + sb.getProgress());
            videoFragment.mediaPlayer.seekTo(sb.getProgress());
            videoFragment.updateCurrentTime();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {

    }

    /**
     * Returning false tells the TextureView not to release the SurfaceTexture itself, which leaves
     * that to the app.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onCompletion(final MediaPlayer player) {
        try {
            if (player != null) {
                seekBar.setProgress(player.getDuration());
                // runOnUiThread runs the action at once when already on the UI thread. So when the
                // callback arrives there, the old player is released and the field set to null
                // before the setup call below, which then builds a fresh player that onPrepared
                // starts or arms again. A detached fragment gives a null activity and ends in the
                // catch.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (LogWriter.isLoggable(Log.INFO)) {
                            LogWriter.log(Log.DEBUG, "currentDuration stop");
                        }
                        seekBar.setProgress(0);
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        player.release();
                        mediaPlayer = null;
                        Glide.with(playIcon).load(R.drawable.baseline_play_arrow_24).into(playIcon);
                        playIcon.setVisibility(View.VISIBLE);
                    }
                });
            }
            if (durationView != null) {
                currentTimeView.setText("00:00");
            }
            onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        } catch (Exception ex) {
        }
    }
}
