package am.mediastre.mediastreamplatformsdkandroid;

import org.json.JSONObject;

/**
 * Hears the player's events; add one with MediastreamPlayer.addPlayerCallback. Events come on the
 * main thread.
 */
public interface MediastreamPlayerCallback {
    /**
     * Follows ExoPlayer's isPlaying, which is false while buffering, so a stall can give onPause
     * with playback still wanted.
     */
    void onPlay();

    void onPause();

    void onReady();

    void onBuffering();

    void onEnd();

    /**
     * Either "Can't load {url}: {exception}" from a failed JSON load, or the player error's
     * message.
     */
    void onError(String errorMessage);

    /**
     * Fires when MediastreamPlayer.next() is called, whether or not anything gets loaded.
     */
    void onNext();

    void onPrevious();

    void onFullscreen();

    void offFullscreen();

    void onNewSourceAdded();

    void onLocalSourceAdded();

    void onAdPlay();

    void onAdPause();

    void onAdLoaded();

    void onAdResume();

    void onAdEnded();

    void onAdBuffering();

    void onAdError();

    // The mini player's data of the media that playNext / playPrev loaded
    void onConfigChange(MediastreamMiniPlayerConfig miniPlayerConfig);

    //region Cast Callbacks

    void onCastAvailable(Boolean isAvailable);

    void onCastSessionStarting();

    void onCastSessionStarted();

    void onCastSessionStartFailed();

    void onCastSessionEnding();

    void onCastSessionEnded();

    void onCastSessionResuming();

    void onCastSessionResumed();

    void onCastSessionResumeFailed();

    void onCastSessionSuspended();

    //endregion

    void onPlaybackErrors(JSONObject errors);

    void onEmbedErrors(JSONObject errors);

    // Live audio: "song", "artist" and "poster" of the stream's current song, for the fields it gives
    void onLiveAudioCurrentSongChanged(JSONObject data);
}
