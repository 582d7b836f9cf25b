package com.briteto.p4bu.setting.fragments;

import com.briteto.p4bu.common.http.FdResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's reply to the relationships request: the parents bound to the device user, the
 * master (main) parent among them.
 */
public class BindModelResponse extends FdResponse {
    public List<BindModel> Data;

    /** One parent bound to the device user. */
    public static class BindModel {
        public String ParentUserId = "";
        public String ParentName = "";
        public String Phone = "";
        public boolean IsMaster;

        /** The parent as the user sees them: the name, else the phone number. */
        @Override
        public String toString() {
            return ParentName == null || ParentName.isEmpty() ? Phone : ParentName;
        }
    }

    /** The bound parents; empty when the reply has none. */
    public List<BindModel> getData() {
        return Data == null ? new ArrayList<>() : Data;
    }

    /** The master parent, else the first one; null when none is bound. */
    public BindModel getMasterOrFirst() {
        List<BindModel> data = getData();
        for (BindModel model : data) {
            if (model.IsMaster) {
                return model;
            }
        }
        return data.isEmpty() ? null : data.get(0);
    }
}
