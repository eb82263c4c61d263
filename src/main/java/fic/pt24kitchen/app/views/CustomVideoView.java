package fic.pt24kitchen.app.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.MediaController;
import android.widget.VideoView;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;

/**
 * CustomVideoView extends VideoView used to play video back. This view has all
 * the methods closely synced with other action in the FreeWheel ads lifecycle. This will be used
 * to communicate play, pause, stop, complete actions of the video player
 */
public class CustomVideoView extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    // Tracker call into this class methods or events
    private PlayerStateInterface listener;
    /**
     * Both are null until setFWContext; fwConstants is set only with a non-null context, so each
     * use first checks fwContext.
     */
    private IAdContext fwContext = null;
    private IConstants fwConstants = null;

    private MediaPlayer.OnCompletionListener externalOnCompletionListener = null;

    private CompleteCallback completeCallback;

    // VideoView keeps its controller private, so the one set here is kept for the toggle below.
    private MediaController mediaController;

    public CustomVideoView(final Context context) {
        super(context);
        // Registered through super so the override below is bypassed; a later
        // setOnCompletionListener call replaces this registration with its wrapper, and
        // onCompletion here no longer runs.
        super.setOnCompletionListener(this);
        super.setOnErrorListener(this);
    }

    // Set player state event listener
    public void setPlayerStateListener(final PlayerStateInterface listener) {
        this.listener = listener;
    }

    public void setCompleteCallback(CompleteCallback completeCallback) {
        this.completeCallback = completeCallback;
    }

    // Enum class defining playback state
    private enum PlaybackState {
        STOPPED, PAUSED, PLAYING
    }

    private PlaybackState state = PlaybackState.STOPPED;

    /**
     * Starts when STOPPED or PAUSED and pauses when PLAYING.
     */
    public void togglePlayback() {
        switch (state) {
            case STOPPED:
            case PAUSED:
                start();
                break;
            case PLAYING:
                pause();
                break;
            default:
                break;
        }
    }

    @Override
    public void start() {
        // The player starts first, then the listener is told, then the ad context gets the PLAYING
        // state.
        super.start();

        if (listener != null) {
            listener.onStart();
        }

        state = PlaybackState.PLAYING;

        if (fwContext != null) {
            fwContext.setVideoState(fwConstants.VIDEO_STATE_PLAYING());
        }
    }

    @Override
    public void pause() {
        super.pause();

        if (listener != null) {
            listener.onPause();
        }

        // state is updated after the listener has already been notified.
        state = PlaybackState.PAUSED;

        if (fwContext != null) {
            fwContext.setVideoState(fwConstants.VIDEO_STATE_PAUSED());
        }
    }

    @Override
    public void resume() {
        super.resume();

        if (listener != null) {
            listener.onResume();
        }

        if (fwContext != null) {
            fwContext.setVideoState(fwConstants.VIDEO_STATE_PLAYING());
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        onStop();
    }


    /**
     * Only updates the state field; no listener or ad context is notified.
     */
    private void onStop() {
        if (state != PlaybackState.STOPPED) {
            state = PlaybackState.STOPPED;
        }
    }

    //This is triggered when a video played completely
    @Override
    public void onCompletion(MediaPlayer mp) {
        onStop();
        // completeCallback is not checked for null, so it must be set before a video can finish.
        completeCallback.onComplete();
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        onStop();

        if (this.listener != null) {
            this.listener.onError();
        }

        // Returning true marks the error as handled, so VideoView shows no error dialog and does
        // not call the completion listener.
        return true;
    }

    /**
     * Wraps the given listener so the ad context also receives COMPLETED; a null listener just
     * skips forwarding.
     */
    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener l) {
        this.externalOnCompletionListener = l;
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                if (externalOnCompletionListener != null) {
                    externalOnCompletionListener.onCompletion(mp);
                }
                if (fwContext != null) {
                    fwContext.setVideoState(fwConstants.VIDEO_STATE_COMPLETED());
                }
            }
        });
    }


    public void setFWContext(IAdContext adContext) {
        this.fwContext = adContext;
        if (fwContext != null) {
            fwConstants = fwContext.getConstants();
        }
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
        mediaController = controller;
    }

    public void toggleMediaControlsVisibility() {
        if (mediaController == null) {
            return;
        }
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }


    // Interface to notify that a video finished playing
    public interface CompleteCallback {
        /**
         * Called when a video finishes playing, after the state is set to STOPPED.
         */
        void onComplete();
    }

    // Complete list of ALL methods for other class to register as the video player is in operation
    public interface PlayerStateInterface {
        /**
         * Called after the matching VideoView call has already run.
         */
        void onStart();

        void onPause();

        void onResume();

        void onError();
    }


}
