/*
 * Wraps a CustomVideoView and plays ad slots around the content video. On construction it either
 * submits an ad request or, when a purchase has been made, plays the content straight away. After
 * a successful request, the view fetches the preroll and postroll slots and registers its event
 * listeners. It then pauses content and plays the prerolls one by one: each slot-ended event takes
 * the next slot from its list, and content resumes from its saved position once the list is empty.
 * In resumeContent, the videoCompleted and allAdsComplete flags together decide between restarting
 * playback and reporting completion to the listener.
 */
package fic.pt24kitchen.app.views;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.classes.AppLogic;
import fic.pt24kitchen.app.interfaces.VideoPlayerInterface;
import fic.pt24kitchen.app.utils.AppConstants;
import fic.pt24kitchen.app.utils.AppManager;

import java.util.List;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

/**
 * Reusable video player view, that wraps the underlying View video player
 */
public class VideoPlayer extends RelativeLayout {
    /**
     * Content offset captured by pauseContent and sought back by resumeContent, so an ad break
     * does not restart the video from the start.
     */
    private int savedContentPosition = 0;
    /**
     * Kept apart from savedContentPosition; only savePosition and restorePosition read or write
     * it.
     */
    private int savedPosition = 0;
    /**
     * Public and set from outside; resumeContent reports completion only when this and
     * allAdsComplete are both true.
     */
    public boolean videoCompleted = false;
    private double SAFETY_MARGIN = .5;
    public boolean allAdsComplete = false;
    public boolean isAdPlaying = false;

