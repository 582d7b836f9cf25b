package logging;

import android.content.Context;

/**
 * The manager registry's log manager. The registry only stores it; it holds the context given at
 * construction.
 */
public class LogManager {
    private final Context context;

    public LogManager(Context context) {
        this.context = context;
    }
}
