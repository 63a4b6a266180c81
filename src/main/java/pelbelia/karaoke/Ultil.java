package pelbelia.karaoke;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Static helpers shared by the screens and services.
 */
public class Ultil {

    public static void hiddendKeyBoard(Activity activity) {
        // With no focused view there is no window token to hide from, and nothing happens.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void Vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 ms.
        vibrator.vibrate(500);
    }

    public static void share(String text, String title, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static void shareAudio(String path, Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, "Share"));
    }

    public static void showToast(String text, Context context, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * The file name of a recording; each new take replaces the last one.
     */
    public static String getSongName() {
        return Constant.MY_KARAOKE + Constant.MY_KARAOKE_EXTENDS;
    }

    /**
     * Adds a recording to the media store as audio, so that the song lists find it. The same file
     * is added again on every pause of the recording screen, so its older row is dropped first.
     */
    public static void addRecordingToMediaLibrary(Activity activity, String name, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, name);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/3gpp");
        values.put(MediaStore.Audio.Media.DATA, path);
        ContentResolver resolver = activity.getContentResolver();
        // The delete matches this exact path only, so rows for other files stay.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{path});
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Refills list and fullCopy with the media store's audio, or in karaoke mode with the app's
     * own recordings only. The duration is turned from milliseconds into seconds.
     */
    public static void getListSongs(Activity activity, ArrayList<Song> list, ArrayList<Song> fullCopy, SongAdapter adapter) {
        // Both lists are emptied even when the query gives no cursor, so a failed query leaves
        // them empty, not stale.
        list.clear();
        fullCopy.clear();
        String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION};
        // Karaoke mode keeps paths that end in a separator plus the recording's name: "%" lets any
        // folder come first, and the separator keeps longer names that only end the same way out.
        String selection = MainActivity.MY_KARAOKE ? MediaStore.Audio.Media.DATA + " like ?" : null;
        String[] args = MainActivity.MY_KARAOKE ? new String[]{"%" + File.separator + getSongName()} : null;
        Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 title, 1 id, 2 path, 3 artist, 4
                // duration. Integer division drops the rest: 215900 ms gives 215.
                list.add(new Song(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4) / 1000));
            }
            cursor.close();
        }
        // fullCopy gets the same Song objects in the same order, filled only after list is
        // complete.
        fullCopy.addAll(list);
        // The first load runs before the fragment has made its adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Seconds as minutes and seconds: 215 gives "3:35".
     */
    public static String convertSecondToMinutes(int seconds) {
        // Seconds are padded to two digits: 125 gives "2:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
