/*
 * Shared setup and helpers for the app's Robolectric tests. Before each test the media provider is
 * registered, permissions are granted and service statics are reset; after it, worker threads are
 * told to stop and the shared media player is reset. Helpers launch the activity, pick drawer
 * items, send touches to list rows, add media files with store rows and known lengths, and replay
 * the service starts the app asked for.
 */
package pelbelia.karaoke;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test from a clean app: the media store stand-in registered, the permissions that
 * the app asks for granted, and the static state of the services and the activity reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KaraokeTestBase {
    Application app;
    /**
     * Set by launch; tests use it for pause, recreate and other lifecycle steps.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Lets the MediaStore content URIs resolve to MediaStoreProvider, under the authority
        // "media".
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.VIBRATE, Manifest.permission.RECORD_AUDIO);
        // Static fields keep their values from one test to the next within the run, so each is put
        // back to its starting value.
        MainActivity.MY_KARAOKE = false;
        MusicService.listSongNames = null;
        MusicService.PREVIOUS = MusicService.NEXT = MusicService.PLAYING = MusicService.SEEKING = MusicService.PAUSED = false;
        MusicService.SEEK = 0;
        MusicService.quit = MusicService.running = false;
        MusicService.position = 0;
        SleepService.quit = SleepService.cancel = false;
        SleepService.TIME_SLEEP = 0;
    }

    /** Ends the worker threads that a test's services started. */
    @After
    public void stopWorkers() throws InterruptedException {
        // Clearing the song list and setting SleepService.quit ask the worker loops to end.
        MusicService.listSongNames = null;
        SleepService.quit = true;
        // Null when the test never started MusicService.
        if (music != null) {
            // Waits at most 3 s for the music thread, so a stuck thread cannot hang the run.
            music.get().t.join(3000);
        }
        // The player is static and shared, so its state and seek delay must not carry into the
        // next test.
        MusicService.mp.reset();
        shadowOf(MusicService.mp).setSeekDelay(0);
    }

    /**
     * Kept between calls so that later starts reach the same instance, as on a device.
     */
    ServiceController<MusicService> music;

    /** Runs the start of MusicService that the app last asked for, as Android would. */
    MusicService startMusicService() {
        Intent intent = nextStartedService();
        // A new instance is built only before the first start or after the service has stopped
        // itself.
        if (music == null || shadowOf(music.get()).isStoppedBySelf()) {
            music = Robolectric.buildService(MusicService.class, intent).create();
        }
        return music.withIntent(intent).startCommand(0, 1).get();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms, about 10 s, idling the looper before each sleep.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            idle();
            Thread.sleep(50);
        }
        // Checked once more, since the loop also ends when rounds run out.
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    static void touch(RecyclerView list, int row, int action) {
        View child = list.getChildAt(row);
        // 10 px inside the row's left edge and at its vertical middle, so the point falls within
        // the row.
        float x = child.getLeft() + 10, y = (child.getTop() + child.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up both use the current time, as a quick tap would.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(RecyclerView list, int row) {
        touch(list, row, MotionEvent.ACTION_DOWN);
        touch(list, row, MotionEvent.ACTION_UP);
        idle();
    }

    static void longPress(RecyclerView list, int row) {
        touch(list, row, MotionEvent.ACTION_DOWN);
        // Moves looper time past the long-press timeout so that the detector's delayed long-press
        // message fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Ends with CANCEL rather than UP, so no tap is reported as well.
        touch(list, row, MotionEvent.ACTION_CANCEL);
        idle();
    }

    MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible in turn.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Picks a drawer entry, as a user does. */
    static void navigate(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Idles so the fragment change and other posted work have finished.
        idle();
    }

    static CharSequence title(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    static MenuItem searchItem(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file in external storage with a media store row; the media player knows its length. */
    String addMedia(Uri table, String title, String artist, int seconds) throws IOException {
        // Every file, video included, is named title + ".mp3" in external storage, and its path is
        // returned.
        File file = new File(Environment.getExternalStorageDirectory(), title + ".mp3");
        new FileOutputStream(file).close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // Stored in milliseconds: 215 seconds becomes 215000, which the song list turns back into
        // 215.
        values.put(MediaStore.Audio.Media.DURATION, seconds * 1000);
        app.getContentResolver().insert(table, values);
        // Registers the same length with the player shadow, so MediaPlayer can prepare this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return file.getPath();
    }

    String addSong(String title, String artist, int seconds) throws IOException {
        return addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, title, artist, seconds);
    }

    /**
     * Takes the next queued service start from the app's shadow, or null when none is left.
     */
    Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }
}
