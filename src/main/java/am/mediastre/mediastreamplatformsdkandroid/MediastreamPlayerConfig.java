package am.mediastre.mediastreamplatformsdkandroid;

import java.util.ArrayList;

public class MediastreamPlayerConfig{

    public static class DrmData{
        public String drmUrl;
        public String[] drmHeaders;

        public DrmData(String drmUrl,String[] drmHeaders) {
            this.drmUrl = drmUrl;
            this.drmHeaders = drmHeaders;
        }
    }

    // Session token or Environment token  of you asset
    public String accessToken;

    // original url of you asset
    public String src;

    public String referer;

    // Type of content (LIVE, VOD or EPISODE)
    public VideoTypes type = VideoTypes.VOD;

    public String customerID;

    // id of Asset
    public String id;

    // Config of environment Dev or Production
    public Environment environment = Environment.PRODUCTION;

    // Type of player (audio or video)
    public PlayerType playerType = PlayerType.DEFAULT;

    // Format of audio or video supported
    public AudioVideoFormat videoFormat = AudioVideoFormat.DEFAULT;

    // Max bitrate feature to define what is the Max level to reproduct
    public String maxProfile;

    public boolean dvr = false;

    public int windowDvr = 0;

    public String analyticsCustom;

    // Flag to show or not the controls of the player
    public boolean showControls = true;

    // Drm data
    public DrmData drmData;

    // Flag to active or deactivate the subtitles
    public boolean subtitles = false;

    // url of ad used for preroll
    public String adURL;

    public Boolean mute = false;

    // defult volume of the player
    public Float volume;

    // Variable to reload the video just in case the source change
    public boolean needReload = false;

    // Autplay feature
    public Boolean autoplay = true;

    // Date when the dvr start
    public String dvrStart;

    // Date when the dvr end
    public String dvrEnd;

    //Enable or disable debugging service
    public boolean debug = false;

    // Show dismiss button of the player
    public boolean showDismissButton = false;

    public boolean initPlayerOnFullScreenMode = false;

    // Use to validate if cast is available
    public boolean castAvailable = false;

    // Name of your application for framework cast
    public String appName;

    // Version of your application for framework cast
    public String appVersion;

    // Id of registered distributor
    public String distributorId;

    public boolean loadNextAutomatically = false;

    // Enable switch between tracks
    public boolean trackEnable = true;

    // Start at
    public int startAt = 0;

    // Enable playNex or playPrev functions
    public boolean nextPrevAutomatically = false;

    // Indicates if adaptative mode should be disabled
    public boolean denyAdaptativeMode = false;

    public String protocol = "https";

    /**
     * Starts out empty; addAdCustomAttribute appends to it in call order, and duplicate keys are
     * kept.
     */
    public ArrayList<AdCustomAtributte> adCustomAtributtes = new ArrayList<>();

    public String accountID;

    /**
     * Fixed at 20 slots that start out null; callers fill them by index, and an unset slot stays
     * null.
     */
    public String[] youboraExtraParams = new String[20];

    public boolean isDebug = false;

    public boolean automaticallyReconect = true;

    public Boolean tryToGetMetadataFromLiveWhenAudio = true;

    public Boolean fillAutomaticallyAudioNotification = true;

    //Enum

    public enum Environment {
        DEV {
            @Override
            public String toString() {
                return "https://develop.mdstrm.com";
            }
        },
        PRODUCTION {
            @Override
            public String toString() {
                return "https://mdstrm.com";
            }
        }
    }

    /**
     * toString gives the path segment for each content type: LIVE is "live-stream", VOD is
     * "video", EPISODE is "episode".
     */
    public enum VideoTypes {
        LIVE {
            @Override
            public String toString() {
                return "live-stream";
            }
        },
        VOD {
            @Override
            public String toString() {
                return "video";
            }
        },
        EPISODE
                {
                    @Override
                    public String toString() {
                        return "episode";
                    }
                };
    }

    /**
     * toString is the format suffix, not the enum name. MP4 and M4A both give "mp4", so the two
     * can't be told apart by their string form.
     */
    public enum AudioVideoFormat {
        DASH {
            @Override
            public String toString() {
                return "mpd";
            }
        },
        MP4 {
            @Override
            public String toString() {
                return "mp4";
            }
        },
        M4A{
            @Override
            public String toString() {
                return "mp4";
            }
        },
        MP3 {
            @Override
            public String toString() {
                return "mp3";
            }
        },
        /**
         * DEFAULT stands for HLS and renders as "hls".
         */
        DEFAULT {
            @Override
            public String toString() { return "hls"; }
        }
    }

    /**
     * DEFAULT and VIDEO both render as "video", so a string comparison can't tell whether a player
     * type was set explicitly.
     */
    public enum PlayerType
    {
        AUDIO {
            @Override
            public String toString() { return "audio"; }
        },
        VIDEO {
            @Override
            public String toString() {
                return "video";
            }
        },
        DEFAULT
                {
                    @Override
                    public String toString() {
                        return "video";
                    }
                };
    }

    //-AdCustomAttribute-
    public void addAdCustomAttribute(String attribute,String value)
    {
        adCustomAtributtes.add(new AdCustomAtributte(attribute,value));
    }

    /**
     * Always starts with "?mobile=true", so each attribute is joined with "&". For example, key
     * "a" with value "b" gives "?mobile=true&custom.a=b". Keys and values go in without URL
     * encoding.
     */
    public String getAdQueryString()
    {
        String queryString = "?mobile=true";

        if(adCustomAtributtes != null)
        {
            for (AdCustomAtributte customAtributte:adCustomAtributtes) {
                queryString =    queryString + "&".concat("custom."+customAtributte.key);
                // A null value gives a NullPointerException from concat; a null key becomes the
                // text "null".
                queryString =    queryString +"=".concat(customAtributte.value);
            }
        }

        return queryString;
    }

    private class AdCustomAtributte {
        public String key;
        public String value;

        public AdCustomAtributte(String key, String value)
        {
            this.key = key;
            this.value = value;
        }
    }
}
