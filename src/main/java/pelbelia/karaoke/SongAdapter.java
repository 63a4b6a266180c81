/*
 * Builds music-list rows from song_list_row and lets MovieAdapter bind the shared fields. It then
 * tags each row with its song's path and wires the row's info control to open an InfoFragment
 * dialog for that song. The same list object is given to MovieAdapter and read here, so positions
 * agree with what the parent binds.
 */
package pelbelia.karaoke;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The music list's adapter: MovieAdapter's rows with an info control, each row tagged with its
 * song's full path so that Mp3Fragment can find the playing row.
 */
public class SongAdapter extends MovieAdapter {

    private ArrayList<Song> songs;
    private Activity activity;

    public SongAdapter(ArrayList<Song> songs, Activity activity) {
        super(songs);
        this.songs = songs;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The parent binds first; this method only adds the tag and the info click on top.
        super.onBindViewHolder(holder, position);
        // Final so that the click listener keeps this row's song; a recycled holder gets a new
        // listener on its next bind.
        final Song song = songs.get(position);
        holder.itemView.setTag(song.getFullPath());
        holder.itemView.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The song is passed as a Parcelable under the key "songName".
                bundle.putParcelable("songName", song);
                InfoFragment infoFragment = new InfoFragment();
                infoFragment.setArguments(bundle);
                // The activity must be a FragmentActivity, or this cast fails when the control is
                // tapped.
                infoFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "InfoFragment");
            }
        });
    }
}
