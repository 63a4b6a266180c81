/*
 * Plays a queue of songs in a background service with one MediaPlayer and a worker thread that
 * reports progress about once a second through local broadcasts. Each start command sets the
 * queue, the position and the starting second, then starts a new worker that first waits for the
 * previous worker to end. The worker loads a song whenever the player is not playing. Navigation
 * works through static flags: the worker ends the current song by seeking to its end, and the
 * completion listener reads the flag to choose the next song. Quit, pause or onDestroy ends the
 * loop.
 */
package pelbelia.karaoke;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

public class MusicService extends Service {

    /**
     * The play queue, replaced only when a start command carries a list; a command without one
     * keeps the last queue.
     */
    public static ArrayList<Song> listSongNames = null;
    static String currentSongName = "";
    /**
     * Request flags read by the worker and the completion listener; the completion listener clears
     * PREVIOUS, NEXT, PLAYING and SEEKING once it has chosen the song.
     */
    public static boolean PREVIOUS = false;
    public static boolean NEXT = false;
    public static boolean PLAYING = false;
    public static boolean SEEKING = false;
    public static boolean PAUSED = false;
    /**
     * Second to resume from on a SEEKING request; the worker copies it into currentRunning and
     * sets it back to 0.
     */
    public static float SEEK = 0;
    static volatile MediaPlayer mp = new MediaPlayer();
    public static volatile boolean quit = false;
    public static volatile boolean running = false;
    /** The one worker that drives the player; an older worker ends when it sees a newer one here. */
    static volatile Thread t;
    /**
     * Seconds into the current song, sent as the time extra and advanced by one on each report.
     */
    int currentRunning = 0;
    int totalTime = 0;
    String song = "";
    public static int position = 0;
    /**
     * Action of the local broadcasts that carry the time, songSinging and totalTime extras.
     */
    public static String BROADCAST_ACTION = "dfgdfgdf";

    @Override
    public void onCreate() {

    }

    private Runnable mRunnable = null;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        //check has quit value. Normally this value is FALSE
        quit = intent.getBooleanExtra(Constant.QUIT, false);
        //get all list songs from the intent
        if (intent.getParcelableArrayListExtra("listSongs") != null) {
            listSongNames = intent.getParcelableArrayListExtra("listSongs");
        }

