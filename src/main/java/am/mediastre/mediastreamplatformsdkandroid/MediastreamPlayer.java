/*
 * Wraps an ExoPlayer and feeds its events to the registered callbacks. Each load either plays the
 * config's src at once, or reads the media's JSON on a new background thread and posts back to the
 * main looper, where it stores the title, poster and neighbour ids and starts the source. One
 * Player.Listener, added in the constructor, turns ExoPlayer's state, playing, error and metadata
 * changes into calls on every callback, in the order they were added. The stored config, the JSON
 * fields and the callback list are shared by load, the listener and playNext/playPrev.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The player: plays a config's src, or the source of its format in the media's JSON
 * ({base}/{type}/{id}.json on the media platform), and tells its callbacks what happens.
 * Build it on the main thread; the callbacks hear every event there.
 */
public class MediastreamPlayer {
    // Points the media platform elsewhere, e.g. a local folder as a file: URL
    public static final String HOST_PROPERTY = "mediastream.host";

    /**
     * Kept only so that getPlayerContext can hand it back.
     */
    private final Context context;
    private final ExoPlayer player;
    /**
     * The loader thread posts its results here, so ExoPlayer and the callbacks are only used from
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * An ArrayList keeps duplicates, so a callback added twice hears each event twice, in the
     * order it was added.
     */
    private final ArrayList<MediastreamPlayerCallback> callbacks = new ArrayList<>();
    /**
     * Replaced by every load. It is read by start for autoplay and by the metadata listener, and
     * loadNeighbour changes its id in place.
     */
    private MediastreamPlayerConfig config;

