// Stands in for the launcher kit's object-storage start-up; the launcher stand-in keeps nothing in storage.
package launcherkit;

import android.util.Log;

/** Starts once per process; later calls do nothing. */
public final class OssInitializer {
    private static final OssInitializer INSTANCE = new OssInitializer();

    private boolean started;

    private OssInitializer() {
    }

    public static OssInitializer getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            Log.i("OssInitializer", "started");
        }
    }
}
