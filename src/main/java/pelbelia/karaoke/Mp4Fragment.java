/*
 * Lists the device's videos from the MediaStore as karaoke songs, lets the user search them, and
 * opens one for playback. dumpVideos refills movieList and its unfiltered copy allMovies on every
 * resume, and search filters allMovies into a new movieList and rebuilds the adapter. A tap puts a
 * VideoFragment holding the chosen song into content_main on the back stack, and a long press
 * opens the MenuContext dialog for that song. The list is emptied on pause and stop and filled
 * again on the next resume.
 */
package pelbelia.karaoke;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Filtering runs on every text change; submitting adds nothing.
 */
public class Mp4Fragment extends Fragment implements SearchView.OnQueryTextListener {
    private RecyclerView recyclerView;
    private MovieAdapter mAdapter;
    /**
     * The list the adapter shows. search replaces it, and pause and stop clear it.
     */
    private List<Song> movieList = new ArrayList<>();
    /**
     * Unfiltered copy filled by dumpVideos; search reads from it.
     */
    private List<Song> allMovies = new ArrayList<>();
    /**
     * Running 1-based number given to each video as it is read, so the first video gets 1.
     */
    int countSong = 0;
    FragmentManager manager;
    FragmentTransaction transaction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mp4_fragment, container, false);
        // Without this, onPrepareOptionsMenu never runs and the search box stays unhooked.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onStop() {
        if (movieList != null) {
            movieList.clear();
        }
        super.onStop();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("KaraOke");
        // The list view is looked up through the activity, which works here because
        // onActivityCreated runs after the view exists. The adapter made here is the one
        // dumpVideos notifies on the first resume.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view1);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mAdapter = new MovieAdapter(movieList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplication().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity().getApplicationContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                Song song = movieList.get(position);
                Bundle bundle = new Bundle();
                // view is the tapped row, wherever the list is scrolled.
                if(view!=null){
                    view.setBackgroundColor(getResources().getColor(R.color.colorRunning));
                }
                bundle.putParcelable("videoName", song);
                VideoFragment fragment = new VideoFragment();
                manager = getFragmentManager();
                transaction = manager.beginTransaction();
                fragment.setArguments(bundle);
                // The video screen replaces this list inside content_main and goes on the back
                // stack, so Back returns here, and onResume reloads the list.
                transaction.replace(R.id.content_main, fragment);
                transaction.addToBackStack(null);
                transaction.commit();

            }

            @Override
            public void onLongClick(View view, final int position) {
                // The dialog receives the song under "songName" together with its row position.
                Bundle bundle = new Bundle();
                bundle.putParcelable("songName", movieList.get(position));
                bundle.putInt("position", position);
                FragmentManager manager = getChildFragmentManager();
                MenuContext menuContext = new MenuContext();
                menuContext.setArguments(bundle);
                menuContext.show(manager, "MenuContext");
            }
        }));
    }

    /**
     * Same case-insensitive title-or-artist match as the audio list, so an empty query restores
     * every video. For example, "love" keeps a video whose artist is "Lovebirds". A new adapter is
     * built because movieList now refers to a new list.
     */
    void search(String text) {
        movieList.clear();
        ArrayList<Song> newlist = new ArrayList<>();
        text = text.toLowerCase();
        for (int i = 0; i < allMovies.size(); i++) {
            if (allMovies.get(i).getTitle().toLowerCase().contains(text) || allMovies.get(i).getArtist().toLowerCase().contains(text)) {
                newlist.add(allMovies.get(i));
            }
        }
        movieList = newlist;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new MovieAdapter(movieList);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns false and does nothing else, because filtering has already run on each
        // keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        search(newText);
        return true;
    }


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
        // Emptying the list here means it is rebuilt from the MediaStore each time the screen
        // returns.
        movieList.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload runs first, so the empty-list message reflects what the device holds at this
        // moment.
        dumpVideos();
        if (movieList == null || movieList.isEmpty()) {
            Toast.makeText(getActivity(), "You have no karaoke song", Toast.LENGTH_SHORT).show();
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new MovieAdapter(movieList);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Columns are read by their order in the projection: 0 is the path, 1 the display name and 3
     * the duration, while the artist is looked up by column name. MediaStore durations are in
     * milliseconds, so 215500 becomes 215 by integer division. A null cursor leaves both lists
     * empty.
     */
    private void dumpVideos() {
        if(movieList!=null) movieList.clear();
        if(allMovies!=null) allMovies.clear();
        countSong = 0;
        final String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.DURATION};
        final Cursor videoCursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        String title;
        if (videoCursor != null) {
            while (videoCursor.moveToNext()) {
                countSong++;
                title = videoCursor.getString(1);
                String artist = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.ARTIST));
                movieList.add(new Song(title, countSong, videoCursor.getString(0), artist, videoCursor.getInt(3) / 1000));
            }
            videoCursor.close();
            // allMovies is filled only after the whole cursor has been read, so both lists hold
            // the same Song objects in the same order.
            allMovies.addAll(movieList);
        }
        // Notifies the adapter from onActivityCreated; onResume then swaps in a new one that wraps
        // movieList.
        mAdapter.notifyDataSetChanged();
    }
}
