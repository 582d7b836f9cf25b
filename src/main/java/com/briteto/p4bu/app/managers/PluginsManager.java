/*
 * Hands the plugin list from its caller to LoginManager.Companion.setPluginList, logging the list
 * size.
 */
package com.briteto.p4bu.app.managers;

import android.content.Context;

import com.briteto.p4bu.ii.lib.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import login.LoginManager;

public class PluginsManager {
    private Context context;
    public PluginsManager(Context context) {
        this.context = context;

    }
    public void updatePluginList(List<String> pluginlist) {

        // Null or empty input is replaced by a new empty ArrayList, so setPluginList never gets
        // null from this method.
        if (pluginlist == null || pluginlist.size() <= 0) {
            LogUtils.d("P4buPluginsMngr","set addition pluginList values.");
            LoginManager.Companion.setPluginList(new ArrayList<>());

        } else {
            LogUtils.d("P4buPluginsMngr", "pluginList.size = " + pluginlist.size());
            LoginManager.Companion.setPluginList(pluginlist);
        }



    }
}
