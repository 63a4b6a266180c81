/*
 * Shows the device's audio songs in a searchable list and drives MusicService from it. Songs are
 * loaded by Ultil.getListSongs into songList and allSongs on each resume, and the list, search and
 * long-press menu all work on songList. The service is controlled in two ways: by an Intent that
 * starts it with the list, a position and a seek offset, or by its public static fields (PLAYING,
 * NEXT, PREVIOUS, PAUSED, SEEK, SEEKING, position), which the buttons and seek bar set directly.
 * Progress comes back as local broadcasts that updateData uses to move the seek bar, swap the
 * play/pause icon and highlight the row whose view tag equals the playing song's path. A phone
 * listener stops the service while a call rings or is active.
 */
package pelbelia.karaoke;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.startapp.android.publish.adsCommon.StartAppAd;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as its own search, seek bar, click and dialog-close listener, so every callback below is
 * wired to this one object.
 */
public class Mp3Fragment extends Fragment implements SearchView.OnQueryTextListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, MenuContext.MyDialogCloseListener {

    /**
     * Emptying songList on stop is safe because onResume fills it again before the list is shown.
     */
    @Override
    public void onStop() {
        if (songList != null) {
            songList.clear();
        }
        super.onStop();
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Nothing is done here for either value of fromUser; the chosen position is handed over
        // only when the touch ends, in onStopTrackingTouch.
        if (fromUser == false) return;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The value is in the seek bar's own units, whose max updateData takes from the broadcast
        // "totalTime" extra.
        MusicService.SEEKING = true;
        MusicService.SEEK = seekBar.getProgress();
    }

    /**
     * Listens for call state changes. It is created and registered once in onResume and
     * unregistered in onDestroy.
     */
    class TeleListener extends PhoneStateListener {

        /**
         * With false it does nothing. With true it disables the seek bar, shows the play icon,
         * clears running and stops MusicService. The stop is skipped when the fragment has no
         * activity, but the UI fields are still changed.
         */
        private void StopPlaying(boolean stop) {
            if (stop) {
                seekBar.setEnabled(false);

                imgStop_Start.setImageResource(android.R.drawable.ic_media_play);
                running = false;

                if (getActivity() != null) {
                    intent = new Intent(getActivity(), MusicService.class);
                    getActivity().stopService(intent);
                }
            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                // Idle passes false, so playback stays stopped after a call ends until the user
                // presses play again.
                case TelephonyManager.CALL_STATE_IDLE:
                    StopPlaying(false);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    StopPlaying(true);
                    break;
                // Off-hook covers both an answered call and a dialled one, so ringing and talking
                // both stop the service.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    StopPlaying(true);
                    break;
            }
        }
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Play/pause, next and previous buttons, all routed to onClick below.
     */
    CircleImageView imgStop_Start, imgnext, imgPrevious;
    private SeekBar seekBar;
    private RecyclerView recyclerView;
    private SongAdapter mAdapter;
    /**
     * The list the adapter shows and that the service is started with. Search replaces this
     * reference, so the adapter has to be rebuilt whenever it changes.
     */
    private ArrayList<Song> songList = new ArrayList<>();
    /**
     * Full unfiltered copy that search filters from; it must be filled alongside songList or
     * search finds nothing.
     */
    private ArrayList<Song> allSongs = new ArrayList<>();
    /**
     * Index in songList of the row last tapped.
     */
    int currentSong = 0;
    Intent intent;
    /**
     * Full path of the song named in the last broadcast, or "" when that extra is absent. It is
     * matched against each row's getFullPath to find the row to highlight.
     */
    String songSinging = "";
    /**
     * Last non-zero "totalTime" extra, which also becomes the seek bar's max.
     */
    int totalTime = 0;
    /**
     * True once the playing row has been coloured. Scrolling, taps and next/previous clear it so
     * that the next broadcast colours the new row.
     */
    boolean updated = false;
    /**
     * Whether this screen treats the song as playing. It chooses which branch the play/pause
     * button takes and lets the buttons work even when the list is empty.
     */
    boolean running = false;
    /**
     * Stays null until the first onResume registers a listener, which keeps the registration to
     * one.
     */
    TeleListener callStateListener;

