/*
 * Dialog that shows the path, artist and size in megabytes of the Song stored in its arguments
 * under "songName".
 */
package pelbelia.karaoke;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

public class InfoFragment extends DialogFragment {
    TextView text ;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info_dialog,
                container, false);
        getDialog().setTitle("Simple Dialog");
        text = (TextView)rootView.findViewById(R.id.txtInfo);
        Song out = (Song) getArguments().get("songName");
        text.setText(info(out));
        return rootView;
    }

    /**
     * Returns empty text for a null song. The size divides the file length by 1024 twice, so
     * 5,242,880 bytes shows as "Size: 5.00 MB". A file that doesn't exist has length 0 and shows
     * 0.00 MB. The decimal mark follows the default locale.
     */
    private String info( Song out){
        if (out == null) return  "";
        String size  = "Size: "+ String.format("%.2f",new File(out.getFullPath()).length() / 1024.0 / 1024.0) +" MB";
        return  "Path: "+out.getFullPath() + Constant.NEW_LINE+
                "Artist: "+ out.getArtist() + Constant.NEW_LINE +
                size ;
    }
}
