// Stands in for the launcher framework's HOME activity: a background and the list of launchable apps the host app does not hide.
package app.lawnchair;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.launcher3.LauncherAppState;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports create, resume, stop and configuration changes to the host app's DataSource, and shows
 * the apps the launcher model bound.
 */
public class LawnchairLauncher extends Activity {
    private final List<LauncherModel.AppItem> shownApps = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView workspace = findViewById(R.id.workspace);
        workspace.setAdapter(adapter);

        LauncherModel model = LauncherAppState.getInstance(this).getModel();
        model.setCallbacks(this);
        LoginManager.DataSource dataSource = LoginManager.getDataSource();
        // A requested clear drops the stored app list, so it is read again below.
        if (dataSource != null && dataSource.isForceClearLauncherDb()) {
            model.clear();
            dataSource.setForceClearLauncherDb(false);
        }
        if (dataSource != null) {
            dataSource.onLauncherCreate(this);
        }
        model.loadIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoginManager app = LoginManager.instance();
        if (app != null && app.isNeedReload()) {
            LauncherAppState.getInstance(this).getModel().forceReload();
        }
        LoginManager.DataSource dataSource = LoginManager.getDataSource();
        if (dataSource != null) {
            dataSource.onLauncherResume(this);
        }
    }

    @Override
    protected void onStop() {
        LoginManager.DataSource dataSource = LoginManager.getDataSource();
        if (dataSource != null) {
            dataSource.onLauncherStop(this);
        }
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LoginManager.DataSource dataSource = LoginManager.getDataSource();
        if (dataSource != null) {
            dataSource.onLauncherConfigChanged(this, newConfig);
        }
    }

    /** The framework's lookup hands callers a plain view type (its views are always laid out). */
    @Override
    public <T extends View> @NonNull T findViewById(int id) {
        return super.findViewById(id);
    }

    /** Shows the given apps in the workspace list, replacing the ones shown before. */
    public void bindApps(List<LauncherModel.AppItem> apps) {
        shownApps.clear();
        shownApps.addAll(apps);
        adapter.clear();
        for (LauncherModel.AppItem app : apps) {
            adapter.add(app.label);
        }
    }

    /** The apps the workspace shows now. */
    public List<LauncherModel.AppItem> getShownApps() {
        return new ArrayList<>(shownApps);
    }
}
