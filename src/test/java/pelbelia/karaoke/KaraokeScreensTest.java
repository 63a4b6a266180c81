/*
 * Robolectric tests that drive each screen through the drawer and check what it shows: the music
 * and recordings lists, the video list with search, long press and playback, the online page and
 * its saved address, and audio recording. recorderOf reads the online fragment's private recorder
 * by reflection so its shadow state can be checked, and UnpreparableRecorder replaces the recorder
 * shadow in one test so that prepare fails.
 */
package pelbelia.karaoke;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class KaraokeScreensTest extends KaraokeTestBase {

    static RecyclerView list(MainActivity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    /**
     * Reads the private field of the fragment tagged "MusicOnlineFragment"; that fragment must
     * already be added, or the field lookup has no instance to read from.
     */
    static ShadowMediaRecorder recorderOf(MainActivity activity) throws Exception {
        Fragment online = activity.getSupportFragmentManager().findFragmentByTag("MusicOnlineFragment");
        Field field = MusicOnlineFragment.class.getDeclaredField("myAudioRecorder");
        field.setAccessible(true);
        return shadowOf((MediaRecorder) field.get(online));
    }

    @Test
    public void myKaraokeListsOnlyRecordingsAndMusicListsAllAgain() throws Exception {
        addSong("Hello", "Adele", 215);
        // This title gives a path that the karaoke-mode selection on file path is expected to
        // match.
        String recording = addSong("myKaraOke", "<unknown>", 30);
        MainActivity activity = launch();
        navigate(activity, R.id.nav_karaoke);
        assertEquals("My KaraOke", title(activity));
        assertEquals(1, list(activity, R.id.recycler_view).getAdapter().getItemCount());
        assertEquals(recording, list(activity, R.id.recycler_view).getChildAt(0).getTag());
        assertEquals(1, ShadowLog.getLogsForTag("StartAppAd").stream().filter(l -> l.msg.equals("showAd")).count());

        navigate(activity, R.id.nav_map3);
        assertEquals("Music", title(activity));
        assertEquals(2, list(activity, R.id.recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void videosAreListedSearchedAndPlayed() throws Exception {
        // The returned path is what the player must later receive.
        String clip = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Let it be", "Beatles", 200);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Hello", "Adele", 100);
        MainActivity activity = launch();
        navigate(activity, R.id.nav_camera);
        // a rotation keeps the screen
        controller.recreate();
        idle();
        activity = controller.get();
        assertEquals("KaraOke", title(activity));
        RecyclerView videos = list(activity, R.id.recycler_view1);
        // 200 seconds is 200 / 60 = 3 minutes and 200 % 60 = 20 seconds, shown as "3:20".
        assertEquals("3:20", ((TextView) videos.getChildAt(0).findViewById(R.id.timeLength)).getText().toString());
        // a pause empties the list and the rows go with it; the resume brings them back
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, videos.getChildCount());
        controller.resume();
        idle();
        SearchView search = (SearchView) searchItem(activity).getActionView();
        // "beat" occurs only in the first clip's artist, "Beatles", so exactly one row stays.
        search.setQuery("beat", false);
        idle();
        assertEquals(1, list(activity, R.id.recycler_view1).getAdapter().getItemCount());
        search.setQuery("", false);
        idle();
        // Read again after the search, rather than reusing the earlier reference.
        videos = list(activity, R.id.recycler_view1);
        assertEquals(2, videos.getAdapter().getItemCount());

        longPress(videos, 0);
        // A long press adds a child fragment tagged "MenuContext" to the video screen.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Mp4Fragment").getChildFragmentManager().findFragmentByTag("MenuContext"));
        tap(videos, 0);
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        // The tapped first row is the clip added first.
        assertEquals(clip, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        activity.onBackPressed();
        idle();
        assertEquals(2, list(activity, R.id.recycler_view1).getAdapter().getItemCount());
    }

    @Test
    public void noVideosSaysSo() {
        navigate(launch(), R.id.nav_camera);
        assertEquals("You have no karaoke song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void musicOnlineLoadsTypedAddressAndReopensLastPage() {
        MainActivity activity = launch();
        navigate(activity, R.id.nav_slideshow);
        assertEquals("Music Online", title(activity));
        assertFalse(searchItem(activity).isVisible());
        EditText url = (EditText) activity.findViewById(R.id.url);
        url.performClick();
        assertEquals("http://", url.getText().toString());
        WebView web = (WebView) activity.findViewById(R.id.webView);
        // Completes a page load first, so the page's load callbacks have run before an address is
        // typed.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        url.setText("http://example.org/");
        url.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("http://example.org/", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://example.org/", activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString(Constant.LAST_URL, ""));

        controller.pause();
        idle();
        // The next launch builds a new activity, so the restored address can only come from the
        // saved preference.
        controller.stop().destroy();
        activity = launch();
        navigate(activity, R.id.nav_slideshow);
        assertEquals("http://example.org/", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("http://example.org/", ((EditText) activity.findViewById(R.id.url)).getText().toString());
    }

    @Test
    public void recordingIsSavedToLibraryAndOfferedForSharing() throws Exception {
        MainActivity activity = launch();
        navigate(activity, R.id.nav_slideshow);
        WebView web = (WebView) activity.findViewById(R.id.webView);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl("http://example.org/song");
        idle();
        ImageView record = (ImageView) activity.findViewById(R.id.recording);
        record.performClick();
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Ultil.getSongName();
        ShadowMediaRecorder recorder = recorderOf(activity);
        assertEquals(path, recorder.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(R.drawable.singing, shadowOf(record.getDrawable()).getCreatedFromResId());

        // Creates the output file at the recorder's path, since no real recording is written by
        // the test recorder.
        new File(path).createNewFile();
        record.performClick();
        idle();
        assertEquals(R.drawable.stopsinging, shadowOf(record.getDrawable()).getCreatedFromResId());
        Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
        // One row only, because the old row for this path is deleted before the insert.
        assertEquals(1, row.getCount());
        row.close();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to share your karaoke?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared text is the page that was open while recording.
        assertEquals("http://example.org/song", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A recorder that can't prepare, as on a device where the microphone source is not set. */
    @Implements(MediaRecorder.class)
    public static class UnpreparableRecorder extends ShadowMediaRecorder {
        /**
         * Every call to prepare fails, so recording can never start.
         */
        @Implementation
        protected void prepare() {
            throw new IllegalStateException("no audio source");
        }
    }

    @Test
    @Config(shadows = UnpreparableRecorder.class)
    public void recordingThatCannotStartSaysSoAndShowsNoRecording() {
        MainActivity activity = launch();
        navigate(activity, R.id.nav_slideshow);
        ImageView record = (ImageView) activity.findViewById(R.id.recording);
        record.performClick();
        assertEquals("Can not record", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.stopsinging, shadowOf(record.getDrawable()).getCreatedFromResId());
    }
}
