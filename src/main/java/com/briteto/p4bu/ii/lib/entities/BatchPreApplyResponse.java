package com.briteto.p4bu.ii.lib.entities;

import com.briteto.p4bu.common.http.FdResponse;

import java.util.Map;

/**
 * Reply to a batch pre-apply: Data maps each requested PackageName to its new ApplicationId.
 */
public class BatchPreApplyResponse extends FdResponse {
    public Map<String, String> Data;
}