    public Mp3Fragment() {
        // Required empty public constructor
    }

    public static Mp3Fragment newInstance(String param1, String param2) {
        Mp3Fragment fragment = new Mp3Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.mp3_fragment, container, false);
        // Without this call onPrepareOptionsMenu is never called, and the search box would not be
        // hooked to this fragment.
        setHasOptionsMenu(true);
        // Every new view starts with both lists empty, and onResume loads them.
        songList.clear();
        allSongs.clear();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        imgStop_Start = (CircleImageView) view.findViewById(R.id.imgStopStart);
        imgnext = (CircleImageView) view.findViewById(R.id.imgnext);
        imgPrevious = (CircleImageView) view.findViewById(R.id.imgPrevious);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        // The bar stays disabled until updateData receives a broadcast with a time of 2 or more.
        seekBar.setEnabled(false);
        imgStop_Start.setOnClickListener(this);
        imgnext.setOnClickListener(this);
        imgPrevious.setOnClickListener(this);

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Rows are recycled while scrolling, so each visible row whose tag matches a song has its
        // background reset to the normal colour. onScrolled also clears updated, so the next
        // broadcast colours the playing row again.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                // The size check guards songList.get(i) when the list has been cleared or filtered
                // to fewer entries than the layout still shows.
                for (int i = firstVisibleItemPosition; i < lastVisibleItemPosition; i++) {
                    if (songList != null && songList.size() > lastVisibleItemPosition) {
                        if (recyclerView.findViewWithTag(songList.get(i).getFullPath()) != null) {
                            recyclerView.findViewWithTag(songList.get(i).getFullPath()).setBackgroundColor(getResources().getColor(R.color.colorBG));
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updated = false;
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                for (int i = firstVisibleItemPosition; i < lastVisibleItemPosition; i++) {
                    if (songList != null && songList.size() > lastVisibleItemPosition) {
                        if (recyclerView.findViewWithTag(songList.get(i).getFullPath()) != null) {
                            recyclerView.findViewWithTag(songList.get(i).getFullPath()).setBackgroundColor(getResources().getColor(R.color.colorBG));
                        }
                    }
                }
            }
        });

        // RecyclerTouchListener reports taps and long presses with the adapter position of the
        // row.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity().getApplicationContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                Ultil.hiddendKeyBoard(getActivity());
                // A position past the end can arrive after songList has been cleared or filtered,
                // and it is ignored.
                if(position >= songList.size()){
                    return;
                }
                songList.get(position).setPlaying(true);
                currentSong = position;
                intent = new Intent(getActivity(), MusicService.class);
                intent.putExtra("position", position);
                // If the service is already running, the new position goes straight into its
                // static fields with PLAYING raised, and the Intent built above is not sent.
                // Clearing updated lets the new row be highlighted.
                if (MusicService.running) {
                    MusicService.PLAYING = true;
                    MusicService.position = position;
                    updated = false;
                } else {
                    resetValues();
                    intent.putParcelableArrayListExtra("listSongs", songList);
                    getActivity().getApplicationContext().startService(intent);
                }
            }

