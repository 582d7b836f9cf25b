// Stands in for the launcher framework's application class: it holds the host app's DataSource, which the launcher asks.
package app.lawnchair;

import android.app.Application;
import android.content.res.Configuration;

import java.util.List;

/**
 * The host app extends this class and installs a {@link DataSource} with {@link #setDataSource};
 * {@link LawnchairLauncher} and the launcher model read it.
 */
public class LoginManager extends Application {

    /** What the launcher asks of the host app, and the launcher events it reports. */
    public interface DataSource {
        boolean isLocalMode();

        void onLauncherCreate(LawnchairLauncher launcher);

        void onForceReload();

        void onReloadIcon();

        List<String> waitApprovalList();

        /** Packages the launcher leaves out of its app list. */
        List<String> hiddenPackageList();

        void setDisabledPackages(List<String> packages);

        boolean isForceClearLauncherDb();

        void setForceClearLauncherDb(boolean forceClear);

        void setReserved(boolean isReserved);

        void setWorkspaceVisible(boolean visible, LawnchairLauncher launcher);

        void onLauncherStop(LawnchairLauncher launcher);

        void onLauncherResume(LawnchairLauncher launcher);

        void onLauncherConfigChanged(LawnchairLauncher launcher, Configuration newConfig);

        int deviceProfilesXml();

        boolean isMtgMode();

        void refreshWaitApprovalList();
    }

    private static volatile DataSource sDataSource;
    private static volatile LoginManager sInstance;

    private volatile boolean needReload;

    public static void setDataSource(DataSource dataSource) {
        sDataSource = dataSource;
    }

    /** The installed DataSource, or null before the host app installed one. */
    public static DataSource getDataSource() {
        return sDataSource;
    }

    /** The running application, or null before its onCreate. */
    public static LoginManager instance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /** A pending reload of the app list, done by the launcher when it next comes to the front. */
    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
    }

    public boolean isNeedReload() {
        return needReload;
    }

    /** The MTG device profile is used when the host app says it runs in MTG mode. */
    public boolean isDeviceProfileMtg() {
        DataSource dataSource = sDataSource;
        return dataSource != null && dataSource.isMtgMode();
    }
}
