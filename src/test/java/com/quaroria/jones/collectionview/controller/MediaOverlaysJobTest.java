/*
 * Job test that opens the fixed-layout article from its card and works its video and audio
 * overlays. It waits until both overlays are visible and registers durations for their media with
 * Robolectric's media player. It then taps the video into full screen and builds
 * FullscreenVideoActivity by hand. Last, it taps the audio overlay and checks that the media
 * playback manager and the background audio service take it up.
 */
package com.quaroria.jones.collectionview.controller;

import static com.quaroria.jones.JobTestSupport.find;
import static com.quaroria.jones.collectionview.ArticleScreenDriver.awaitShown;
import static com.quaroria.jones.collectionview.ArticleScreenDriver.openFromCard;
import static com.quaroria.jones.collectionview.ArticleScreenDriver.tap;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.advance;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.launcher;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.View;

import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.view.ArticleView;
import com.quaroria.jones.content.MediaPlaybackManager;
import com.quaroria.jones.content.overlays.AudioOverlayView;
import com.quaroria.jones.content.overlays.BackgroundAudioService;
import com.quaroria.jones.content.overlays.CustomVideoView;
import com.quaroria.jones.content.overlays.FullscreenVideoActivity;
import com.quaroria.jones.content.overlays.VideoOverlayView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * J11 and J12 from the start: on the fixed-layout article opened from its card, the video overlay
 * goes full screen and the audio overlay plays as background audio.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaOverlaysJobTest {

    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();

    @Test
    public void videoOverlayGoesFullScreenAndAudioOverlayPlaysInTheBackground() throws Exception {
        CollectionActivity activity = start(launcher()).get();
        openFromCard(activity, "A fixed-layout article", "fixed1");
        ArticleView fixed = awaitShown(activity, "A fixed-layout article");
        // Both overlays must be visible before they are found, because the taps land on their
        // on-screen positions.
        await(() -> shown(fixed, VideoOverlayView.class) && shown(fixed, AudioOverlayView.class));
        VideoOverlayView video = find(fixed, VideoOverlayView.class);
        AudioOverlayView audio = find(fixed, AudioOverlayView.class);
        // Robolectric's player knows the placeholder media files by their overlays' URIs only.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video.getData().uri), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The durations differ, 30000 ms and 60000 ms, so the later checks can tell the two
        // players apart.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, audio.getData().uri), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // J11: a tap plays the video, the next shows its controls, whose fullscreen button starts
        // FullscreenVideoActivity, which opens the overlay's video.
        tap(activity, video);
        // The first tap starts playback; advancing 100 ms lets it begin before the second tap,
        // which shows the controls.
        advance(100);
        tap(activity, video);
        View fullscreenButton = video.findViewById(R.id.video_controls_fullscreen);
        // isShown requires the button and all its ancestors to be visible.
        assertTrue(fullscreenButton.isShown());
        fullscreenButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records a started activity without launching it, so the test builds the
        // activity from the recorded intent.
        FullscreenVideoActivity fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup().get();
        CustomVideoView player = (CustomVideoView) fullscreen.findViewById(R.id.videoView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(player)).getFakeSurfaceHolder();
        // No surface is ever created here, so each callback is told that one exists, which lets
        // the video view open its player.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // This runs what the player posts on the main looper, so the duration of 30000 ms is
        // known.
        advance(100);
        assertEquals(30000, player.getDuration());

        // J12: a tap on the audio overlay makes its sound the background audio, which starts the service.
        shadowOf(activity.getApplication()).clearStartedServices();
        tap(activity, audio);
        MediaPlaybackManager mediaManager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
        // The manager holds the overlay itself as its background playable.
        assertSame(audio, mediaManager.getBackgroundAudioPlayable());
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(BackgroundAudioService.class.getName(), service.getComponent().getClassName());
        assertEquals("UPDATE_BACKGROUND_AUDIO_NOTIFICATION", service.getAction());
        // 60000 ms is the duration registered for the audio overlay's URI.
        assertEquals(60000, audio.getDuration());
    }

    private static boolean shown(View page, Class<? extends View> type) {
        // find returns a view of the type, or null before the overlay exists, which counts as not
        // shown.
        View view = find(page, type);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
