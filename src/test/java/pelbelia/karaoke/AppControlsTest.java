/*
 * Robolectric tests for app-wide controls reached from the drawer and the main list: the sleep
 * timer, quitting, outside links, back handling, permission results, filtering and the row
 * divider. Where the app calls System.exit, a SecurityManager records the status and refuses the
 * exit, and it is removed in a finally block so later code exits normally. Clean state for each
 * test comes from KaraokeTestBase.
 */
package pelbelia.karaoke;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class AppControlsTest extends KaraokeTestBase {

    /** Keeps System.exit from ending the test run; holds the status of the refused exit. */
    static final int[] exitStatus = {-1};

    /**
     * Clears the last status, then installs a manager that allows every permission check but turns
     * any exit into a SecurityException. The caller must reset the manager to null afterwards.
     */
    static void refuseExit() {
        exitStatus[0] = -1;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The status is kept before throwing, so a test can read it even when the
                // exception is swallowed elsewhere.
                exitStatus[0] = status;
                throw new SecurityException("exit refused");
            }
        });
    }

    /**
     * True while the shadow of the system vibrator reports a vibration in progress.
     */
    boolean vibrated() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /**
     * Opens the gallery drawer entry, which shows the dialog tagged "Sample Fragment", and returns
     * the minutes field from it.
     */
    static EditText sleepDialog(MainActivity activity) {
        navigate(activity, R.id.nav_gallery);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Sample Fragment");
        return (EditText) dialog.getDialog().findViewById(R.id.editText);
    }

    /**
     * Finds the button through the field's root view, which is the dialog window, clicks it and
     * idles so that posted work runs.
     */
    static void press(EditText field, int id) {
        field.getRootView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void sleepTimerVibratesStopsMusicAndEndsApp() throws Exception {
        EditText minutes = sleepDialog(launch());
        assertEquals("0", minutes.getText().toString());
        minutes.setText("5");
        press(minutes, R.id.txtSleep);
        // The service is built from the very intent the app sent, so it sees the typed time.
        ServiceController<SleepService> sleep = Robolectric.buildService(SleepService.class, nextStartedService()).create();
        // Installed before startCommand, because the countdown can call exit as soon as it has
        // begun.
        refuseExit();
        try {
            sleep.startCommand(0, 1);
            // Sets count to 5 × 60 = 300, the typed minutes in seconds, so the test need not wait
            // five real minutes for the exit.
            sleep.get().count = 5 * 60;
            waitFor(() -> exitStatus[0] == 0);
        } finally {
            // Removed even on failure, so that later tests run with normal exit behaviour.
            System.setSecurityManager(null);
        }
        assertTrue(MusicService.quit);
        assertTrue(vibrated());
        assertTrue(shadowOf(sleep.get()).isStoppedBySelf());
    }

    @Test
    public void sleepNewTimeRestartsOneCountdownCancelStopsItAndEmptyFieldSchedulesNothing() throws Exception {
        MainActivity activity = launch();
        EditText minutes = sleepDialog(activity);
        minutes.setText("5");
        press(minutes, R.id.txtSleep);
        ServiceController<SleepService> sleep = Robolectric.buildService(SleepService.class, nextStartedService()).create().startCommand(0, 1);
        minutes = sleepDialog(activity);
        minutes.setText("10");
        press(minutes, R.id.txtSleep);
        // The second intent goes to the same service instance with start id 2, as Android would
        // deliver it.
        sleep.withIntent(nextStartedService()).startCommand(0, 2);
        // Real time, since the countdown ticks off the main looper: 3.5 s allows three ticks from
        // the new start.
        Thread.sleep(3500);
        // one tick a second from the new time, and at most one more from the replaced countdown
        assertTrue(sleep.get().count <= 4);
        press(sleepDialog(activity), R.id.cancel);
        assertEquals(0, SleepService.TIME_SLEEP);
        waitFor(() -> shadowOf(sleep.get()).isStoppedBySelf());

        minutes = sleepDialog(activity);
        minutes.setText("");
        press(minutes, R.id.txtSleep);
        // No queued service start means the empty field scheduled nothing.
        assertNull(nextStartedService());
    }

    @Test
    public void quitSetsQuitFlagsVibratesAndEndsApp() {
        MainActivity activity = launch();
        refuseExit();
        try {
            navigate(activity, R.id.nav_manage);
            fail("the app did not end");
        } catch (SecurityException refused) {
            assertEquals(0, exitStatus[0]);
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(MusicService.quit);
        assertTrue(SleepService.quit);
        assertTrue(vibrated());
    }

    @Test
    public void shareRateAndPrivacyOpenTheirPages() {
        MainActivity activity = launch();
        navigate(activity, R.id.nav_share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Constant.URL, send.getStringExtra(Intent.EXTRA_TEXT));
        navigate(activity, R.id.nav_send);
        assertEquals(Uri.parse(Constant.URL), shadowOf(activity).getNextStartedActivity().getData());
        navigate(activity, R.id.privacy_policy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse(Constant.privacy_policy), privacy.getData());
    }

    @Test
    public void backClosesDrawerElseStopsMusicAndGoesBack() {
        MainActivity activity = launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        Canvas frame = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms, about 0.96 s of looper time, so the animation can finish.
        for (int i = 0; i < 60; i++) {
            // draws the frames that run the drawer's closing animation
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(frame);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Null shows that closing the drawer stopped no service.
        assertNull(shadowOf(app).getNextStoppedService());

        navigate(activity, R.id.nav_camera);
        // Drains any stop caused by the navigation itself, so the next check sees only the one
        // caused by back.
        shadowOf(app).getNextStoppedService();
        activity.onBackPressed();
        idle();
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof Mp3Fragment);
    }

    @Test
    public void permissionResultsReachTheFragmentsThatAsked() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        addSong("Hello", "Adele", 215);
        // Only create runs here, so the request made while creating can be read before the
        // activity starts.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // Android cancels a request made while another is pending, so the start asks once for all
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // Exactly two permissions in one request; RECORD_AUDIO is asked for later, by the online
        // screen.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        controller.start().postCreate(null).resume().visible();
        idle();
        MainActivity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        assertEquals(0, list.getAdapter().getItemCount());
        // The phone permission is denied and storage is granted; the storage grant alone is enough
        // to load the one song.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, list.getAdapter().getItemCount());
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        navigate(activity, R.id.nav_slideshow);
        // Source 0 means the recorder was not given the microphone before the grant.
        assertEquals(0, KaraokeScreensTest.recorderOf(activity).getAudioSource());
        activity.onRequestPermissionsResult(Constant.RECORD_AUDIO, new String[]{Manifest.permission.RECORD_AUDIO}, granted);
        assertEquals(MediaRecorder.AudioSource.MIC, KaraokeScreensTest.recorderOf(activity).getAudioSource());
    }

    @Test
    public void movieAdapterFilterNarrowsItsOwnListByTitleAndAnEmptyQueryBringsAllBack() {
        List<Song> songs = new ArrayList<>(Arrays.asList(new Song("Hello", 1, "/a.mp3", "Adele", 1),
                new Song("Yesterday", 2, "/b.mp3", "Hello Band", 1)));
        MovieAdapter adapter = new MovieAdapter(songs);
        adapter.filter("HEL");
        assertEquals(1, songs.size());
        assertEquals("Hello", songs.get(0).getTitle());
        adapter.filter("");
        assertEquals(2, songs.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dividerIsReservedAndDrawnUnderEachRow() throws Exception {
        addSong("Hello", "Adele", 215);
        addSong("Yesterday", "Beatles", 125);
        MainActivity activity = launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        int height = activity.getResources().getDrawable(R.drawable.line_divider).getIntrinsicHeight();
        assertTrue(height > 0);
        View row = list.getChildAt(0);
        // The space under each row must equal the divider drawable's own height.
        assertEquals(height, list.getLayoutManager().getBottomDecorationHeight(row));
        Bitmap bitmap = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));
        // row.getBottom() is the first pixel line under the row, inside the space kept for the
        // divider.
        assertEquals(activity.getResources().getColor(R.color.colorDivider), bitmap.getPixel(list.getWidth() / 2, row.getBottom()));
    }
}
