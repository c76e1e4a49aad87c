/*
 * Holds the shared helpers that the service and player tests import statically, plus one runnable
 * example. The helpers record every callback event, lay out media JSON in a temporary host folder,
 * start the service as an app would, send it action intents, and run the main looper until a
 * condition holds. The example run builds its config from system properties, starts the service,
 * pauses it and stops it, printing what a user would see at each step.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The start: does an app's part under Robolectric, as a person would use the library, and prints
 * what they would see. Run on its own: mvn -q test -Dtest=PlayerServiceExample, with
 * -Dplayer.src=URL, or -Dplayer.id=ID (-Dplayer.type=LIVE|VOD|EPISODE, -Dplayer.format=MP3|MP4|...,
 * -Dmediastream.host=file:/folder holding {type}/{id}.json). With none it plays test data's clip.mp3.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceExample {
    // Every event that the callback of the last start heard, as "name" or "name[arguments]"
    static List<String> events;

    static String media(String name) {
        // An absent resource makes getResource return null, and the call then throws a
        // NullPointerException.
        return PlayerServiceExample.class.getResource("/" + name).toString();
    }

    /** A callback that prints each event it hears and adds it to the list. */
    static MediastreamPlayerCallback recorder(List<String> heard) {
        // A dynamic proxy implements every method of the callback interface at once. Returning
        // null is enough because all of its methods are void.
        return (MediastreamPlayerCallback) Proxy.newProxyInstance(
                MediastreamPlayerCallback.class.getClassLoader(), new Class<?>[]{MediastreamPlayerCallback.class},
                (proxy, method, args) -> {
                    // Methods without arguments get args as null and show as the bare name. Others
                    // append Arrays.toString, so onError("x") becomes "onError[x]".
                    String event = method.getName() + (args == null ? "" : Arrays.toString(args));
                    System.out.println("callback: " + event);
                    heard.add(event);
                    return null;
                });
    }

    /** Writes {type}/{id}.json into a folder on this machine that mediastream.host points at. */
    static void layOut(String path, String json) throws IOException {
        // The folder sits in the system temp directory and outlives the run. writeString
        // overwrites an existing file with the same path.
        File host = new File(System.getProperty("java.io.tmpdir"), "mediastream-host");
        // Set on every call, so any player loading after this reads its JSON from the folder
        // rather than the environment's host.
        System.setProperty(MediastreamPlayer.HOST_PROPERTY, "file:" + host.getPath());
        File file = new File(host, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), json);
    }

    /** The app's part: views, callback, setupService, then starts the service in the foreground. */
    static ServiceController<MediastreamPlayerService> start(MediastreamPlayerConfig config, MediastreamMiniPlayerConfig mini) {
        // A fresh list for each start, so an assertion only sees events from this setup.
        events = new CopyOnWriteArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout container = new FrameLayout(app);
        PlayerView playerView = new PlayerView(app);
        container.addView(playerView);
        MediastreamPlayerService.setupService(app, config, container, playerView, mini, true, "account-1", recorder(events));
        ServiceController<MediastreamPlayerService> controller = Robolectric.buildService(MediastreamPlayerService.class).create();
        // The service must receive startforeground before it shows its notification, as the tests
        // do through this call.
        send(controller, "startforeground");
        return controller;
    }

    static void send(ServiceController<MediastreamPlayerService> controller, String action) {
        // The action string is the package name plus ".action." plus the name, for example
        // "<package>.action.pause". The call uses flags 0 and start id 1.
        controller.withIntent(new Intent(controller.get().getPackageName() + ".action." + action)).startCommand(0, 1);
    }

    /** Sends the action and waits for the notification that it shows. */
    static void sendAndWait(ServiceController<MediastreamPlayerService> controller, String action) throws InterruptedException {
        // Compares notification objects by identity, so it waits for a newly built notification
        // even if the text is unchanged. If none comes, runUntil gives up after its limit.
        Notification before = notification(controller);
        send(controller, action);
        runUntil(() -> notification(controller) != before);
    }

    /** Runs the main looper, its clock advancing, until done (at most 15 s of player time). */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 50 ms of looper time, which gives 15 s. The 10 ms real sleep lets
        // the JSON loader thread progress between rounds. It returns silently when the limit is
        // hit, so callers assert afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static Notification notification(ServiceController<MediastreamPlayerService> controller) {
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    static String icon(Notification.Action action) {
        // Gives the drawable's resource entry name, for example "ic_pause_notification", so the
        // tests can compare icons by name.
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(action.getIcon().getResId());
    }

    static void print(ServiceController<MediastreamPlayerService> controller) {
        MediastreamPlayer player = MediastreamPlayerService.getMsPlayer();
        System.out.println("playing: " + player.isPlaying() + ", media title: " + player.getMediaTitle());
        Notification notification = notification(controller);
        if (notification == null) {
            System.out.println("notification: none");
            return;
        }
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) {
            // An action without an intent is printed as disabled, like the gray previous button
            // when setStatePrev is false.
            System.out.println("  action " + action.title + ": " + icon(action) + (action.actionIntent == null ? " (disabled)" : ""));
        }
    }

    @Test
    public void run() throws InterruptedException {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = System.getProperty("player.id");
        // src is used only when no id is given, and the default is the bundled clip. With an id,
        // src stays null so the player reads the JSON.
        config.src = config.id == null ? System.getProperty("player.src", media("clip.mp3")) : null;
        // valueOf throws IllegalArgumentException for a name that is not a constant, so property
        // values must match the enum names exactly.
        config.type = MediastreamPlayerConfig.VideoTypes.valueOf(System.getProperty("player.type", "VOD"));
        config.videoFormat = MediastreamPlayerConfig.AudioVideoFormat.valueOf(System.getProperty("player.format", "MP3"));
        MediastreamMiniPlayerConfig mini = new MediastreamMiniPlayerConfig();
        mini.songName = "Example song";
        mini.description = "Example artist";
        mini.imageUrl = "file://" + new File("src/main/res/drawable/ic_play_notification.png").getAbsolutePath();
        mini.setStateNext = true;
        mini.color = Color.BLUE;

        ServiceController<MediastreamPlayerService> controller = start(config, mini);
        // Waits for whichever comes first, playback or an error, so a bad id or host still reaches
        // the prints.
        runUntil(() -> MediastreamPlayerService.getMsPlayer().isPlaying() || events.stream().anyMatch(e -> e.startsWith("onError")));
        runUntil(() -> notification(controller) != null);
        print(controller);

        sendAndWait(controller, "pause");
        print(controller);

        // Stopping the foreground and destroying the controller lets the print below show the
        // service's final state.
        send(controller, "stopforeground");
        controller.destroy();
        System.out.println("stopped: " + shadowOf(controller.get()).isStoppedBySelf()
                + ", notification removed: " + shadowOf(controller.get()).isForegroundStopped()
                + ", wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
