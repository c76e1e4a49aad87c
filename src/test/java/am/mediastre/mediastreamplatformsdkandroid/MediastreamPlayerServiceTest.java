/*
 * Robolectric tests that drive the player service the way an app does. They set it up through
 * PlayerServiceExample.start and send it action intents. Then they check the shared player's
 * state, the events the recording callback heard, and the foreground notification's title, text,
 * action icons and artwork. runUntil advances the main looper until the awaited notification or
 * player state appears.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static am.mediastre.mediastreamplatformsdkandroid.PlayerServiceExample.events;
import static am.mediastre.mediastreamplatformsdkandroid.PlayerServiceExample.icon;
import static am.mediastre.mediastreamplatformsdkandroid.PlayerServiceExample.layOut;
import static am.mediastre.mediastreamplatformsdkandroid.PlayerServiceExample.media;
import static am.mediastre.mediastreamplatformsdkandroid.PlayerServiceExample.notification;
import static am.mediastre.mediastreamplatformsdkandroid.PlayerServiceExample.runUntil;
import static am.mediastre.mediastreamplatformsdkandroid.PlayerServiceExample.send;
import static am.mediastre.mediastreamplatformsdkandroid.PlayerServiceExample.sendAndWait;
import static am.mediastre.mediastreamplatformsdkandroid.PlayerServiceExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerServiceTest {
    /**
     * JUnit makes a new instance for each test, so every test starts from a default mini-player
     * config. A test may change it after start to see the service pick up the change.
     */
    private final MediastreamMiniPlayerConfig mini = new MediastreamMiniPlayerConfig();

    /**
     * A src config plays the bundled clip directly, without any JSON being read.
     */
    private static MediastreamPlayerConfig clip() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.src = media("clip.mp3");
        return config;
    }

    /**
     * An id config makes the player read {type}/{id}.json from the host that layOut sets, with the
     * default type and MP3 as the format key.
     */
    private static MediastreamPlayerConfig id(String id) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = id;
        config.videoFormat = MediastreamPlayerConfig.AudioVideoFormat.MP3;
        return config;
    }

    private static boolean playing() {
        return MediastreamPlayerService.getMsPlayer().isPlaying();
    }

    /**
     * Gives null when there is no foreground notification. A present notification without the
     * extra yields the text "null", because String.valueOf receives a null CharSequence.
     */
    private static String extra(ServiceController<MediastreamPlayerService> service, String key) {
        Notification notification = notification(service);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(key));
    }

    private static String title(ServiceController<MediastreamPlayerService> service) {
        return extra(service, Notification.EXTRA_TITLE);
    }

    private static String text(ServiceController<MediastreamPlayerService> service) {
        return extra(service, Notification.EXTRA_TEXT);
    }

    // The colour in the middle of the notification's artwork
    private static int artwork(ServiceController<MediastreamPlayerService> service) {
        // Loads the large icon as a BitmapDrawable and samples its centre pixel, so the check
        // depends on the picture and not on its size.
        Bitmap image = ((BitmapDrawable) notification(service).getLargeIcon().loadDrawable(RuntimeEnvironment.getApplication())).getBitmap();
        return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }

    @Test
    public void startBuildsThePlayerThatTheAppHears() throws Exception {
        MediastreamPlayerConfig config = clip();
        start(config, mini);
        runUntil(MediastreamPlayerServiceTest::playing);
        assertTrue(playing());
        assertEquals("account-1", config.accountID);
        assertTrue(events.toString(), events.containsAll(List.of("onReady", "onPlay")));
    }

    @Test
    public void bindingGivesTheService() throws Exception {
        ServiceController<MediastreamPlayerService> service = start(clip(), mini);
        // The binder handed out by onBind must return the very service instance that built it.
        MediastreamPlayerService.MediastreamPlayerBinder binder = (MediastreamPlayerService.MediastreamPlayerBinder) service.get().onBind(new Intent());
        assertSame(service.get(), binder.getService());
    }

    @Test
    public void foregroundNotificationShowsTheMiniPlayer() throws Exception {
        mini.songName = "Song";
        mini.description = "Artist";
        mini.setStateNext = true;
        // A file: URL to a drawable in the module's sources. The path is resolved against the
        // working directory, so the test must run from the module root.
        mini.imageUrl = "file://" + new File("src/main/res/drawable/ic_play_notification.png").getAbsolutePath();
        ServiceController<MediastreamPlayerService> service = start(clip(), mini);
        runUntil(() -> notification(service) != null);
        Notification notification = notification(service);
        assertTrue(shadowOf(service.get()).isLastForegroundNotificationAttached());
        assertEquals("Song", title(service));
        assertEquals("Artist", text(service));
        // setStatePrev is left false, so the previous action shows the gray icon and has no intent
        // to fire.
        assertEquals("ic_previous_notification_gray", icon(notification.actions[0]));
        assertNull(notification.actions[0].actionIntent);
        assertEquals("ic_next_notification", icon(notification.actions[2]));
        // The expected centre colour of the drawable loaded from imageUrl.
        assertEquals(Color.rgb(255, 152, 0), artwork(service));

        // The same mini object is changed after start. The notification rebuilt for "play" reads
        // the new URL, cannot load it, and the test expects a different fallback colour.
        mini.imageUrl = "file:///missing.png";
        sendAndWait(service, "play");
        assertEquals(Color.rgb(33, 150, 243), artwork(service));
    }

    @Test
    public void pauseAndPlayFlipTheMiddleAction() throws Exception {
        ServiceController<MediastreamPlayerService> service = start(clip(), mini);
        runUntil(MediastreamPlayerServiceTest::playing);
        sendAndWait(service, "pause");
        assertFalse(playing());
        assertEquals("ic_play_notification", icon(notification(service).actions[1]));
        sendAndWait(service, "play");
        assertTrue(playing());
        assertEquals("ic_pause_notification", icon(notification(service).actions[1]));
    }

    @Test
    public void nextAndPreviousLoadTheNeighbours() throws Exception {
        // org.json accepts single-quoted strings, which keeps the inline JSON readable. "one"
        // names "two" as next, and "two" names "one" as prev.
        layOut("video/one.json", "{'title': 'One', 'next': 'two', 'src': {'mp3': '" + media("clip.mp3") + "'}}");
        layOut("video/two.json", "{'title': 'Two', 'prev': 'one', 'src': {'mp3': '" + media("clip.mp3") + "'}}");
        MediastreamPlayerConfig config = id("one");
        // With this flag the test expects the service's next and previous actions to load the
        // neighbours named in the JSON, not only to report onNext/onPrevious.
        config.nextPrevAutomatically = true;
        ServiceController<MediastreamPlayerService> service = start(config, mini);
        runUntil(MediastreamPlayerServiceTest::playing);

        send(service, "next");
        runUntil(() -> "Two".equals(title(service)));
        assertTrue(events.contains("onNext"));
        assertEquals("Two", MediastreamPlayerService.getMsPlayer().getMediaTitle());
        // After moving to "two", which has a prev but no next, previous becomes enabled and next
        // turns gray.
        assertEquals("ic_previous_notification", icon(notification(service).actions[0]));
        assertEquals("ic_next_notification_gray", icon(notification(service).actions[2]));

        send(service, "previous");
        runUntil(() -> "One".equals(title(service)));
        assertTrue(events.contains("onPrevious"));
        assertEquals("One", title(service));
    }

    @Test
    public void liveAudioShowsTheCurrentSongOrTheMediaTitle() throws Exception {
        // The device's part: an audio/mpeg decoder, so that the stream's track and its ID3 tags are read
        MediaFormat mp3 = new MediaFormat();
        // Registers a decoder that copies input to output unchanged, so the player can select the
        // audio track.
        mp3.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // ExoPlayer caches decoder lookups, so the cache is cleared for the codec added above to
        // be found.
        MediaCodecUtil.clearDecoderInfoCache();
        layOut("live-stream/radio.json", "{'title': 'Radio', 'src': {'mp3': '" + media("song.mp3") + "'}}");
        layOut("live-stream/talk.json", "{'title': 'Talk', 'src': {'mp3': '" + media("clip.mp3") + "'}}");
        MediastreamPlayerConfig config = id("radio");
        config.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        config.playerType = MediastreamPlayerConfig.PlayerType.AUDIO;
        ServiceController<MediastreamPlayerService> service = start(config, mini);

        // The expected title and artist come from the tags inside song.mp3, not from the JSON's
        // "Radio" title.
        runUntil(() -> "Test Song".equals(title(service)));
        assertEquals("Test Song", title(service));
        assertEquals("Test Artist", text(service));

        // Reusing the live config with a new id. The test expects the notification to fall back to
        // the media title "Talk" and an empty text for this stream.
        config.id = "talk";
        MediastreamPlayerService.updatePlayerData(config, mini);
        runUntil(() -> "Talk".equals(title(service)));
        assertEquals("Talk", title(service));
        assertEquals("", text(service));
    }

    @Test
    public void updatePlayerDataReloadsTheRunningPlayer() throws Exception {
        layOut("video/two.json", "{'title': 'Two', 'src': {'mp3': '" + media("clip.mp3") + "'}}");
        start(clip(), mini);
        runUntil(MediastreamPlayerServiceTest::playing);
        // Reloads the player that start already built and swaps the src config for an id config.
        // The test expects it to reach the new JSON's title and keep playing.
        MediastreamPlayerService.updatePlayerData(id("two"), mini);
        runUntil(() -> "Two".equals(MediastreamPlayerService.getMsPlayer().getMediaTitle()) && playing());
        assertEquals("Two", MediastreamPlayerService.getMsPlayer().getMediaTitle());
        assertTrue(playing());
    }

    @Test
    public void stopForegroundStopsTheServiceAndReleasesTheWakeLock() throws Exception {
        ServiceController<MediastreamPlayerService> service = start(clip(), mini);
        runUntil(() -> notification(service) != null);
        // The service holds a wake lock while it runs in the foreground, and stopforeground
        // followed by destroy must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        send(service, "stopforeground");
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
