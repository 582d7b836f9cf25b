// Stands in for the launcher kit's set-up: it prepares the launcher state for the running application.
package launcherkit;

import app.lawnchair.LoginManager;

import com.android.launcher3.LauncherAppState;

public final class LauncherSetup {
    private LauncherSetup() {
    }

    /** Call after the application's onCreate began; before that there is no application to set up. */
    public static void init() {
        LoginManager app = LoginManager.instance();
        if (app != null) {
            LauncherAppState.getInstance(app);
        }
    }
}
