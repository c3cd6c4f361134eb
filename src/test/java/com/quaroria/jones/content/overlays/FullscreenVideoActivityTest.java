/*
 * Opens the fullscreen video activity for an overlay that setUp hands to the shared playback
 * manager, then drives it by hand under Robolectric. The shadow media player gets ready after its
 * registered delay, and the test advances the paused main looper so that playback time passes. The
 * controls pause and resume the video. When the activity is destroyed, the position and playing
 * flag are written back into the overlay's model, and the test reads them there.
 */
package com.quaroria.jones.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.articlemodel.VideoOverlay;
import com.quaroria.jones.collectionview.model.VideoOverlayViewModel;
import com.quaroria.jones.content.MediaPlaybackManager;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.vo.ArticleDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * A video overlay opened full screen, as VideoOverlayView hands it over through the playback
 * manager: the player starts by itself once ready, its controls pause it, and leaving hands the
 * position back to the overlay's model.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoActivityTest {

    /**
     * The path is never read from disk; it is only the data source under which setUp registers the
     * shadow player's media info.
     */
    private static final Uri VIDEO = Uri.parse("file:///data/local/video.mp4");

    private MediaPlaybackManager _mediaManager;
    private VideoOverlayViewModel _model;

    @Before
    public void setUp() {
        // The media info gives a 60 s duration and a 100 ms preparation delay, so the idleFor(100)
        // after the surface appears is just enough for the player to be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MainApplication.getAppContext(), VIDEO),
                new ShadowMediaPlayer.MediaInfo(60000, 100));
        ArticleDescriptor descriptor = new ArticleDescriptor();
        descriptor.selfHref = "article/video";
        descriptor.name = "video";
        VideoOverlay overlay = new VideoOverlay("video");
        overlay.uri = VIDEO;
        overlay.playInContext = false;
        overlay.bounds = new Rect(0, 0, 320, 180);
        _model = new VideoOverlayViewModel(overlay, new Article(descriptor), null);
        _mediaManager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
        // The activity finds its overlay through this manager, so this must be set before the
        // activity is built in the test.
        _mediaManager.setFullscreenVideoOverlay(_model);
    }

    @After
    public void tearDown() {
        // Undoes setUp's hand-over, so the overlay set here does not stay on the manager.
        _mediaManager.setFullscreenVideoOverlay(null);
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs the tasks due by then; the shadow
        // player's position advances with that same clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsOnceReadyAndHandsThePositionBackWhenLeft() {
        ActivityController<FullscreenVideoActivity> controller = Robolectric.buildActivity(FullscreenVideoActivity.class).setup();
        FullscreenVideoActivity activity = controller.get();
        CustomVideoView videoView = (CustomVideoView) activity.findViewById(R.id.videoView);
        CustomVideoControls controls = (CustomVideoControls) activity.findViewById(R.id.videoControls);

        // The surface appears: the view makes its player, which gets ready after its delay.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(videoView)).getFakeSurfaceHolder();
        // Robolectric never creates the fake surface on its own, so its callbacks are called here
        // by hand; this is what makes the view create its player.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idleFor(100);
        assertEquals(CustomVideoView.State.PLAYING, videoView.getState());

        // After 3000 ms of playing, the position is 3000 when the pause click comes.
        idleFor(3000);
        controls.findViewById(R.id.video_controls_toggle_play).performClick();
        assertEquals(CustomVideoView.State.PAUSED, videoView.getState());
        assertFalse(videoView.isPlaying());

        controls.findViewById(R.id.video_controls_toggle_play).performClick();
        assertTrue(videoView.isPlaying());
        // Resuming at 3000 and playing 1000 ms more gives the 4000 that the model must hold once
        // the activity is gone.
        idleFor(1000);
        activity.finish();
        // Only running the lifecycle through to destroy takes the leaving path that writes back to
        // the model; finish() alone is not enough.
        controller.pause().stop().destroy();

        assertEquals(4000, _model.getSeekTime());
        // The video was playing when the activity was left, so the model carries the playing state
        // back as well as the position.
        assertTrue(_model.isPlaying());
    }
}