    // From the current media's JSON
    private String mediaTitle;
    /**
     * Each of these is null when the JSON lacks its key or holds JSON null there, and all four are
     * cleared when a config with a src is loaded.
     */
    private String poster;
    private String nextId;
    private String prevId;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config, FrameLayout container, PlayerView playerView) {
        this.context = context;
        // ExoPlayer.Builder binds the player to the calling thread's looper, falling back to the
        // main looper. That is why load posts its results to mainHandler before touching the
        // player.
        player = new ExoPlayer.Builder(context).build();
        // A null view is allowed, and the player then plays without one, as MediastreamPlayerTest
        // does.
        if (playerView != null) {
            playerView.setPlayer(player);
        }
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // STATE_IDLE matches none of the branches, so it gives no callback.
                for (MediastreamPlayerCallback callback : callbacks) {
                    if (state == Player.STATE_BUFFERING) callback.onBuffering();
                    else if (state == Player.STATE_READY) callback.onReady();
                    else if (state == Player.STATE_ENDED) callback.onEnd();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                for (MediastreamPlayerCallback callback : callbacks) {
                    // Every flip of isPlaying gives exactly one of onPlay or onPause to each
                    // callback.
                    if (isPlaying) callback.onPlay();
                    else callback.onPause();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                notifyError(error.getMessage());
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata metadata) {
                // Reads the field rather than the constructor argument, so it follows whatever
                // config the latest load stored.
                MediastreamPlayerConfig current = MediastreamPlayer.this.config;
                // All three must hold: a live type, an audio player, and the flag on. Any other
                // mix ignores the stream's tags.
                if (current.type != MediastreamPlayerConfig.VideoTypes.LIVE || current.playerType != MediastreamPlayerConfig.PlayerType.AUDIO
                        || !current.tryToGetMetadataFromLiveWhenAudio) {
                    return;
                }
                // putOpt leaves out a key whose value is null, so a stream without an artist gives
                // no "artist" key at all. "poster" holds the Uri object, not a string.
                JSONObject data = new JSONObject();
                try {
                    data.putOpt("song", metadata.title);
                    data.putOpt("artist", metadata.artist);
                    data.putOpt("poster", metadata.artworkUri);
                } catch (JSONException e) {
                    // The error is only logged, and the callbacks still get the fields put before
                    // it.
                    e.printStackTrace();
                }
                for (MediastreamPlayerCallback callback : callbacks) {
                    callback.onLiveAudioCurrentSongChanged(data);
                }
            }
        });
        reloadPlayer(config);
    }

    /**
     * Plays config.src, or else reads the JSON of config.id off the main thread and plays its
     * source for config.videoFormat.
     */
    public void reloadPlayer(MediastreamPlayerConfig config) {
        load(config, false);
    }

    /**
     * neighbour is true only when called from loadNeighbour. It decides whether the callbacks get
     * an onConfigChange once the JSON is applied.
     */
    private void load(MediastreamPlayerConfig config, boolean neighbour) {
        this.config = config;
        // A src takes precedence over an id. Clearing the JSON fields makes getMediaTitle return
        // null and playNext/playPrev do nothing.
        if (config.src != null) {
            mediaTitle = poster = nextId = prevId = null;
            start(config.src);
            return;
        }
        // The host property, when set, replaces the environment's base. For example, with the
        // tests' host "file:/tmp/mediastream-host", the default type and id "one", it reads
        // file:/tmp/mediastream-host/video/one.json. An access token adds "?access_token=…".
        String url = System.getProperty(HOST_PROPERTY, config.environment.toString()) + "/" + config.type + "/" + config.id + ".json"
                + (config.accessToken != null ? "?access_token=" + config.accessToken : "");
        // Each load starts its own thread, so opening and reading the URL never blocks the main
        // thread.
        new Thread(() -> {
            try {
                JSONObject media;
                try (InputStream in = new URL(url).openStream()) {
                    media = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                // This runs before posting, so a missing "src" object or a missing key for the
                // format throws here. The error goes to the catch as "No value for …" and nothing
                // is started.
                String src = media.getJSONObject("src").getString(config.videoFormat.toString());
                mainHandler.post(() -> {
                    // optString gives "" when the JSON has no title, so a JSON load never leaves
                    // mediaTitle null.
                    mediaTitle = media.optString("title");
                    // isNull is true both for an absent key and for JSON null, and both end as
                    // null here.
                    poster = media.isNull("poster") ? null : media.optString("poster");
                    nextId = media.isNull("next") ? null : media.optString("next");
                    prevId = media.isNull("prev") ? null : media.optString("prev");
                    start(src);
                    if (neighbour) {
                        // Only the title, artwork and the enabled state of prev and next come from
                        // the JSON. description stays null and color stays 0.
                        MediastreamMiniPlayerConfig mini = new MediastreamMiniPlayerConfig();
                        mini.songName = mediaTitle;
                        mini.imageUrl = poster;
                        mini.setStateNext = nextId != null;
                        mini.setStatePrev = prevId != null;
                        for (MediastreamPlayerCallback callback : callbacks) {
                            callback.onConfigChange(mini);
                        }
                    }
                });
            } catch (Exception e) {
                // e.toString() carries the exception class and message, such as a file-not-found
                // for an absent id. The error is posted, so onError also arrives on the main
                // thread.
                mainHandler.post(() -> notifyError("Can't load " + url + ": " + e));
            }
        }).start();
    }

    private void start(String src) {
        player.setMediaItem(MediaItem.fromUri(src));
        // Uses the config stored by load, so autoplay follows the newest config.
        player.setPlayWhenReady(config.autoplay);
        player.prepare();
    }

    private void notifyError(String message) {
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onError(message);
        }
    }

    public Context getPlayerContext() {
        return context;
    }

    /**
     * There is no removal; a callback stays registered for the life of the player.
     */
    public void addPlayerCallback(MediastreamPlayerCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Null until a JSON load has been applied on the main thread, and null again after a src load.
     */
    public String getMediaTitle() {
        return mediaTitle;
    }

    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    /**
     * After release the ExoPlayer can't be prepared or played again.
     */
    public void release() {
        player.release();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Only notifies the callbacks. Loading the neighbour is playNext's job, for whoever handles
     * onNext.
     */
    public void next() {
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onNext();
        }
    }

    public void previous() {
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onPrevious();
        }
    }

    // Loads the media that the current JSON names as next; nothing when it names none
    public void playNext() {
        loadNeighbour(nextId);
    }

    public void playPrev() {
        loadNeighbour(prevId);
    }

    /**
     * Changes the id on the same config object that was passed in, so the caller sees the new id.
     * It then loads with neighbour set so the callbacks get the new mini-player data.
     */
    private void loadNeighbour(String id) {
        if (id != null) {
            config.id = id;
            load(config, true);
        }
    }
}