            @Override
            public void onLongClick(View view, final int position) {
                // Long presses outside the current list are ignored.
                if (songList==null || songList.isEmpty() || position >= songList.size()) {
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putParcelable("songName", songList.get(position));
                bundle.putInt("position", position);
                // The dialog carries the song and its position and is shown on the child manager.
                // This fragment implements MenuContext.MyDialogCloseListener, whose
                // handleDialogClose reloads the list.
                FragmentManager manager = getChildFragmentManager();
                MenuContext menuContext = new MenuContext();
                menuContext.setArguments(bundle);
                menuContext.show(manager, "MenuContext");
            }
        }));
        // The ad appears only when MainActivity.MY_KARAOKE is false. The same flag chooses the
        // action-bar title in onActivityCreated.
        if (!MainActivity.MY_KARAOKE) {
            StartAppAd.showAd(getActivity());
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!MainActivity.MY_KARAOKE) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Music");
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("My KaraOke");
        }
    }


    /**
     * Lowers the play, next and previous flags, so a freshly started service is launched with none
     * of them raised.
     */
    void resetValues() {
        MusicService.PLAYING = false;
        MusicService.NEXT = false;
        MusicService.PREVIOUS = false;
    }

    /**
     * Submitting runs the same filter that every keystroke runs. Returning false leaves the
     * SearchView to its default submit handling.
     */
    public boolean onQueryTextSubmit(String query) {
        search(query);
        return false;
    }

    /**
     * Case-insensitive substring match on title or artist over allSongs, so an empty query brings
     * back every song. For example, "ab" keeps a song titled "Abba Gold". A new adapter is needed
     * because songList now refers to a new list.
     */
    void search(String text) {
        // Clearing before reassignment also empties whatever list the old adapter still holds.
        songList.clear();
        ArrayList<Song> newlist = new ArrayList<>();
        text = text.toLowerCase();
        for (int i = 0; i < allSongs.size(); i++) {
            if (allSongs.get(i).getTitle().toLowerCase().contains(text) || allSongs.get(i).getArtist().toLowerCase().contains(text)) {
                newlist.add(allSongs.get(i));
            }
        }
        songList = newlist;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new SongAdapter(songList, getActivity());
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // The service gets its own copy, as this fragment clears songList when it pauses.
        MusicService.listSongNames = new ArrayList<>(songList);
        Log.i("Running", "__" + songList.size());
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        search(newText);
        return true;
    }


    /**
     * Runs whenever the menu is prepared, so the search box is attached to this fragment each time
     * its menu shows.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so progress broadcasts reach this fragment
        // only while it is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        // The list is emptied and the adapter told about it, so a paused screen shows no rows
        // until onResume loads them again.
        songList.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // From API 23 on, storage access needs a runtime grant. Without it a request is made and
        // loading waits for onRequestPermissionsResult. With it, or on older versions, songs load
        // at once.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constant.READ_EXTERNAL_STORAGE);
            } else {
                Ultil.getListSongs(getActivity(), songList, allSongs, mAdapter);
            }
        } else {
            Ultil.getListSongs(getActivity(), songList, allSongs, mAdapter);
        }
        // A new adapter is made on every resume so it wraps the current songList instance.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new SongAdapter(songList, getActivity());
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(MusicService.BROADCAST_ACTION));
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // One listener per fragment: registered on the first resume and kept until onDestroy, so
        // a call also stops the music while the screen is paused.
        if (callStateListener == null) {
            callStateListener = new TeleListener();
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (callStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE ends call callbacks for this fragment's listener, which up to here
            // stayed active through pauses.
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Answers both the request in onResume and MainActivity's request, which holds several
            // permissions, so the storage one is looked up.
            case Constant.READ_EXTERNAL_STORAGE:
                int storage = Arrays.asList(permissions).indexOf(Manifest.permission.READ_EXTERNAL_STORAGE);
                // storage is -1 when the result does not list the permission, and the first test
                // catches that before grantResults is indexed. For example, permissions {CAMERA,
                // READ_EXTERNAL_STORAGE} gives index 1, so grantResults[1] is read.
                if (storage >= 0 && grantResults[storage] == PackageManager.PERMISSION_GRANTED) {
                    Ultil.getListSongs(getActivity(), songList, allSongs, mAdapter);
                }
                break;
        }
    }


    @Override
    public void onClick(View v) {
        // With nothing playing and no songs, every button only shows a message. While running, the
        // buttons still act even if the list is empty.
        if (running == false && (songList == null || songList.isEmpty())) {
            Toast.makeText(getActivity(), "You have no record", Toast.LENGTH_LONG).show();
            return;
        }
        switch (v.getId()) {
            case R.id.imgnext:
                // Next and previous only set flags in MusicService: one direction is raised, the
                // other is lowered, PLAYING is cleared, and updated is reset so that the next
                // song's row gets highlighted.
                MusicService.NEXT = true;
                MusicService.PREVIOUS = false;
                MusicService.PLAYING = false;
                updated = false;
                break;
            case R.id.imgPrevious:
                MusicService.PREVIOUS = true;
                MusicService.NEXT = false;
                MusicService.PLAYING = false;
                updated = false;
                break;
            case R.id.imgStopStart:
                // Pausing does not stop the service. It raises PAUSED and saves the seek bar
                // position in SEEK for the resume branch below.
                if (running) {

                    seekBar.setEnabled(false);

                    imgStop_Start.setImageResource(android.R.drawable.ic_media_play);
                    running = false;
                    MusicService.PAUSED = true;
                    MusicService.SEEK = seekBar.getProgress();

                } else {

                    // Resuming starts the service again with the current list,
                    // MusicService.position and the saved offset.
                    imgStop_Start.setImageResource(android.R.drawable.ic_media_pause);
                    running = true;
                    MusicService.PAUSED = false;
                    intent = new Intent(getActivity().getBaseContext(), MusicService.class);
                    intent.putParcelableArrayListExtra("listSongs", songList);
                    intent.putExtra("position", MusicService.position);
                    // The service starts at the "seek" extra; SEEK is cleared so that the song
                    // still moves on to the next one at its natural end.
                    intent.putExtra("seek", (int) MusicService.SEEK);
                    MusicService.SEEK = 0;
                    getActivity().getApplicationContext().startService(intent);
                }
                break;
        }
    }

    /**
     * Called for every progress broadcast. While PAUSED it only clears running, so a paused screen
     * keeps its last seek bar state. Otherwise it reads the playing path, total and time, then
     * either resets the controls or shows the playing state, and finally highlights the playing
     * row.
     */
    private void updateData(Intent intent) {
        if (MusicService.PAUSED) {
            running = false;
            return;
        }
        songSinging = intent.getStringExtra("songSinging");
        if (songSinging == null) {
            songSinging = "";
        }
        // A totalTime of 0 keeps the previous max, and a missing extra reads as 1. For example,
        // totalTime 215 sets the max to 215, and a time of 100 then puts the thumb a little before
        // the middle.
        if (intent.getIntExtra("totalTime", 1) != 0) {
            totalTime = intent.getIntExtra("totalTime", 1);
            seekBar.setMax(totalTime);
        }
        seekBar.setProgress(intent.getIntExtra("time", 0));
        running = true;

        // A time below 2, or a missing time extra (read with default 1), counts as stopped: max 0,
        // disabled bar, play icon, and every matching row reset to the normal colour. A time of 1
        // resets; a time of 2 shows the pause icon.
        if (intent.getIntExtra("time", 1) < 2) {
            seekBar.setMax(0);
            seekBar.setEnabled(false);
            updated = false;
            running = false;
            imgStop_Start.setImageResource(android.R.drawable.ic_media_play);
            for (int i = 0; i < songList.size(); i++) {
                if (recyclerView.findViewWithTag(songList.get(i).getFullPath()) != null) {
                    recyclerView.findViewWithTag(songList.get(i).getFullPath()).setBackgroundColor(getResources().getColor(R.color.colorBG));
                }
            }
        } else {
            imgStop_Start.setImageResource(android.R.drawable.ic_media_pause);
            if (seekBar.isEnabled() == false) {
                seekBar.setEnabled(true);
            }
        }
        // The title is set whenever a song matches, even if its row is off screen. updated becomes
        // true only when the row's view is found, so later broadcasts keep retrying until it is
        // visible.
        if (updated == false) {
            for (int i = 0; i < songList.size(); i++) {
                if (songSinging.equals(songList.get(i).getFullPath())) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(songList.get(i).getTitle());
                    if (recyclerView.findViewWithTag(songSinging) != null) {
                        recyclerView.findViewWithTag(songSinging).setBackgroundColor(getResources().getColor(R.color.colorRunning));
                        updated = true;
                    }
                }
            }
        }
    }

    /**
     * Runs when the long-press dialog closes and reloads songList and allSongs through
     * Ultil.getListSongs with the current adapter.
     */
    @Override
    public void handleDialogClose() {
        Ultil.getListSongs(getActivity(), songList, allSongs, mAdapter);
    }

    /**
     * Passes each MusicService.BROADCAST_ACTION intent to updateData. It is registered in onResume
     * and unregistered in onPause.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData(intent);
        }
    };
}
