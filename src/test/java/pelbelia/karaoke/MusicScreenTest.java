/*
 * Drives the music screen end to end: each test adds song files with addSong, launches the
 * activity, then works the list, player buttons, seek bar, search box, call state and row menus.
 * Checks read what the screen shows and what the static player in MusicService holds: its data
 * source, pending seek and playing flag. Playback runs on a worker thread of the service, so tests
 * start the service themselves and poll with waitFor instead of asserting at once.
 */
package pelbelia.karaoke;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MusicScreenTest extends KaraokeTestBase {
    MainActivity activity;
    /**
     * Paths returned by addSong; rows carry them as tags and the player receives them as data
     * sources.
     */
    String hello, yesterday;

    /**
     * Both songs are added before launch, so they already exist when the screen first loads its
     * list.
     */
    void launchWithSongs() throws Exception {
        hello = addSong("Hello", "Adele", 215);
        yesterday = addSong("Yesterday", "Beatles", 125);
        activity = launch();
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /**
     * row is a child index of the laid-out list, not an adapter position.
     */
    String rowText(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource the image's drawable was built from, so tests can compare it with the
     * platform play and pause icons.
     */
    int iconOf(int id) {
        return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Idling after the click lets work posted to the main looper run before the next check.
     */
    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps a row and runs the service until the screen shows its second second. */
    void play(int row) throws Exception {
        tap(list(), row);
        // Tapping alone does not start playback; the service start has to be run here, and second
        // 2 on the seek bar shows the screen is following the player.
        startMusicService();
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        waitFor(() -> seekBar.getProgress() >= 2);
    }

    void waitForSource(final String path) throws Exception {
        // Passes only once the player holds this file and is playing, which is how tests see a
        // song change finish.
        waitFor(() -> DataSource.toDataSource(path).equals(shadowOf(MusicService.mp).getDataSource()) && MusicService.mp.isPlaying());
    }

    /**
     * Completes the player's seek to ms as a device does: the shadow player reports the end twice
     * when its own seek past the end completes, so the test completes the seeks itself.
     */
    static void completeSeek(final int ms) throws Exception {
        // With the seek delay set to -1 the shadow never completes a seek by itself, so this waits
        // for exactly ms to be requested and then fires the listener once.
        waitFor(() -> shadowOf(MusicService.mp).getPendingSeek() == ms);
        shadowOf(MusicService.mp).invokeSeekCompleteListener();
        idle();
    }

    @Test
    public void listShowsTitleArtistAndLength() throws Exception {
        launchWithSongs();
        assertEquals(2, list().getChildCount());
        assertEquals("Hello", rowText(0, R.id.title));
        assertEquals("Adele", rowText(0, R.id.artist));
        // 215 seconds is 3 minutes 35, shown as 3:35; 125 seconds shows as 2:05, so seconds are
        // zero-padded.
        assertEquals("3:35", rowText(0, R.id.timeLength));
        assertEquals("2:05", rowText(1, R.id.timeLength));
        assertEquals(hello, list().getChildAt(0).getTag());
    }

    @Test
    public void playerButtonsWithNoSongsSayNoRecord() {
        activity = launch();
        click(R.id.imgStopStart);
        assertEquals("You have no record", ShadowToast.getTextOfLatestToast());
        // No start request shows the click is refused before the service is asked to play.
        assertNull(nextStartedService());
    }

    @Test
    public void searchFiltersByTitleOrArtistIgnoringCase() throws Exception {
        launchWithSongs();
        SearchView search = (SearchView) searchItem(activity).getActionView();
        // BEAT matches only the artist Beatles, hel matches only the title Hello, and an empty
        // query brings back both rows.
        search.setQuery("BEAT", false);
        idle();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Yesterday", rowText(0, R.id.title));
        search.setQuery("hel", false);
        idle();
        assertEquals("Hello", rowText(0, R.id.title));
        search.setQuery("", false);
        idle();
        assertEquals(2, list().getAdapter().getItemCount());
        // leaving the screen keeps the list that next and previous go through
        controller.pause();
        assertEquals(2, MusicService.listSongNames.size());
    }

    @Test
    public void tapPlaysSongAndScreenFollowsProgress() throws Exception {
        launchWithSongs();
        play(0);
        // The maximum is in seconds, 215 for Hello, not milliseconds.
        assertEquals(215, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        assertEquals(android.R.drawable.ic_media_pause, iconOf(R.id.imgStopStart));
        assertEquals("Hello", title(activity));
        // The playing row is found by its path tag, not by its position.
        assertEquals(activity.getResources().getColor(R.color.colorRunning),
                ((ColorDrawable) list().findViewWithTag(hello).getBackground()).getColor());
        assertEquals(DataSource.toDataSource(hello), shadowOf(MusicService.mp).getDataSource());
    }

    @Test
    public void playAfterPauseGoesOnWhereItPausedThenToTheNextSong() throws Exception {
        launchWithSongs();
        play(0);
        click(R.id.imgStopStart);
        int pausedAt = ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress();
        assertEquals(android.R.drawable.ic_media_play, iconOf(R.id.imgStopStart));
        // The paused worker gets three seconds to end; if the service stopped itself, it is
        // destroyed so the next start builds it anew.
        music.get().t.join(3000);
        if (shadowOf(music.get()).isStoppedBySelf()) {
            music.destroy();
        }
        idle();

        click(R.id.imgStopStart);
        startMusicService();
        waitFor(() -> MusicService.mp.isPlaying());
        idle();
        // Playback resumes at the paused second, so progress 2 means position 2000 ms.
        assertEquals(pausedAt * 1000, MusicService.mp.getCurrentPosition());

        // Moving the main clock past Hello's 215 seconds ends it, after which Yesterday must play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(215));
        waitForSource(yesterday);
    }

    @Test
    public void choosingAnotherSongWhileTheFirstStartsLeavesOneWorkerPlayingIt() throws Exception {
        launchWithSongs();
        // Both rows are tapped before any start runs; the first start's worker begins Hello, and
        // running the second start must end that worker within three seconds and play Yesterday.
        tap(list(), 0);
        tap(list(), 1);
        startMusicService();
        Thread first = music.get().t;
        waitForSource(hello);
        startMusicService();
        first.join(3000);
        assertFalse(first.isAlive());
        waitForSource(yesterday);
    }

    @Test
    public void songThatFailsToLoadStopsBeingTriedWhenTheServiceEnds() throws Exception {
        launchWithSongs();
        // Setting Hello's path now throws IOException, so Hello never loads; after destroy the
        // worker must still end within three seconds.
        ShadowMediaPlayer.addException(DataSource.toDataSource(hello), new IOException("unreadable"));
        tap(list(), 0);
        startMusicService();
        Thread.sleep(500);
        music.destroy();
        music.get().t.join(3000);
        assertFalse(music.get().t.isAlive());
    }

    @Test
    public void nextAndPreviousButtonsChangeSong() throws Exception {
        launchWithSongs();
        play(0);
        // Next first seeks to the end of Hello, 215000 ms, and previous to the end of Yesterday,
        // 125000 ms, before the other song is loaded.
        shadowOf(MusicService.mp).setSeekDelay(-1);
        click(R.id.imgnext);
        completeSeek(215000);
        waitForSource(yesterday);
        click(R.id.imgPrevious);
        completeSeek(125000);
        waitForSource(hello);
    }

    @Test
    public void nextOnLastSongPlaysFirstSong() throws Exception {
        launchWithSongs();
        play(1);
        shadowOf(MusicService.mp).setSeekDelay(-1);
        // From the last row, next seeks to Yesterday's end at 125000 ms and then wraps to Hello,
        // the first row.
        click(R.id.imgnext);
        completeSeek(125000);
        waitForSource(hello);
    }

    @Test
    public void releasingSeekBarMovesPlayback() throws Exception {
        launchWithSongs();
        play(0);
        shadowOf(MusicService.mp).setSeekDelay(-1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        seekBar.setProgress(100);
        Mp3Fragment fragment = (Mp3Fragment) activity.getSupportFragmentManager().findFragmentByTag("Mp3Fragment");
        // Calling the fragment's listener directly does what lifting a finger off the bar would
        // do.
        fragment.onStopTrackingTouch(seekBar);
        completeSeek(215000);
        // The service restarts the song at the dragged second, counted on by its one-second tick.
        waitFor(() -> shadowOf(MusicService.mp).getPendingSeek() / 1000 == 101);
        assertEquals(DataSource.toDataSource(hello), shadowOf(MusicService.mp).getDataSource());
    }

    @Test
    public void ringingOrOffHookCallStopsPlaybackButIdleDoesNot() throws Exception {
        launchWithSongs();
        play(0);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // An idle state must leave the service running, which shows as no stop request.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertNull(shadowOf(app).getNextStoppedService());
        controller.pause().resume();
        // Ringing sends one stop for MusicService and sets the button back to the play icon.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // a resume adds no second listener
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(android.R.drawable.ic_media_play, iconOf(R.id.imgStopStart));
        // Off-hook also stops the service, which shows as a fresh stop request.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    /**
     * A long press opens the MenuContext dialog in the fragment's child manager; each entry is a
     * LinearLayout whose first child is the label that reacts to clicks.
     */
    TextView songMenuEntry(int row, int entry) {
        longPress(list(), row);
        Mp3Fragment fragment = (Mp3Fragment) activity.getSupportFragmentManager().findFragmentByTag("Mp3Fragment");
        DialogFragment menu = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("MenuContext");
        return (TextView) ((LinearLayout) menu.getDialog().findViewById(entry)).getChildAt(0);
    }

    @Test
    public void songMenuDeleteRemovesFileAndRowOrSaysFailed() throws Exception {
        launchWithSongs();
        TextView delete = songMenuEntry(0, R.id.txt1);
        assertEquals("Delete", delete.getText().toString());
        // Deleting Hello removes both its file and its row, which leaves Yesterday at row 0.
        delete.performClick();
        idle();
        assertFalse(new File(hello).exists());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Yesterday", rowText(0, R.id.title));

        // With the file already gone, the menu's delete shows Failed: followed by the path.
        new File(yesterday).delete();
        songMenuEntry(0, R.id.txt1).performClick();
        idle();
        assertEquals("Failed:" + yesterday, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void songMenuShareSendsAudioFile() throws Exception {
        launchWithSongs();
        TextView share = songMenuEntry(1, R.id.txt2);
        assertEquals("Share", share.getText().toString());
        share.performClick();
        // The activity starts a chooser that wraps the ACTION_SEND intent, so the send intent is
        // read from its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(yesterday)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void infoControlShowsPathArtistAndSize() throws Exception {
        launchWithSongs();
        RandomAccessFile file = new RandomAccessFile(hello, "rw");
        // 5242880 bytes is 5 × 1024 × 1024, shown as 5.00 MB, so the size is divided by 1024 twice
        // and given to two decimals.
        file.setLength(5242880);
        file.close();
        list().getChildAt(0).findViewById(R.id.info).performClick();
        idle();
        DialogFragment info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("InfoFragment");
        TextView text = (TextView) info.getDialog().findViewById(R.id.txtInfo);
        assertEquals("Path: " + hello + "\n\nArtist: Adele\n\nSize: 5.00 MB", text.getText().toString());
    }
}
