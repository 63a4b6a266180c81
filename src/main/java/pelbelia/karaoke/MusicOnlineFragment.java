package pelbelia.karaoke;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MusicOnlineFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MusicOnlineFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MusicOnlineFragment extends Fragment {

    WebView webview;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    ProgressDialog progress = null;
    EditText url;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    String lastUrl1;
    CircleImageView record;
    String fileName = "";
    private OnFragmentInteractionListener mListener;

    private MediaRecorder myAudioRecorder = new MediaRecorder();
    private String outputFile = "";
    boolean saving = false;

    /**
     * Builds the fragment with both strings stored in its arguments bundle, so they survive
     * re-creation by the framework.
     */
    public static MusicOnlineFragment newInstance(String param1, String param2) {
        MusicOnlineFragment fragment = new MusicOnlineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.action_search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Music Online");

        // Views are looked up on the activity, not on the inflated fragment view, so the activity
        // layout must contain R.id.webView and R.id.url by the time onActivityCreated runs.
        webview = (WebView) getActivity().findViewById(R.id.webView);
        webview.setWebViewClient(new MyBrowser());
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        url = (EditText) getActivity().findViewById(R.id.url);
        pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = pref.edit();
        lastUrl1 = pref.getString(Constant.LAST_URL, "");
        // The saved instance URL takes priority over the persisted preference. The preference URL
        // is loaded only when nothing was saved or the saved value is null.
        if (savedInstanceState != null && savedInstanceState.getString("lastUrl") != null) {
            webview.loadUrl(savedInstanceState.getString("lastUrl"));
            url.setText(savedInstanceState.getString("lastUrl"));
            url.setSelection(savedInstanceState.getString("lastUrl").length());
        } else if (lastUrl1 != null && !lastUrl1.isEmpty()) {
            webview.loadUrl(lastUrl1);
            url.setText(lastUrl1);
            url.setSelection(lastUrl1.length());
        }
        // Any tap on the address field replaces its contents with Constant.HTTP, discarding what
        // was typed, and puts the cursor at the end.
        url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                url.setText(Constant.HTTP);
                url.setSelection(url.getText().toString().length());
            }
        });
        // Only the IME "done" action loads the typed address. Returning false for other actions
        // lets the default handling run.
        url.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Ultil.hiddendKeyBoard(getActivity());
                    String urlText = url.getText().toString();
                    loadWebsite(urlText);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Loads the given address in the web view.
     *
     * @param website url
     */
    void loadWebsite(String website) {
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.loadUrl(website);
    }

    /**
     * Keeps every link navigation inside this web view, and records the last finished page in the
     * preferences and the address field.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);
            return true;
        }

        /**
         * A new dialog is created for each page start; an earlier one still showing is dismissed
         * first, so onPageFinished leaves none behind.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (progress != null) {
                progress.dismiss();
            }
            progress = new ProgressDialog(getActivity());
            progress.setMessage("Please wait...");
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            progress.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progress != null) {
                progress.dismiss();
            }

            // Pages whose URL contains Constant.BLANK, such as the one loaded in onPause, are
            // never stored as the last URL. This is what lets onResume return to the real page.
            if (!url.contains(Constant.BLANK)) {
                try {
                    editor.putString(Constant.LAST_URL, url);
                    lastUrl1 = url;
                    MusicOnlineFragment.this.url.setText(url);
                } catch (Exception e) {

                }
            }
            // Commits even when nothing was put, which writes the preferences synchronously on the
            // UI thread after every page load.
            editor.commit();
        }
    }

    public MusicOnlineFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so fields like lastUrl1, saving
        // and outputFile keep their values while views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_music_online, container, false);
        record = (CircleImageView) view.findViewById(R.id.recording);
        // Runtime permission requests exist only from API 23. Below that, the install-time grant
        // applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Constant.WRITE_EXTERNAL_STORAGE);
            }
        }

        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onPause releases the recorder and sets it to null, so it is rebuilt here with
                // the mic source before use. Without the audio permission the source can't be set.
                if(myAudioRecorder == null){
                    myAudioRecorder = new MediaRecorder();
                    try {
                        myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    }catch (Exception e){

                    }
                }

                // When saving is true, the tap stops recording; otherwise it starts a new one. The
                // flag flips on stop even if the recorder call fails, and on start once it records.
                if (saving == true) {
                    record.setImageResource(R.drawable.stopsinging);
                    saving = false;
                    Ultil.showToast("Stop recording", getActivity(), Toast.LENGTH_LONG);
                    // stop() throws RuntimeException if no valid audio was captured, for example
                    // when stopped right after start. The recorder is then still released, so the
                    // next tap builds a new one, and the media library add is skipped.
                    try {
                    myAudioRecorder.stop();
                    myAudioRecorder.reset();
                    myAudioRecorder.release();
                    myAudioRecorder = null;
                    Ultil.addRecordingToMediaLibrary(getActivity(), Ultil.getSongName(), outputFile);
                    }catch (RuntimeException stopException) {
                        if (myAudioRecorder != null) {
                            myAudioRecorder.release();
                            myAudioRecorder = null;
                        }
                    }
                    // The share prompt is offered only if the output file actually exists on disk.
                    if(outputFile != null && new File(outputFile).exists()){
                        //show alert dialog prompt sharing
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Do you want to share your karaoke?");
                        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Ultil.shareAudio(outputFile, getActivity(), lastUrl1);
                            }
                        });

                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        builder.create().show();
                    }
                } else {//start recording
                    // The file goes to the external storage root under Ultil.getSongName(). Any
                    // existing file of that name is deleted first, so an earlier take is
                    // overwritten.
                    fileName = Ultil.getSongName();
                    //Save in external storage root
                    outputFile = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + fileName;
                    //create file from SD
                    File file = new File(outputFile);
                    if (file.exists()) {//delete if file has already existed
                        file.delete();
                    }

                    // MediaRecorder requires the order source, format, encoder, output file,
                    // prepare, start. The source was set earlier, at creation or on permission
                    // grant.
                    try {
                        myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        myAudioRecorder.setOutputFile(outputFile);
                        myAudioRecorder.prepare();
                        myAudioRecorder.start();
                        Ultil.showToast("Starting recording, Please singing", getActivity(), Toast.LENGTH_LONG);
                    } catch (Exception ex) {
                        // Nothing records: the user is told, the icon and the flag stay, and the
                        // next tap starts again on a new recorder.
                        myAudioRecorder.release();
                        myAudioRecorder = null;
                        Ultil.showToast("Can not record", getActivity(), Toast.LENGTH_LONG);
                        return;
                    }

                    // The icon and the flag switch to recording once it has started.
                    record.setImageResource(R.drawable.singing);
                    saving = true;
                }
            }
        });
        // This runs after the listener is set but before the first tap, so the recorder exists
        // with the mic source set only when permission is already held or granted later. The
        // recorder that was there before is released first.
        if (myAudioRecorder != null) {
            myAudioRecorder.release();
        }
        myAudioRecorder = new MediaRecorder();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission1 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
            if (permission1 != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, Constant.RECORD_AUDIO);
            }else{
                try {
                    myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                }catch (Exception e){

                }
            }
        }else{
            try {
                myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }catch (Exception e){

            }
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes match the storage and audio requests made in onCreateView.
        switch (requestCode){
            case Constant.WRITE_EXTERNAL_STORAGE:
                // Android cancelled the audio request that onCreateView made while this one was
                // pending, so it is made now.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, Constant.RECORD_AUDIO);
                }
                break;
            case Constant.RECORD_AUDIO:
                // The mic source is set only once the audio permission is granted. Without a
                // source, the recorder cannot be prepared.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    try {
                        myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    }catch (Exception e){

                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails immediately.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the last stored page, undoing the blank page loaded in onPause.
        if (lastUrl1 != null && !lastUrl1.isEmpty()) {
            webview.loadUrl(lastUrl1);
            url.setText(lastUrl1);
            url.setSelection(lastUrl1.length());
        }
    }

    @Override
    public void onPause() {
        // Loading the blank page stops audio or video the page was playing while the fragment is
        // hidden.
        webview.loadUrl(Constant.BLANK);
        if (progress != null) {
            progress.dismiss();
        }
        // Releases the recorder without stop(), so an ongoing recording ends here. The next record
        // tap rebuilds the recorder and starts a new recording.
        if(myAudioRecorder != null){
            myAudioRecorder.reset();
            myAudioRecorder.release();
            myAudioRecorder = null;
        }
        saving = false;
        record.setImageResource(R.drawable.stopsinging);
        // outputFile starts as an empty string, so File("") does not exist and nothing is added
        // before the first recording.
        File file = new File(outputFile);
        if(file != null && file.exists()){
            Ultil.addRecordingToMediaLibrary(getActivity(), Ultil.getSongName(), outputFile);
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the last finished page so onActivityCreated can restore it after re-creation.
        outState.putString("lastUrl", lastUrl1);
        super.onSaveInstanceState(outState);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
