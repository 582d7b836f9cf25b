/*
 * Saves a strategy's widget items into the database widget list, logging each item first. A null
 * or empty list stores a new empty list, so earlier widget entries are cleared rather than kept.
 */
package com.briteto.p4bu.app.managers;

import android.content.Context;

import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.lib.entities.StrategyTable;
import com.briteto.p4bu.ii.lib.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class WidgetManager {
    private Context context;

    public WidgetManager(Context context) {
        this.context = context;
    }

    public void setWidgets(List<StrategyTable.WidgetsItem> widgetsItems) {
        if (widgetsItems != null && widgetsItems.size() > 0) {
            for (StrategyTable.WidgetsItem widgetItem : widgetsItems) {
                LogUtils.d("P4buWidgetMngr","Name="+widgetItem.Name + ",Code=" + widgetItem.Code+",ids=" + widgetItem.ids+",IsEnabled=" + widgetItem.IsEnabled);
            }
            P4buApplication.db.setmWidgetList(widgetsItems);
        } else {
            LogUtils.d("P4buWidgetMngr","set addition widgetList values.");
            // Writes a fresh empty list rather than leaving the previous one in place.
            P4buApplication.db.setmWidgetList(new ArrayList<>());
        }
    }
}
