package pelbelia.karaoke;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SleepService extends Service {

    public static volatile boolean quit = false;
    public static volatile boolean cancel = false;
    /**
     * Sleep delay in minutes, shared with SleepDialog. 0 means nothing is scheduled.
     */
    public static int TIME_SLEEP = 0;
    int count = 0;
    /** The one countdown thread; an older one ends when it sees a newer one here. */
    volatile Thread t;

    public SleepService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        quit = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With TIME_SLEEP at 0, no thread starts and the service stays alive until stopped
        // elsewhere.
        if (TIME_SLEEP != 0) {
            // A new sleep time starts the countdown again, on this one thread.
            count = 0;
            t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!quit && !cancel && t == Thread.currentThread()) {
                        if (TIME_SLEEP == 0) {
                            count = 0;
                            return;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                        count++;
                        // count goes up once per second and TIME_SLEEP is in minutes, so 5 minutes
                        // fires after 301 ticks. It then tells MusicService to quit and ends the
                        // whole process.
                        if (count > TIME_SLEEP * 60 && !cancel) {
                            Ultil.Vibrate(getApplicationContext());
                            MusicService.quit = true;
                            stopSelf();
                            System.exit(0);
                        }
                    }
                    // Reached when quit or cancel is set, or skipped by the return when TIME_SLEEP
                    // drops to 0. A thread that a newer countdown replaced leaves the service on.
                    if (t == Thread.currentThread()) {
                        stopSelf();
                    }
                }
            });
            t.start();
        }
        return Service.START_NOT_STICKY;
    }
}
