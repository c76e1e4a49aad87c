/*
 * Tests the player alone, without the service or a view. Each test lays out one JSON file and
 * builds a player for a given id and format, then records every callback event. It runs the main
 * looper until the player plays or the last event is an error.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static am.mediastre.mediastreamplatformsdkandroid.PlayerServiceExample.layOut;
import static am.mediastre.mediastreamplatformsdkandroid.PlayerServiceExample.media;
import static am.mediastre.mediastreamplatformsdkandroid.PlayerServiceExample.recorder;
import static am.mediastre.mediastreamplatformsdkandroid.PlayerServiceExample.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    private MediastreamPlayer play(String id, MediastreamPlayerConfig.AudioVideoFormat format) throws Exception {
        // The JSON has sources only for the "mp3" and "hls" keys, so a format whose key is absent
        // fails during the lookup.
        layOut("video/clip.json", "{'title': 'Clip', 'src': {'mp3': '" + media("clip.mp3") + "', 'hls': 'file:/missing.m3u8'}}");
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = id;
        config.videoFormat = format;
        // Both container and view are null, which the player accepts.
        MediastreamPlayer player = new MediastreamPlayer(RuntimeEnvironment.getApplication(), config, null, null);
        // The load's result is posted to the main looper, which only runs inside runUntil. So this
        // callback is registered before the first event, and the test can check the whole sequence
        // from onBuffering on.
        player.addPlayerCallback(recorder(events));
        // Stops at the first of two outcomes: playback started, or the newest event is an onError.
        runUntil(() -> player.isPlaying() || !events.isEmpty() && events.get(events.size() - 1).startsWith("onError"));
        return player;
    }

    @Test
    public void idPlaysTheSourceOfItsFormatInTheJson() throws Exception {
        MediastreamPlayer player = play("clip", MediastreamPlayerConfig.AudioVideoFormat.MP3);
        assertTrue(player.isPlaying());
        assertEquals("Clip", player.getMediaTitle());
        assertEquals(List.of("onBuffering", "onReady", "onPlay"), events);
    }

    @Test
    public void missingIdOrFormatGivesOnError() throws Exception {
        play("missing", MediastreamPlayerConfig.AudioVideoFormat.MP3);
        // The recorder writes an event as the method name followed by its arguments in brackets,
        // hence the "onError[Can't load" prefix.
        assertTrue(events.toString(), events.get(0).startsWith("onError[Can't load"));
        // Both plays record into the same list, so it is emptied to make the second error the
        // first entry.
        events.clear();
        play("clip", MediastreamPlayerConfig.AudioVideoFormat.DASH);
        // DASH looks up the "mpd" key, which this JSON lacks, so org.json's "No value for mpd"
        // reaches onError.
        assertTrue(events.toString(), events.get(0).contains("No value for mpd"));
    }
}