        // An empty queue turns this command into a quit, so the new worker skips its loop.
        if (listSongNames == null || listSongNames.isEmpty()) {
            quit = true;
        }
        // Every command sets the position, 0 when absent; the worker wraps an out-of-range value
        // to 0.
        position = intent.getIntExtra("position", 0);
        // Runs when a song ends, including the end the worker forces with seekTo(duration); a
        // pending flag decides the next song, and with none set an end with SEEK at 0 moves to the
        // next position from second 0.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (PREVIOUS) {
                    PREVIOUS = false;
                    // At position 0, PREVIOUS stays on the first song.
                    if (position > 0) {
                        position--;
                    } else {
                        position = 0;
                    }
                    if (position < listSongNames.size()) {
                        song = listSongNames.get(position).getFullPath();
                    }
                    return;
                }

                if (NEXT) {
                    NEXT = false;
                    // With 3 songs at position 2, NEXT makes position 3, which picks no song here;
                    // the worker then wraps it to 0 and loads the first song.
                    if (position > listSongNames.size()) {
                        position--;
                    } else {
                        position++;
                    }

                    if (position < listSongNames.size()) {
                        song = listSongNames.get(position).getFullPath();
                    }
                    return;
                }

                if (PLAYING) {
                    PLAYING = false;
                    if (position < listSongNames.size()) {
                        song = listSongNames.get(position).getFullPath();
                    }
                    return;
                }

                if (SEEKING) {
                    SEEKING = false;
                    if (position < listSongNames.size()) {
                        song = listSongNames.get(position).getFullPath();
                    }
                    return;
                }

                if (SEEK == 0) {
                    position++;
                    currentRunning = 0;
                }

                if (position < listSongNames.size()) {
                    song = listSongNames.get(position).getFullPath();
                }
            }
        });

        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
            }
        });

        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mpp) {
                PAUSED = false;
                // The duration is in milliseconds and is reported in whole seconds: 215400 gives
                // 215.
                totalTime = mpp.getDuration() / 1000;
            }
        });

        // Captured before t is replaced, so the new worker can join the worker of the earlier
        // command.
        final Thread previous = t;
        mRunnable = new Runnable() {
            public void run() {
            // A worker still running from an earlier command ends at its next tick; this one then
            // plays its own command's song from its own second.
            if (previous != null) {
                try {
                    previous.join();
                } catch (InterruptedException e) {
                }
                // Stops whatever the earlier worker left playing, so the loop below loads this
                // command's song through playSong.
                mp.reset();
            }
            if (listSongNames != null && !listSongNames.isEmpty()) {
                if (position >= listSongNames.size()) {
                    position = 0;
                }
                song = listSongNames.get(position).getFullPath();
            }
                final Intent broadcastIntent = new Intent(BROADCAST_ACTION);
                // Starting second comes from the seek extra, 0 when absent.
                currentRunning = intent.getIntExtra("seek", 0);
            // Runs until a newer worker replaces this one, quit is set or the queue empties; each
            // pass either reports progress or, when nothing plays, loads the song.
            while (t == Thread.currentThread() && !quit && listSongNames != null && !listSongNames.isEmpty()) {
                    if (position >= listSongNames.size()) {
                        position = 0;
                        song = listSongNames.get(position).getFullPath();
                    }
                    if (mp.isPlaying()) {
                        try {
                            running = true;
                            // A navigation request ends the current song by seeking to its end, so
                            // the completion listener picks the next song; the count restarts at 0
                            // for it.
                            if (NEXT || PREVIOUS || PLAYING) {
                                mp.seekTo(mp.getDuration());
                                SEEK = 0;
                                currentRunning = 0;
                            } else {
                                // Pausing sets quit, so this worker ends and a later start command
                                // must begin a new one.
                                if (PAUSED) {
                                    quit = true;
                                    mp.seekTo(mp.getDuration());
                                    break;
                                }
                                // A seek restarts the same song: the completion listener keeps the
                                // position, and playSong starts it at currentRunning seconds.
                                if (SEEKING) {
                                    mp.seekTo(mp.getDuration());
                                    currentRunning = (int) SEEK;
                                    SEEK = 0;
                                } else if (quit) {
                                    mp.seekTo(mp.getDuration());
                                }
                            }

                            // The value sent is the one before the increment: time 10 is sent,
                            // then currentRunning becomes 11.
                            broadcastIntent.putExtra("time", currentRunning++);
                            broadcastIntent.putExtra("songSinging", currentSongName);
                            broadcastIntent.putExtra("totalTime", totalTime);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);

                            synchronized (this) {
                                wait(1000);
                                // On quit, on pause, or after onDestroy clears running, a report
                                // of zeros with an empty song name goes out and the service stops
                                // itself.
                                if (quit == true || !running || PAUSED) {
                                    currentRunning = 0;
                                    broadcastIntent.putExtra("time", 0);
                                    broadcastIntent.putExtra("songSinging", "");
                                    broadcastIntent.putExtra("totalTime", 0);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                                    stopSelf();
                                    break;
                                }
                                // still playing: keep reporting progress without restarting the song
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached when nothing is playing: at the start, after a song ended or after a
                    // forced end; it loads the song and second chosen above.
                    playSong(song, currentRunning);
                }

            }
        };
        t = new Thread(mRunnable);
        t.start();

        // The system does not restart the service after killing it; only a new start command runs
        // it again.
        return Service.START_NOT_STICKY;
    }

    private void playSong(String song, int currentRunning) {
        try {
            if (listSongNames == null || listSongNames.isEmpty()) {
                return;
            }
            // An empty path falls back to the first song of the queue.
            if (song == null || "".equals(song)) {
                song = listSongNames.get(0).getFullPath();
            }

            // This path is what the worker broadcasts as songSinging.
            currentSongName = song;
            mp.reset();
            mp.setDataSource(song);
            mp.prepare();
            // Seconds to milliseconds: currentRunning 45 starts the song at 45000.
            mp.seekTo(currentRunning * 1000);
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A song that can't be loaded is tried again after a second, not in a busy loop.
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
        }
    }

    void reset() {
        if (mp != null) {
            // A player that was never prepared can't pause or stop; reset works in any state.
            try {
                mp.pause();
                mp.stop();
            } catch (IllegalStateException e) {
            }
            mp.reset();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing running and setting quit ends the worker at its next check; reset then stops
        // the player.
        running = false;
        quit = true;
        reset();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only start commands drive the service.
        return null;
    }


}
