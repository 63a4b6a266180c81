/*
 * Shows a VideoView with standard media controls and starts playback of the Song in its arguments
 * as soon as the view is built.
 */
package pelbelia.karaoke;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of the Song passed under "videoName", with the standard media controls.
 */
public class VideoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        // The arguments must hold a Song under "videoName"; otherwise song is null and its next
        // use fails.
        Song song = getArguments().getParcelable("videoName");
        VideoView videoView = (VideoView) view.findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(getActivity()));
        videoView.setVideoPath(song.getFullPath());
        videoView.start();
        return view;
    }
}
