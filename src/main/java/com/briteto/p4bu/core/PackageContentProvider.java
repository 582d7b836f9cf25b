/*
 * Content provider that answers a fixed set of URIs under one authority. Package status rows come
 * back as cursors from the settings database, while the info and website paths return cached data
 * as the result of getType. URI_MATCHER maps each path to a code, and both getType and query
 * switch on that code.
 */
package com.briteto.p4bu.core;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.briteto.p4bu.deviceanduser.DeviceUserManager;
import com.briteto.p4bu.ii.lib.data.SettingsDao;
import com.briteto.p4bu.ii.lib.data.SettingsDb;
import com.briteto.p4bu.ii.lib.utils.LogUtils;
import com.briteto.p4bu.app.managers.AppInfoCache;
import com.briteto.p4bu.strategy.manager.AppDb;
import com.google.gson.Gson;

public class PackageContentProvider extends ContentProvider {

    private static String TAG = "P4buPackageContentProvider";
    public static final Uri STATUS_URI = Uri.parse("content://com.look.packageprovider/package_status");
    public static final Uri WEBSITE_URI = Uri.parse("content://com.look.packageprovider/browser.website");
    public static final Uri BRITETO_INFO_URI = Uri.parse("content://com.look.packageprovider/briteto.info");
    public static final Uri OPEN_INFO_URI = Uri.parse("content://com.look.packageprovider/look.open.info");
    private static final int CODE_STATUS_DIR = 1;
    private static final int CODE_STATUS_ITEM = 2;
    private static final int CODE_WEBSITE_LIST = 3;
    private static final int CODE_BRITETO_INFO = 4;
    private static final int CODE_OPEN_INFO = 5;
    /**
     * With NO_MATCH as the root, unregistered paths match -1, which both getType and query reject
     * with IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI("com.look.packageprovider", "package_status", CODE_STATUS_DIR);
        // The * wildcard accepts any single segment, numeric or not; query parses it as an id
        // afterwards.
        URI_MATCHER.addURI("com.look.packageprovider", "package_status/*", CODE_STATUS_ITEM);
        URI_MATCHER.addURI("com.look.packageprovider", "browser.website", CODE_WEBSITE_LIST);
        URI_MATCHER.addURI("com.look.packageprovider", "briteto.info", CODE_BRITETO_INFO);
        // Three paths share CODE_OPEN_INFO, but getType serves data only for look.open.info and
        // returns null for the other two.
        URI_MATCHER.addURI("com.look.packageprovider", "briteto.open.info", CODE_OPEN_INFO);
        URI_MATCHER.addURI("com.look.packageprovider", "child.open.info", CODE_OPEN_INFO);
        URI_MATCHER.addURI("com.look.packageprovider", "look.open.info", CODE_OPEN_INFO);
    }

    public PackageContentProvider() {
        LogUtils.d(TAG, "init");
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        LogUtils.d(TAG, "getType uri=" + new Gson().toJson(uri));
        final int code = URI_MATCHER.match(uri);
        switch (code) {
            case CODE_OPEN_INFO: {
                if ("look.open.info".equals(uri.getLastPathSegment())) {
                    // update() is called on every such request, before the value stored under
                    // KEY_OPEN_INFO_INDEX is read from the cache.
                    OpenInfoUpdater.update();
                    return AppInfoCache.getInstance().getString(OpenInfoUpdater.KEY_OPEN_INFO_INDEX);
                }
                return null;
            }
            case CODE_BRITETO_INFO: {
                // For this code and the website list, the returned string is data from the app
                // cache or the cache database, not a MIME type.
                return AppInfoCache.getInstance().getString("briteto_info_index");
            }
            case CODE_STATUS_DIR: {
                return "vnd.android.cursor.dir/com.look.packageprovider.package_status";
            }
            case CODE_WEBSITE_LIST: {
                // Websites are looked up for the current device user's id at call time.
                return AppDb.getCacheDao().getBrowserWebsites(DeviceUserManager.getInstance().getDeviceUser().UserId);
            }
            case CODE_STATUS_ITEM: {
                return "vnd.android.cursor.item/com.look.packageprovider.package_status";
            }
            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {
        LogUtils.d(TAG, "onCreate");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        int code = URI_MATCHER.match(uri);
        if (code == CODE_STATUS_DIR || code == CODE_STATUS_ITEM) {

            Context context = getContext();
            if (context == null) {
                // Returns null rather than an empty cursor when the provider has no context.
                return null;
            }

            Cursor cursor;
            SettingsDao dao = SettingsDb.getDao(context);
            if (code == CODE_STATUS_DIR) {
                cursor = dao.getAllPackagesCursor();
            } else {
                // parseId reads the last path segment as a long. For example, package_status/12
                // queries id 12, while a non-numeric segment throws NumberFormatException.
                long id = ContentUris.parseId(uri);
                cursor = dao.getPackagesCursorById(id);
            }

            // Registers the cursor for change notifications on the requested URI, so observers can
            // re-query when that URI is notified.
            cursor.setNotificationUri(context.getContentResolver(), uri);
            return cursor;
        } else {
            // Only the two status paths are queryable here; the info and website paths throw in
            // query as well.
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
