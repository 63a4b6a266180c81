/*
 * Checks the main screen right after launch: the toolbar title, the song list and its fragment
 * found by tag, the drawer menu label, that the drawer starts closed, and that the ad SDK logged
 * once.
 */
package pelbelia.karaoke;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends KaraokeTestBase {

    @Test
    public void launchShowsToolbarDrawerAndMusicList() {
        MainActivity activity = launch();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Music", toolbar.getTitle());
        assertNotNull(activity.findViewById(R.id.recycler_view));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Mp3Fragment") instanceof Mp3Fragment);
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        assertEquals("Music Online", nav.getMenu().findItem(R.id.nav_slideshow).getTitle().toString());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(nav));
        // The SDK class logs one line per init call under this tag, so one entry means init ran
        // exactly once during launch.
        assertEquals(1, ShadowLog.getLogsForTag("StartAppSDK").size());
    }
}
