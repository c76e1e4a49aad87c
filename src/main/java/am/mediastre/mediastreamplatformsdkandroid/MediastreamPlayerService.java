/*
 * Runs Android playback as a service that owns one shared player and shows a media-style
 * foreground notification with previous, play/pause and next buttons. setupService stores the
 * context, config, views and callback in static fields, and must be called before the service is
 * created, because onCreate reads them to build the player, the media session and the image
 * loader. onStartCommand dispatches on intent actions formed as the package name plus ".action."
 * and a verb. The startforeground action creates the channel, posts the notification and registers
 * a callback that redraws it; the other actions drive the player. The notification's buttons are
 * PendingIntents that send those same actions back to this service, and onDestroy releases the
 * player and the wake lock.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ui.PlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MediastreamPlayerService extends Service {
    private PowerManager.WakeLock wakeLock;
    private static final String TAG_FOREGROUND_SERVICE = "MSPlayerService";
    /**
     * Returned from onBind; bound clients cast it to MediastreamPlayerBinder and call getService
     * to reach this instance.
     */
    private final IBinder mBinder = new MediastreamPlayerBinder();
    private static NotificationCompat.Builder mBuilder;

    /**
     * These statics are written by setupService before the service exists, so the instance that
     * Android later creates can read them in onCreate.
     */
    private static Context msContext;
    private static MediastreamPlayerConfig msConfig;
    private static FrameLayout msContainer;
    private static PlayerView msPlayerView;
    private static MediastreamMiniPlayerConfig msMiniPlayerConfig;

    public class MediastreamPlayerBinder extends Binder {
        MediastreamPlayerService getService() {
            // Return this instance so clients can call public methods
            return MediastreamPlayerService.this;
        }
    }

    /**
     * Static so the static helpers getMsPlayer and updatePlayerData can reach it; set in onCreate
     * and cleared in onDestroy.
     */
    private static MediastreamPlayer msPlayer;
    private MediaSessionCompat mediaSessionCompat;
    /**
     * Holds the notification listener so that onStartCommand can tell whether it has already been
     * added to the player.
     */
    private MediastreamPlayerCallback notificationCallback;

    private static Boolean msTrackEnable = false;

    private static String msAccountId = "";

    private static MediastreamPlayerCallback msPlayerCallback;

    /**
     * Only stores references and builds nothing. If the service starts without this call, msConfig
     * is null, onCreate throws, and the error is only logged because msPlayerCallback is also
     * null.
     */
    public static void setupService(Context context, MediastreamPlayerConfig playerConfig, FrameLayout container, PlayerView playerView, MediastreamMiniPlayerConfig miniPlayerConfig, Boolean trackEnable, String accountId,MediastreamPlayerCallback playerCallback ){
        msContext = context;
        msConfig = playerConfig;
        msContainer = container;
        msPlayerView = playerView;
        msMiniPlayerConfig = miniPlayerConfig;
        msTrackEnable = trackEnable;
        // Copied into the config's accountID in onCreate, overwriting whatever that field held.
        msAccountId = accountId;
        msPlayerCallback = playerCallback;
    }

    // function to update
    public static void updatePlayerData(MediastreamPlayerConfig playerConfig, MediastreamMiniPlayerConfig miniPlayerConfig){
        // Reloads the existing player rather than creating a new one. If the service has not built
        // the player yet, msPlayer is null and the resulting exception is logged and forwarded to
        // the callback. msConfig is not replaced, so later checks such as nextPrevAutomatically
        // still read the config given to setupService.
        try {
            msPlayer.reloadPlayer(playerConfig);
            // Assigned only after reloadPlayer returns, so a failed reload keeps the old
            // notification data.
            msMiniPlayerConfig = miniPlayerConfig;
        } catch (Exception ex){
            Log.e(TAG, "updatePlayerData", ex);
            if (msPlayerCallback != null) {
                msPlayerCallback.onError(ex.toString());
            }
        }
    }

    /**
     * Returns null until onCreate has built the player, and again once onDestroy has released it.
     */
    public static MediastreamPlayer getMsPlayer(){
        try {
            return msPlayer;
        }catch (Exception ex){
            return null;
        }
    }

    /**
     * Initialised in onCreate and used by showControlNotification, so a notification can only be
     * posted after onCreate has succeeded.
     */
    private static ImageLoader imageLoader;
    private static RemoteViews miniPlayerView;
    private static NotificationManager notificationManager;

    public MediastreamPlayerService(){}

    private static final String TAG = "MSPlayerService";

    @Override
    public void onCreate() {
        try {
            Log.d(TAG, "onCreate");
            super.onCreate();
            // In case to prevent the phone from sleeping
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off. It is acquired
            // with no timeout and held until onDestroy releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MSPlayerService:Wakelock");
            wakeLock.acquire();
            Log.d(TAG, "Wakelock acquire");

            // In case for the ImageLoader to load the image url in the noticication layout
            Log.d(TAG, "Init Player");
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(msContext);
            // The ImageLoader singleton has to be initialised before loadImage is called in
            // showControlNotification.
            ImageLoader.getInstance().init(config.build());
            imageLoader = ImageLoader.getInstance();

            // The account id from setupService overrides the config's own value before the player
            // reads the config.
            msConfig.accountID = msAccountId;
            // Create our player object
            msPlayer = new MediastreamPlayer(msContext, msConfig, msContainer, msPlayerView);
            // Create media sesion
            mediaSessionCompat = new MediaSessionCompat(msPlayer.getPlayerContext(), TAG_FOREGROUND_SERVICE);
            // Add Player Callbacks
            if (msPlayerCallback != null) {
                msPlayer.addPlayerCallback(msPlayerCallback);
            }
        } catch (Exception ex){
            // A failure here leaves the later steps undone. For example, if the player constructor
            // throws, msPlayer stays null on a first start and mediaSessionCompat is never
            // created.
            Log.e(TAG, "onCreate", ex);
            if (msPlayerCallback != null) {
                msPlayerCallback.onError(ex.toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Releases the media session and the player, so a stopped service plays nothing and the next
        // onCreate builds both afresh.
        if (mediaSessionCompat != null) {
            mediaSessionCompat.release();
        }
        if (msPlayer != null) {
            msPlayer.release();
            msPlayer = null;
        }
        // Pairs with the acquire in onCreate, so the CPU may sleep once playback stops.
        wakeLock.release();
        Log.d(TAG, "Wakelock released");
    }

    /**
     * The same id is used to create the channel and to build the notification; on API 26+ they
     * must match for the notification to be shown.
     */
    String channelId = "miniplayer-channel-01";
    String channelName = "miniplayer channel";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        try {
            // Android passes a null intent when it recreates a sticky service after killing its
            // process. Returning START_NOT_STICKY here stops further restarts.
            if(intent == null){
                return START_NOT_STICKY;
            }
            // Action strings are the package name plus a suffix. For package "com.example.app"
            // this one is "com.example.app.action.startforeground", which is the same shape
            // buildNotification uses for its buttons.
            if (intent.getAction().equals(getPackageName()+".action" + ".startforeground")) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Channels exist only on API 26+. Importance is default and the sound is
                    // cleared, so each redraw of the notification plays no sound.
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setSound(null, null);
                    // Calling this again with the same channel id on later startforeground intents
                    // does not create a second channel.
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // The notification is posted asynchronously, from the image loader's listener, so
                // the service enters the foreground only after the artwork load finishes or fails.
                showControlNotification(msMiniPlayerConfig);

                // The callback is registered on the first "startforeground" intent only, so repeating
                // the action adds no other listener.
                if (notificationCallback == null) {
                msPlayer.addPlayerCallback(notificationCallback = new MediastreamPlayerCallback() {

                    @Override
                    public void onPlay() {

                    }

                    @Override
                    public void onPause() {

                    }

                    @Override
                    public void onReady() {

                    }

                    @Override
                    public void onBuffering() {

                    }

                    @Override
                    public void onEnd() {

                    }

                    @Override
                    public void onError(String errorMessage) {

                    }

                    @Override
                    public void onNext() {

                    }

                    @Override
                    public void onPrevious() {

                    }

                    @Override
                    public void onFullscreen() {

                    }

                    @Override
                    public void offFullscreen() {

                    }

                    @Override
                    public void onNewSourceAdded() {

                    }

                    @Override
                    public void onLocalSourceAdded() {

                    }

                    @Override
                    public void onAdPlay() {

                    }

                    @Override
                    public void onAdPause() {

                    }

                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdResume() {

                    }

                    @Override
                    public void onAdEnded() {

                    }

                    @Override
                    public void onAdBuffering() {

                    }

                    @Override
                    public void onAdError() {

                    }

                    @Override
                    public void onConfigChange(MediastreamMiniPlayerConfig miniPlayerConfig) {
                        // The player-supplied mini-player config replaces the stored one only when
                        // nextPrevAutomatically is set. Otherwise the notification is redrawn from
                        // the config it already had.
                        if(msConfig.nextPrevAutomatically){
                            msMiniPlayerConfig = miniPlayerConfig;
                        }
                        showControlNotification(msMiniPlayerConfig);
                    }

                    //region Cast Callbacks

                    @Override
                    public void onCastAvailable(Boolean isAvailable){}
                    @Override
                    public void onCastSessionStarting(){}
                    @Override
                    public void onCastSessionStarted(){}
                    @Override
                    public void onCastSessionStartFailed(){}
                    @Override
                    public void onCastSessionEnding(){}
                    @Override
                    public void onCastSessionEnded(){}
                    @Override
                    public void onCastSessionResuming(){}
                    @Override
                    public void onCastSessionResumed(){}
                    @Override
                    public void onCastSessionResumeFailed(){}
                    @Override
                    public void onCastSessionSuspended(){}

                    //endregion

                    @Override
                    public void onPlaybackErrors(JSONObject errors){}

                    @Override
                    public void onEmbedErrors(JSONObject errors){}

                    @Override
                    public void onLiveAudioCurrentSongChanged(JSONObject data) {
                        // All four conditions must hold, and data.length() > 0 requires at least
                        // one key. For example, {"song":"A","artist":"B"} on a live audio stream
                        // sets the title "A", the text "B" and an empty image URL.
                        if(msConfig.fillAutomaticallyAudioNotification && msConfig.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig.playerType == MediastreamPlayerConfig.PlayerType.AUDIO && data.length() > 0) {
                            if (data.has("song")) {
                                try {
                                    msMiniPlayerConfig.songName = data.getString("song");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    // Without a "song" key, the player's media title becomes the
                                    // notification title.
                                    msMiniPlayerConfig.songName = msPlayer.getMediaTitle();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (data.has("artist")) {
                                try {
                                    msMiniPlayerConfig.description = data.getString("artist");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                msMiniPlayerConfig.description = "";
                            }

                            if (data.has("poster")) {
                                try {
                                    msMiniPlayerConfig.imageUrl = data.getString("poster");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                msMiniPlayerConfig.imageUrl = "";
                            }

                            showControlNotification(msMiniPlayerConfig);
                        }else{
                            // Any other content type, or an empty JSON object, falls back to the
                            // media title and clears the artist and the artwork URL.
                            msMiniPlayerConfig.songName = msPlayer.getMediaTitle();
                            msMiniPlayerConfig.description = "";
                            msMiniPlayerConfig.imageUrl = "";
                            showControlNotification(msMiniPlayerConfig);
                        }
                    }
                });
                }
            } else if (intent.getAction().equals(getPackageName()+".action" + ".stopforeground")) {
                // stopForeground(true) also removes the notification. stopSelf then leads to
                // onDestroy, which releases the player.
                stopForeground(true);
                stopSelf();
            } else if (intent.getAction().equals(getPackageName()+".action" + ".play")) {
                // Redrawing after play() lets buildNotification read isPlaying() and switch the
                // button to its pause icon and pause action.
                msPlayer.play();
                // show notification
                showControlNotification(msMiniPlayerConfig);
            } else if (intent.getAction().equals(getPackageName()+".action" + ".pause")) {
                msPlayer.pause();
                // show notification
                showControlNotification(msMiniPlayerConfig);
            } else if (intent.getAction().equals(getPackageName()+".action" + ".next")){
                // next() always runs; playNext() runs in addition only when nextPrevAutomatically
                // is set. This branch does not redraw the notification.
                msPlayer.next();
                if(msConfig.nextPrevAutomatically)
                    msPlayer.playNext();
            } else if (intent.getAction().equals(getPackageName()+".action" + ".previous")){
                // Mirrors the next branch: previous() always runs, and playPrev() only runs when
                // nextPrevAutomatically is set.
                msPlayer.previous();
                if(msConfig.nextPrevAutomatically)
                    msPlayer.playPrev();
            }
        } catch (Exception ex){
            // Any exception in the dispatch makes the service non-sticky, so Android will not
            // recreate it after killing the process.
            return START_NOT_STICKY;
        }

        // START_STICKY asks Android to recreate the service after its process is killed, which is
        // the null-intent case handled at the top.
        return START_STICKY;
    }



    /**
     * loadImage returns at once and the notification is built in its listener. Every call posts
     * with id 1, so repeated calls replace one notification instead of adding new ones. Exceptions
     * thrown while starting the load are discarded.
     */
    public void showControlNotification(MediastreamMiniPlayerConfig miniPlayerConfig) {
        try {
            // Image
            imageLoader.loadImage(miniPlayerConfig.imageUrl, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    startForeground(1,buildNotification(miniPlayerConfig,loadedImage));
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // When the artwork cannot be loaded, the bundled default image is used
                    // instead, so a notification is still posted.
                    startForeground(1,buildNotification(miniPlayerConfig,BitmapFactory.decodeResource(getResources(), R.drawable.default_audio_01)));
                }
            });
        }
        catch(Exception ex){}
    }

    /**
     * Defaults give gray previous and next icons, a pause icon and null intents, so a button
     * without a PendingIntent is shown but sends nothing. The three addAction calls are in the
     * order previous, play/pause, next, which is what the compact-view indices 0, 1 and 2 refer
     * to.
     */
    private Notification buildNotification(MediastreamMiniPlayerConfig miniPlayerConfig,Bitmap image){
        PendingIntent previousPendingIntent = null;
        PendingIntent nextPendingIntent = null;
        PendingIntent playPausePendingIntent = null;
        PendingIntent pendingIntent = null;
        int playPauseIcon = R.drawable.ic_pause_notification;
        String playPauseTitle = "Pause";
        int prevIcon = R.drawable.ic_previous_notification_gray;
        int nextIcon = R.drawable.ic_next_notification_gray;

        // Controls
        if(miniPlayerConfig != null){
            if(miniPlayerConfig.setStatePrev){
                prevIcon = R.drawable.ic_previous_notification;
                Intent previousIntent = new Intent(this, MediastreamPlayerService.class);
                previousIntent.setAction(getPackageName()+".action" + ".previous");
                // All PendingIntents use request code 0. Intent equality compares the action, so
                // the previous, next and play/pause intents still stay distinct.
                previousPendingIntent = PendingIntent.getService(this, 0,previousIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                prevIcon = R.drawable.ic_previous_notification_gray;
            }

            if(miniPlayerConfig.setStateNext){
                nextIcon = R.drawable.ic_next_notification;
                Intent nextIntent = new Intent(this, MediastreamPlayerService.class);
                nextIntent.setAction(getPackageName()+".action" + ".next");
                nextPendingIntent = PendingIntent.getService(this, 0,nextIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                nextIcon = R.drawable.ic_next_notification_gray;
            }

            // play / pause control
            if(msPlayer != null){
                // Click on notification play
                Intent notificationIntent = new Intent(this,msContext.getClass());
                // The target is the class of the context passed to setupService, so tapping the
                // notification opens that activity when the context is an Activity.
                notificationIntent.setAction(getPackageName()+".action" + ".main");
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_MUTABLE);
                //Setup play/pause function
                Intent playPauseIntent = new Intent(this, MediastreamPlayerService.class);
                // The button always offers the opposite of the current state: while playing, it
                // shows pause and sends ".pause"; otherwise it shows play, is titled "Play" and
                // sends ".play".
                if(msPlayer.isPlaying()){
                    playPauseIcon = R.drawable.ic_pause_notification;
                    playPauseIntent.setAction(getPackageName()+".action" + ".pause");
                }
                else{
                    playPauseIcon = R.drawable.ic_play_notification;
                    playPauseTitle = "Play";
                    playPauseIntent.setAction(getPackageName()+".action" + ".play");
                }
                playPausePendingIntent = PendingIntent.getService(this, 0, playPauseIntent,
                        PendingIntent.FLAG_MUTABLE);
            }
        }

        // miniPlayerConfig is dereferenced here without a null check, so the null case guarded above
        // throws at this point.
        return new NotificationCompat.Builder(msContext,channelId)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColorized(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(miniPlayerConfig.imageIconUrl)
                .addAction(prevIcon,"Previous",previousPendingIntent)
                .setColor(miniPlayerConfig.color)
                .addAction(playPauseIcon, playPauseTitle, playPausePendingIntent)
                .addAction(nextIcon,"Next",nextPendingIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0,1,2)
                )
                .setContentTitle(miniPlayerConfig.songName != null ? miniPlayerConfig.songName : "")
                .setContentText(miniPlayerConfig.description != null ? miniPlayerConfig.description : "")
                .setLargeIcon(image)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned on every bind, so every client reaches this one service
        // instance.
        return mBinder;
    }
}
