// Stands in for the launcher kit's bridge between the host app and the launcher activity.
package launcherkit;

import android.view.View;

import app.lawnchair.LawnchairLauncher;

import com.android.launcher3.R;

import java.lang.ref.WeakReference;

/** Shows or hides the launcher's workspace and keeps the launcher that is in front. */
public final class LauncherBridge {
    public static final LauncherBridge instance = new LauncherBridge();

    private WeakReference<LawnchairLauncher> resumed = new WeakReference<>(null);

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
}
