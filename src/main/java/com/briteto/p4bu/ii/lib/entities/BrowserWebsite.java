package com.briteto.p4bu.ii.lib.entities;

import java.util.List;

/**
 * The website rules of the current mode as sent to the browser app.
 */
public class BrowserWebsite {
    public String channel;
    public String mode;
    public String token;
    public List<StrategyTable.SiteRuleItem> siteRuleList;
    public List<Object> templateList;
    public List<ApplyWebsiteTable> applyWebsiteTableList;
}
