package pelbelia.karaoke;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the song list. Filtering works in place on the same list object that was passed in,
 * so the caller's list changes too; the songs it had before the first filter are kept apart.
 */
public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.MyViewHolder> {

    private List<Song> moviesList;
    private List<Song> searchedList = new ArrayList<Song>();
    private List<Song> allSongs;

    public MovieAdapter(List<Song> moviesList) {
        this.moviesList = moviesList;
    }
    public void filter(String text) {
        // Matching is case-insensitive under the default locale, and only the title is searched.
        text = text.toLowerCase(Locale.getDefault());
        if (allSongs == null) {
            allSongs = new ArrayList<Song>(moviesList);
        }
        searchedList.clear() ;
        if (text.length() == 0) {
            // An empty query brings back every song, also those that an earlier filter removed.
            searchedList.addAll(allSongs) ;
        }
        else
        {
            for (Song song : allSongs) {
                if (song.getTitle().toLowerCase(Locale.getDefault()).contains(text) ) {
                    searchedList.add(song);
                }
            }
        }
        // Songs that do not match leave moviesList; a later, broader query brings them back.
        moviesList.clear() ;
        moviesList.addAll(searchedList) ;
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView artirst;
        public TextView timeLength;
        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            artirst = (TextView) view.findViewById(R.id.artist);
            timeLength = (TextView) view.findViewById(R.id.timeLength);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Song movie = moviesList.get(position);
        holder.title.setText(movie.getTitle());
        holder.artirst.setText(movie.getArtist());
        // The duration is turned into display text by Ultil.convertSecondToMinutes.
        holder.timeLength.setText( Ultil.convertSecondToMinutes(movie.getDuration()));
    }

    @Override
    public int getItemCount() {
        return moviesList.size();
    }
}
