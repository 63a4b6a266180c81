/*
 * Main screen of the app. On start it sets up the StartApp SDK, the toolbar and the navigation
 * drawer, asks for any missing permissions on Android 6.0 and later, and puts an Mp3Fragment into
 * content_main when that area is empty. Drawer items swap the fragment in content_main by tag,
 * open dialogs or links, or end the process; most of them stop MusicService first. The static
 * MY_KARAOKE flag is set before the next Mp3Fragment is made. Permission results are passed on to
 * the song, video and online fragments that are attached.
 */
package pelbelia.karaoke;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, MusicOnlineFragment.OnFragmentInteractionListener {
    /**
     * Static, so it outlives this activity instance. Every drawer click resets it to false, and
     * only nav_karaoke sets it true.
     */
    public static boolean MY_KARAOKE = false;
    FragmentTransaction transaction;
    /**
     * The last Mp4Fragment shown; it is reused from the fragment manager by tag while the manager
     * still holds it.
     */
    private Mp4Fragment fragment4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is set up with Constant.APP_ID before any layout is set, and its splash ad is
        // turned off.
        StartAppSDK.init(this, Constant.APP_ID, true);
        StartAppAd.disableSplash();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorToolbar));
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Makes the toolbar toggle icon match the drawer's current open or closed state.
        toggle.syncState();
        // Runtime permissions exist only from Android 6.0 (M). Older versions grant them at
        // install, so no request is made there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions();
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        FragmentManager fm = getSupportFragmentManager();
        transaction = fm.beginTransaction();

         // Reuses an Mp3Fragment the manager still holds under its tag and otherwise makes a new
         // one.
         Mp3Fragment nextFrag = (Mp3Fragment) fm.findFragmentByTag("Mp3Fragment");
        if (nextFrag == null) {
            nextFrag = Mp3Fragment.newInstance("", "");
        }
        // A screen restored with the activity, as after a rotation, stays; only an empty content
        // area gets the Music list.
        if (fm.findFragmentById(R.id.content_main) == null) {
            FragmentTransaction tt = fm.beginTransaction();
            tt.replace(R.id.content_main, nextFrag, "Mp3Fragment");
            tt.commit();
        }
    }


    private boolean checkAndRequestPermissions() {
        // Android cancels a request made while another one is pending, so the missing permissions
        // are asked for in one request, under the READ_EXTERNAL_STORAGE code that Mp3Fragment
        // answers by loading the songs.
        List<String> missing = new ArrayList<>();
        int permissionReadPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (permissionReadPhonePermission != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_PHONE_STATE);
        }
        // INTERNET, ACCESS_NETWORK_STATE and VIBRATE are normal permissions granted at install, so
        // most devices pass these checks.
        int permissionInternet = ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET);
        if (permissionInternet != PackageManager.PERMISSION_GRANTED) {
            missing.add(android.Manifest.permission.INTERNET);
        }

        int permissionANS = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE);
        if (permissionANS != PackageManager.PERMISSION_GRANTED) {
            missing.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
        }
        int read_external_storage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (read_external_storage != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.VIBRATE);
        }
        // When every permission is already held, nothing is requested and no result callback
        // arrives.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), Constant.READ_EXTERNAL_STORAGE);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof Mp3Fragment) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                if (fragment instanceof VideoFragment) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                if (fragment instanceof MusicOnlineFragment)
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Stops MusicService before the normal back handling pops the back stack or closes the
            // activity.
            stopMusic();
            super.onBackPressed();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // search_src_text is the SearchView's own inner text field.
        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        try {
            // The cursor is set through reflection on TextView's private mCursorDrawableRes field.
            // If the field is missing or can't be set, the exception is dropped and the default
            // cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor); //Use the custom cursor drawable for the search field
        } catch (Exception e) {
        }
        searchView.setQueryHint("Search song name, or artist");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    void stopMusic() {
        // Stopping a service that isn't running just returns false, so callers need no check
        // first.
        Intent intent = new Intent(this, MusicService.class);
        stopService(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Ultil.hiddendKeyBoard(this);
        int id = item.getItemId();
        // Reset on every drawer click, so only the karaoke item leaves the flag on.
        MY_KARAOKE = false;
        if (id == R.id.nav_camera) {
            stopMusic();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tt = fm.beginTransaction();
            // The video screen is reused by tag and goes on the back stack, so Back returns to the
            // screen before it.
            fragment4 = (Mp4Fragment) fm.findFragmentByTag("Mp4Fragment");
            if (fragment4 == null) {
                fragment4 = new Mp4Fragment();
            }
            tt.replace(R.id.content_main, fragment4, "Mp4Fragment");
            tt.addToBackStack("Mp4Fragment");
            tt.commit();
        } else if (id == R.id.nav_map3) {
            MY_KARAOKE = false;
            stopMusic();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tt = fm.beginTransaction();
            // Any existing Mp3Fragment is removed in its own transaction and a fresh one replaces
            // content_main. The list is built anew with MY_KARAOKE false, and this step is not
            // added to the back stack.
            Mp3Fragment finded = (Mp3Fragment) fm.findFragmentByTag("Mp3Fragment");
            if (finded != null) {
                tt.remove(finded);
                tt.commit();
            }
            Mp3Fragment nextFrag = Mp3Fragment.newInstance("", "");
            FragmentTransaction tt1 = fm.beginTransaction();
            tt1.replace(R.id.content_main, nextFrag, "Mp3Fragment");
            tt1.commit();
        } else if (id == R.id.nav_gallery) {
            FragmentManager fm = getSupportFragmentManager();
            // Unlike the screen items, this one leaves MusicService running; the sleep dialog
            // opens over the current screen.
            SleepDialog sampleDialog = new SleepDialog();
            sampleDialog.show(fm, "Sample Fragment");
        } else if (id == R.id.nav_slideshow) {
            stopMusic();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tt = fm.beginTransaction();
            // The online screen is reused by tag when the manager still holds it and goes on the
            // back stack.
            Fragment finded = fm.findFragmentByTag("MusicOnlineFragment");
            if (finded == null) {
                finded = new MusicOnlineFragment();
            }
            tt.replace(R.id.content_main, finded, "MusicOnlineFragment");
            tt.addToBackStack("MusicOnlineFragment");
            tt.commit();
        } else if (id == R.id.nav_manage) {
            // Sets the static quit flags of both services and vibrates, then System.exit ends the
            // whole process without the usual activity teardown.
            MusicService.quit = true;
            SleepService.quit = true;
            Ultil.Vibrate(this);
            System.exit(0);
        } else if (id == R.id.nav_share) {
            // Shares the app's store link.
            Ultil.share(Constant.URL, "share", this);
        } else if (id == R.id.privacy_policy) {
            // Opens the privacy policy in whichever app handles ACTION_VIEW for web links.
            Uri webpage = Uri.parse(Constant.privacy_policy);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        } else if (id == R.id.nav_karaoke) {
            // Does the same rebuild as nav_map3, but MY_KARAOKE is set true before the new
            // Mp3Fragment is created.
            MY_KARAOKE = true;
            stopMusic();
            FragmentManager fm = getSupportFragmentManager();
            Mp3Fragment finded = (Mp3Fragment) fm.findFragmentByTag("Mp3Fragment");
            FragmentTransaction tt = fm.beginTransaction();

            if (finded != null) {
                tt.remove(finded);
                tt.commit();
            }
            Mp3Fragment nextFrag = Mp3Fragment.newInstance("", "");
            FragmentTransaction tt1 = fm.beginTransaction();
            tt1.replace(R.id.content_main, nextFrag, "Mp3Fragment");
            tt1.commit();
        } else if (id == R.id.nav_send) {
            // Opens the app's store page.
            Uri webpage = Uri.parse(Constant.URL);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        }

        // The drawer closes after every item, including those that only open a dialog or another
        // app.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }




}
