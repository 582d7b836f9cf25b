// Stands in for the launcher kit's bridge between the host app and the launcher activity.
package launcherkit;

import android.app.Activity;
import android.view.View;

import app.lawnchair.LawnchairLauncher;

import com.android.launcher3.R;

import java.lang.ref.WeakReference;

/** Shows or hides the launcher's workspace and keeps the launcher that is in front. */
public final class LauncherBridge {
    public static final LauncherBridge instance = new LauncherBridge();

    private WeakReference<LawnchairLauncher> resumed = new WeakReference<>(null);

    /** The app's own screen in front of the launcher, and whether it holds the window focus. */
    private WeakReference<Activity> front = new WeakReference<>(null);
    private boolean frontFocused;

    private LauncherBridge() {
    }

    public void setWorkspaceVisible(boolean visible, LawnchairLauncher launcher) {
        View workspace = launcher.findViewById(R.id.workspace);
        if (workspace != null) {
            workspace.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void onResume(LawnchairLauncher launcher) {
        resumed = new WeakReference<>(launcher);
    }

    public void onPause(LawnchairLauncher launcher) {
        if (resumed.get() == launcher) {
            resumed = new WeakReference<>(null);
        }
    }

    public void onResumed(Activity activity) {
        front = new WeakReference<>(activity);
    }

    public void onPaused(Activity activity) {
        if (front.get() == activity) {
            front = new WeakReference<>(null);
            frontFocused = false;
        }
    }

    public void onFocusChanged(boolean hasFocus, Activity activity) {
        if (front.get() == activity) {
            frontFocused = hasFocus;
        }
    }
}