    public ISlot currentSlot;
    private List<ISlot> fwPrerollSlots;
    private List<ISlot> fwPostrollSlots;
    private FrameLayout adcontainer;
    public CustomVideoView player;
    private MediaController mediaController;
    private String savedContentUrl;
    private boolean contentPlaying;
    private IAdContext fwContext = null;
    private IConstants fwConstants = null;
    private RelativeLayout timerParent;
    private TextView timerTextView;
    private int numberOfPrerolls = 0;
    private int remainingTime = 0;
    private Handler handler = new Handler();
    /**
     * Computes the remaining ad time as total duration minus playhead, cast to int, so 30.0 minus
     * 12.4 shows 17. The text changes only while the value is at least 1. The runnable re-posts
     * itself every 1000 ms while a slot is current, and the slot-ended listener removes it.
     */
    private Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (currentSlot != null) {
                remainingTime = (int) (currentSlot.getTotalDuration() - currentSlot.getPlayheadTime());
                if (remainingTime >= 1) {
                    timerTextView.setText(String.format(getContext().getResources().getQuantityString(R.plurals.ad_remaining_time, remainingTime), remainingTime));
                }
                handler.postDelayed(positionUpdate, 1000);
            }
        }
    };

    private VideoPlayerInterface listener;
    public void setListener(final VideoPlayerInterface listener) {
        this.listener = listener;
    }

    public VideoPlayer(final Context context, final IAdContext fwContext, final FrameLayout adContainer, final String videoUrl) {
        this(context, null, 0, fwContext, adContainer, videoUrl);
    }

    public VideoPlayer(final Context context, final AttributeSet attrs, final IAdContext fwContext, final FrameLayout adContainer, final String videoUrl) {
        this(context, attrs, 0, fwContext, adContainer, videoUrl);
    }

    public VideoPlayer(final Context context, final AttributeSet attrs, final int defStyle, final IAdContext fwContext, final FrameLayout adcontainer, final String videoUrl) {
        super(context, attrs, defStyle);
        init(fwContext, adcontainer, videoUrl);
    }

    /**
     * The media controller is anchored to this view and the player is added before any ad work.
     * This is needed because both branches below may start or pause the player at once.
     */
    private void init(final IAdContext fwContext, final FrameLayout adcontainer, final String videoUrl) {
        mediaController = new MediaController(getContext());
        mediaController.setAnchorView(this);

        videoCompleted = false;
        allAdsComplete = false;

        savedContentUrl = videoUrl;
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        player = new CustomVideoView(getContext());
        player.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // The toggle applies only while the content flag is false. Returning false lets
                // the touch keep propagating to the player.
                if (!contentPlaying) {
                    player.togglePlayback();
                }

                return false;
            }
        });

        addView(player, videoLayoutParams);

        this.adcontainer = adcontainer;

        AppManager.getAdManager().setServer("ads.example");
        AppManager.getAdManager().setNetwork(AppConstants.AD_NETWORK_ID);

        this.fwContext = fwContext;
        this.fwConstants = fwContext.getConstants();
        this.timerParent = (RelativeLayout) adcontainer.findViewById(R.id.timeOverlay);
        this.timerTextView = (TextView) adcontainer.findViewById(R.id.timerTextView);

        // Users who made a purchase skip the ad request entirely and are marked as having no ads
        // left.
        if (!AppLogic.isPurchaseMade(getContext().getApplicationContext())) {
            submitAdRequest();
        } else {
            allAdsComplete = true;
            playContent(savedContentUrl);
        }
    }

    private void submitAdRequest() {
        // The ad container and the completion listener are set up before submitRequest, so the
        // request-complete event has a handler when it fires.
        fwContext.registerVideoDisplayBase(adcontainer);
        fwContext.addEventListener(fwConstants.EVENT_REQUEST_COMPLETE(), new IEventListener() {
            @Override
            public void run(IEvent e) {
                String eType = e.getType();
                String eSuccess = e.getData().get(fwConstants.INFO_KEY_SUCCESS()).toString();

                if (fwConstants != null) {
                    // Only a successful request-complete event loads slots. Any other result
                    // resumes content and marks ads as finished.
                    if (fwConstants.EVENT_REQUEST_COMPLETE().equals(eType) && Boolean.valueOf(eSuccess)) {
                        handleAdManagerRequestComplete();
                    } else {
                        resumeContent();
                        allAdsComplete = true;
                    }
                }
            }
        });
        allAdsComplete = false;
        fwContext.submitRequest(3.0);
    }

    private void handleAdManagerRequestComplete() {
        fwPrerollSlots = fwContext.getSlotsByTimePositionClass(fwConstants.TIME_POSITION_CLASS_PREROLL());
        fwPostrollSlots = fwContext.getSlotsByTimePositionClass(fwConstants.TIME_POSITION_CLASS_POSTROLL());

        // A request with neither prerolls nor postrolls goes straight back to content without
        // registering the slot listeners.
        if ((fwPrerollSlots == null || fwPrerollSlots.size() == 0) && (fwPostrollSlots == null || fwPostrollSlots.size() == 0)) {
            allAdsComplete = true;
            resumeContent();
            return;
        }

        // Counted before playPreroll starts removing slots from the list; getContentNumber reads
        // this count.
        numberOfPrerolls = fwPrerollSlots != null ? fwPrerollSlots.size() : 0;

        fwContext.addEventListener(fwConstants.EVENT_SLOT_ENDED(), new IEventListener() {
            @Override
            public void run(IEvent e) {
                // Finds the finished slot by its custom id, stops the countdown, and advances
                // within the same time position class. An unknown slot id falls back to content.
                String completedSlotID = (String) e.getData().get(fwConstants.INFO_KEY_CUSTOM_ID());
                ISlot completedSlot = fwContext.getSlotByCustomId(completedSlotID);

                handler.removeCallbacks(positionUpdate);

                isAdPlaying = false;

                if (completedSlot != null) {
                    if(completedSlot.getTimePositionClass() == fwConstants.TIME_POSITION_CLASS_PREROLL()) {
                        playPreroll();
                    }

                    if(completedSlot.getTimePositionClass() == fwConstants.TIME_POSITION_CLASS_POSTROLL()) {
                        playPostroll();
                    }
                } else {
                    resumeContent();
                }
            }
        });

        fwContext.addEventListener(fwConstants.EVENT_SLOT_STARTED(), new IEventListener() {
            @Override
            public void run(IEvent event) {
                // Seeds remainingTime from the slot's total and starts the once-a-second countdown
                // immediately.
                remainingTime = (int)currentSlot.getTotalDuration();
                positionUpdate.run();
            }
        });

        fwContext.addEventListener(fwConstants.EVENT_AD_IMPRESSION(), new IEventListener() {
            @Override
            public void run(IEvent event) {
                Log.e("ad", "starting");
                // Raises the countdown overlay above the ad rendering inside the ad container.
                timerParent.bringToFront();
                timerTextView.bringToFront();
            }
        });

        fwContext.addEventListener(fwConstants.EVENT_REQUEST_CONTENT_VIDEO_RESUME(), new IEventListener() {
            @Override
            public void run(IEvent event) {
                resumeContent();
            }
        });

        // pauseContent shows the ad container and stores the content position before the first
        // preroll starts.
        pauseContent();
        playPreroll();
    }

    /**
     * Each call removes the head of the list, so repeated calls from the slot-ended listener walk
     * the prerolls in order. With an empty list, allAdsComplete is set only if no postrolls wait.
     * A null list resumes content without touching that flag.
     */
    public void playPreroll() {
        if (fwPrerollSlots != null) {
            if (fwPrerollSlots.size() > 0) {
                isAdPlaying = true;
                currentSlot = fwPrerollSlots.remove(0);
                currentSlot.play();
            } else {
                remainingTime = 0;
                if (fwPostrollSlots == null || fwPostrollSlots.size() == 0) {
                    allAdsComplete = true;
                }
                isAdPlaying = false;
                resumeContent();
            }
        } else {
            remainingTime = 0;
            isAdPlaying = false;
            resumeContent();
        }
    }

    /**
     * Pauses content before each postroll. When no postroll is left, allAdsComplete is set, so
     * resumeContent reports completion if videoCompleted is also true.
     */
    public void playPostroll() {
        if (fwPostrollSlots != null) {
            if (fwPostrollSlots.size() > 0) {
                isAdPlaying = true;
                currentSlot = fwPostrollSlots.remove(0);
                pauseContent();
                currentSlot.play();
            } else {
                isAdPlaying = false;
                allAdsComplete = true;
                resumeContent();
            }
        } else {
            isAdPlaying = false;
            allAdsComplete = true;
            resumeContent();
        }
    }

    public ViewGroup getUiContainer() {
        return adcontainer;
    }

    public void setCompletionCallback(CustomVideoView.CompleteCallback callback) {
        player.setCompleteCallback(callback);
    }

    public void setPlayerStateListener(CustomVideoView.PlayerStateInterface listener) {
        player.setPlayerStateListener(listener);
    }

    public void play() {
        player.start();
    }

    public void playContent(final String contentUrl) {
        contentPlaying = true;
        savedContentUrl = contentUrl;
        player.setVideoPath(contentUrl);
        player.setMediaController(mediaController);
        play();
    }

    /**
     * The current position is read before stopPlayback, and the media controller is detached so it
     * is not shown over ads.
     */
    public void pauseContent() {
        player.setVisibility(View.GONE);
        adcontainer.setVisibility(View.VISIBLE);

        savedContentPosition = player.getCurrentPosition();
        player.stopPlayback();
        player.setMediaController(null);
    }

    /**
     * Does nothing without a content URL. Otherwise it either notifies the listener that
     * everything finished, or reloads the saved URL and seeks to savedContentPosition before
     * starting.
     */
    public void resumeContent() {
        if (!TextUtils.isEmpty(savedContentUrl)) {
            if (videoCompleted && allAdsComplete) {
                listener.videoCompleted();
            } else {
                player.setVisibility(View.VISIBLE);
                adcontainer.setVisibility(View.GONE);

                contentPlaying = true;
                player.setVideoPath(savedContentUrl);
                player.seekTo(savedContentPosition);
                player.setMediaController(mediaController);
                play();
            }
        }
    }

    public boolean isContentPlaying() {
        return contentPlaying;
    }

    public void savePosition() {
        savedPosition = player.getCurrentPosition();
    }

    public void restorePosition() {
        player.seekTo(savedPosition);
    }

    public String getContentNumber() {
        // For example, two prerolls give "3". A view that never loaded a preroll list gives "1".
        int contentNumber = fwPrerollSlots != null ? numberOfPrerolls+1 : 1;
        return String.valueOf(contentNumber);
    }

    /**
     * Both references are set to null after release, so a second call does nothing.
     */
    public void destroy() {
        if (fwContext != null) {
            fwContext.dispose();
            fwContext = null;
        }

        if (currentSlot != null) {
            currentSlot.stop();
            currentSlot = null;
        }
    }
}
