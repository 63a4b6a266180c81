/*
 * Dialog with two actions for the Song stored in its arguments under "songName". The first action
 * deletes the file and its MediaStore row, then tells a parent Mp3Fragment through
 * MyDialogCloseListener. The second action shares the file. Both labels come from the first two
 * entries of the menuContext string array. Click handlers are attached in onActivityCreated, after
 * the dialog's content view exists.
 */
package pelbelia.karaoke;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class MenuContext extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.menucontext_fragment, container, false);
        getDialog().setTitle("Menu");
        return rootView;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Dialog dialog = getDialog();
        // The array needs at least two entries: menu[0] labels the delete row and menu[1] labels
        // the share row.
        final String[] menu = getActivity().getResources().getStringArray(R.array.menuContext);

        LinearLayout li1 = (LinearLayout) dialog.findViewById(R.id.txt1);
        // Each label is the first child of its LinearLayout row.
        TextView txt1 = (TextView) li1.getChildAt(0);
        txt1.setText(menu[0]);
        txt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Song item = (Song) getArguments().get("songName");
                    // With no song, the click does nothing and the dialog stays open.
                    if (item == null) return;
                    if (new File(item.getFullPath()).delete()) {
                        Toast.makeText(getActivity(), "Deleted:" + item.getFullPath(), Toast.LENGTH_SHORT).show();
                        // The MediaStore row is removed only after File.delete succeeds. It is
                        // matched on the DATA column equal to the full path, so media queries stop
                        // returning the deleted file.
                        getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{item.getFullPath()});
                        // getParentFragment returns the Mp3Fragment only when this dialog was
                        // shown through that fragment's child fragment manager.
                        Fragment parentFrag = getParentFragment();
                        if (parentFrag instanceof Mp3Fragment) {
                            ((MyDialogCloseListener) parentFrag).handleDialogClose();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Failed:" + item.getFullPath(), Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes after either outcome. An exception thrown earlier is
                    // caught below and leaves the dialog open.
                    dismiss();
                } catch (Exception e) {
                }
            }
        });

        LinearLayout li2 = (LinearLayout) dialog.findViewById(R.id.txt2);
        TextView txt2 = (TextView) li2.getChildAt(0);
        txt2.setText(menu[1]);
        txt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song item = (Song) getArguments().get("songName");
                // Shares the file at the song's full path, then closes the dialog.
                Ultil.shareAudio(item.getFullPath(), getActivity(), "");
                dismiss();
            }
        });

    }

    /**
     * Implemented by the parent fragment; it is called only after a file was actually deleted.
     */
    public interface MyDialogCloseListener {
        void handleDialogClose();
    }
}
