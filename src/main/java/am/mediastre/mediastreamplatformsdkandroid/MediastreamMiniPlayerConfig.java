package am.mediastre.mediastreamplatformsdkandroid;

/**
 * What the service's media notification shows.
 */
public class MediastreamMiniPlayerConfig {

    // Title of the notification
    public String songName;

    // Text of the notification
    public String description;

    // Url of the artwork
    public String imageUrl;

    // Drawable of the notification's small icon
    public int imageIconUrl = R.drawable.ic_play_notification;

    public int color;

    // Enable the previous / next controls
    public boolean setStatePrev = false;

    /**
     * When false, the notification shows this control grayed out with no intent, as the service
     * test checks for previous.
     */
    public boolean setStateNext = false;
}
