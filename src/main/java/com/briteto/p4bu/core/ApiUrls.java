/*
 * Resolves the server endpoints the app calls (API, file, website, hub, FAQ and parent pages) from
 * three fixed ChannelEnv bundles, choosing by the production flag, the China-region test and the
 * stored API switch mode. Three persisted values drive the choice through PreferenceDelegate
 * fields: the switch mode, a local API address and a country code, each read and written with its
 * matching KProperty from properties. isChinaRegion falls back to ChannelConfig when the country
 * code is empty, and the static block reads ChannelConfig too, so loading this class also
 * initializes ChannelConfig. Most page URLs append a path to getWebBaseUrl(), which comes from
 * getCurrentEnv().
 */
package com.briteto.p4bu.core;

import com.briteto.p4bu.common.utils.PreferenceDelegate;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import i4.g_2;

import java.util.List;
import java.util.Locale;

import kotlin.reflect.KProperty;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

public final class ApiUrls {

    /**
     * Property handles passed to each delegate's getValue and setValue. Index 0 is the switch
     * mode, 1 the local API address and 2 the country code, and the accessors below rely on that
     * order.
     */
    static final KProperty[] properties;
    public static final ApiUrls INSTANCE = new ApiUrls();
    private static final PreferenceDelegate switchApiUrl;
    private static final PreferenceDelegate localApiUrl;
    private static final ChannelEnv lingxianUrls;
    private static final ChannelEnv britetoUrls;
    private static final ChannelEnv kidslinkUrls;

    private static final PreferenceDelegate activityCountryCode;

    private static final String fdParentBaseUrl;

    private ApiUrls() {
    }

    public final boolean isProduction() {
        return true;
    }

    public final boolean isOverseas() {
        // isProduction() returns true, so this evaluates to false and every isOverseas() branch
        // below takes its else path.
        return (!this.isProduction()) && (!this.isChinaRegion());
    }

    public final String getActivityCountryCode() {
        return (String) activityCountryCode.getValue(this, properties[2]);
    }

    public final void setActivityCountryCode(String value) {
        activityCountryCode.setValue(this, properties[2], value);
    }

    private final String getFileBaseUrl() {
        // Ignores the production flag: China uses britetoUrls, anything else kidslinkUrls.
        ChannelEnv env = isChinaRegion() ? britetoUrls : kidslinkUrls;
        return env.getFileBaseUrl();
    }

    public final String getLocalApiUrl() {
        return (String) localApiUrl.getValue(this, properties[1]);
    }

    public final void setLocalApiUrl(String value) {
        localApiUrl.setValue(this, properties[1], value);
    }

    private final ChannelEnv getCurrentEnv() {
        // Production is tested before region. With isProduction() true this yields lingxianUrls;
        // otherwise it yields britetoUrls in China and kidslinkUrls elsewhere.
        return isProduction() ? lingxianUrls : isChinaRegion() ? britetoUrls : kidslinkUrls;
    }

    public final boolean isChinaRegion() {
        // A non-empty stored country code decides on its own and is compared ignoring case, so
        // "cn" counts as China and "US" does not. Only an empty code falls back to the build flag,
        // and with isOverseasEdition false that means China.
        if(getActivityCountryCode().length() > 0) {
            return StringsKt.equals(getActivityCountryCode(), "CN", true);
        } else {
            return !ChannelConfig.isOverseasEdition;
        }
    }

    public final int getSwitchApiUrl() {
        // The delegate returns an Object; it is cast through Number because the stored default is
        // an Integer.
        Object value = switchApiUrl.getValue(this, properties[0]);
        return ((Number) value).intValue();
    }

    public final void setSwitchApiUrl(int value) {
        switchApiUrl.setValue(this, properties[0], value);
    }

    public final String getVideoUrl() {
        // fzfw1.mp4 is chosen when either g_2 check returns true, and fzfw2.mp4 only when both
        // return false. Both files sit under the introduce/videos path of the file base URL.
        String videoFile = (!g_2.e() && !g_2.m()) ? "fzfw2.mp4" : "fzfw1.mp4";
        return getFileBaseUrl() + "/page/introduce/videos/" + videoFile;
    }

    public final String getApiUrl() {
        // China goes through getApiUrlByMode, which honours all three switch modes; elsewhere
        // getKidslinkApiUrl is used, which has no local mode.
        if(this.isChinaRegion()) {
            return this.getApiUrlByMode();
        } else {
            return this.getKidslinkApiUrl();
        }
    }

    public final String getApiUrlByMode() {
        String apiUrl;
        // No region check here, because getApiUrl calls this only in its China branch. Production
        // uses lingxianUrls, otherwise britetoUrls is used.
        ChannelEnv env = isProduction() ? lingxianUrls : britetoUrls;
        // Mode 0 selects the bundle's production API and 1 its test API. Any other value, such as
        // 2 or -1, selects the user-set local API address.
        switch(this.getSwitchApiUrl()) {
            case 0:
                apiUrl = env.getApiProd();
                break;
            case 1:
                apiUrl = env.getApiTest();
                break;
            default:
                apiUrl = this.getLocalApiUrl();
        }

        return apiUrl;
    }

    public final String getWebBaseUrl() {
        return getCurrentEnv().getWebsiteBaseUrl();
    }

    public final String getWebsiteUrl() {
        // Region is tested before production, the reverse of getCurrentEnv, so outside China the
        // kidslinkUrls hub is used even while isProduction() is true.
        return this.isChinaRegion()
                ? (this.isProduction() ? lingxianUrls.getHubUrl() : britetoUrls.getHubUrl())
                : kidslinkUrls.getHubUrl();
    }

    public final String getHelpUrl() {
        String url;
        if(this.isOverseas()) {
            // Unlike buildFaqUrl, these help links carry no language parameter. Overseas uses item
            // 2 of type 1; otherwise item 42 of type 5 is used.
            url = this.getWebBaseUrl() + "FaqItem?id=2&type=1";
        } else {
            url = this.getWebBaseUrl() + "FaqItem?id=42&type=5";
        }

        return url;
    }

    public final String getSuperUrl() {
        // The language comes from the JVM default locale at call time, not from the country code
        // preference. In a French locale, for example, the suffix is super?language=fr.
        return this.getWebBaseUrl() + "super?language=" + Locale.getDefault().getLanguage();
    }

    public final String getFaqItem58Url() {
        int id;
        int type;
        // Overseas maps this page to item 60 of type 6, otherwise to item 58 of type 3. This is
        // the only FAQ getter whose item number changes with region.
        if(this.isOverseas()) {
            id = 60;
            type = 6;
        } else {
            id = 58;
            type = 3;
        }

        return this.buildFaqUrl(id, type);
    }

    public final String getFaqItem94Url() {
        // Only the type changes with region here: 6 overseas, 3 otherwise. Items 93 and 100 below
        // work the same way.
        return this.buildFaqUrl(94, this.isOverseas() ? 6 : 3);
    }

    public final String getFaqItem93Url() {
        return this.buildFaqUrl(93, this.isOverseas() ? 6 : 3);
    }

    public final String getFaqItem100Url() {
        return this.buildFaqUrl(100, this.isOverseas() ? 6 : 3);
    }

    public final String getKidslinkApiUrl() {
        String apiUrl;
        // Only mode 0 gives the production API. Modes 1, 2 and any other value all give the test
        // API, because this path has no local address option.
        if(this.getSwitchApiUrl() == 0) {
            apiUrl = kidslinkUrls.getApiProd();
        } else {
            apiUrl = kidslinkUrls.getApiTest();
        }

        return apiUrl;
    }

    public final String getParentPageUrl() {
        String url;
        // Checked in the order production, overseas, otherwise. With isProduction() true, the
        // first branch is taken.
        if(this.isProduction()) {
            url = "https://parent.alpha.example/p";
        } else if(this.isOverseas()) {
            url = "https://gamma.example/p";
        } else {
            url = "https://www.beta.example/p";
        }

        return url;
    }

    public final List<String> getParentPackages() {
        List pkgs;
        // Production lists two parent packages, and their order matters because getParentPackage
        // returns the first one.
        if(this.isProduction()) {
            String[] items = new String[]{"com.yiqicheng.parental", "com.briteto.parent"};
            pkgs = CollectionsKt.listOf(items);
        } else {
            pkgs = CollectionsKt.listOf("com.briteto.parent");
        }

        return pkgs;
    }

    public final String getParentActivateUrl() {
        String url;
        if(this.isOverseas()) {
            // Overseas pages use a hash route, so the page name follows a #/ prefix instead of
            // being a plain path.
            url = this.getWebBaseUrl() + "#/parentactivate?";
        } else {
            url = this.getWebBaseUrl() + "parentactivate?";
        }

        return url;
    }

    public final String getFdParentBaseUrl() {
        return fdParentBaseUrl;
    }

    public final String getChildPrivacyUrl() {
        return this.isProduction()
                ? "https://parent.alpha.example/childprivacy"
                : (this.isChinaRegion()
                ? "https://files.beta.example/common/controlPrivacyAgree.html"
                : "https://files.gamma.example/common/controlPrivacyAgree.html");
    }

    public final String getChildAgreementUrl() {
        return this.isProduction()
                ? "https://parent.alpha.example/childuseragreement"
                : (this.isChinaRegion()
                ? "https://files.beta.example/common/controlAppServiceAgree.html"
                : "https://files.gamma.example/common/controlAppServiceAgree.html");
    }

    public final String getParentPackage() {
        // Neither branch of getParentPackages builds an empty list, so first() always has an
        // element to return.
        return CollectionsKt.first(this.getParentPackages());
    }

    private final String buildFaqUrl(int id, int type) {
        // Example: id 94 and type 3 give the web base URL followed by
        // FaqItem?id=94&type=3&language=zh in a Chinese locale. Every website base URL ends in a
        // slash, so none is added here.
        return this.getWebBaseUrl() + "FaqItem?id=" + id + "&type=" + type + "&language=" + Locale.getDefault().getLanguage();
    }

    static {
        // Runs once when the class loads. properties is built before the delegates, and each
        // delegate takes its preference key and a default value.
        properties = new KProperty[]{
                Reflection.mutableProperty1(new MutablePropertyReference1Impl(
                        ApiUrls.class, "switchAPIUrl", "getSwitchAPIUrl()I", 0)),
                Reflection.mutableProperty1(new MutablePropertyReference1Impl(
                        ApiUrls.class, "localAPIUrl", "getLocalAPIUrl()Ljava/lang/String;", 0)),
                Reflection.mutableProperty1(new MutablePropertyReference1Impl(
                        ApiUrls.class, "activityCountryCode", "getActivityCountryCode()Ljava/lang/String;", 0))
        };
        // The default of 0 means a fresh install uses the production API of whichever bundle is
        // selected.
        switchApiUrl = new PreferenceDelegate("switchAPIUrl", Integer.valueOf(0));
        localApiUrl = new PreferenceDelegate("localAPIUrl", "http://192.168.70.47:81");
        lingxianUrls = new ChannelEnv(
                "https://api.alpha.example", "https://api-test.alpha.example",
                "https://files.beta.example", "https://parent.alpha.example/",
                "https://hub.beta.example/");
        britetoUrls = new ChannelEnv(
                "https://api.beta.example", "https://api-test.beta.example",
                "https://files.beta.example", "https://www.beta.example/",
                "https://hub.beta.example/");
        kidslinkUrls = new ChannelEnv(
                "https://api.gamma.example", "https://api-sandbox.gamma.example",
                "https://files.gamma.example", "https://gamma.example/",
                "https://api.gamma.example/");
        // On the general channel the default is empty, which leaves the region to
        // isOverseasEdition; every other channel starts fixed to China.
        activityCountryCode = new PreferenceDelegate(
                "activityCountryCode", ChannelConfig.enabled && ChannelConfig.isGeneralChannel ? "" : "CN");
        fdParentBaseUrl = "https://www.beta.example/fdparent/";
    }

    /**
     * Immutable bundle of one deployment's five endpoints: production API, test API, file host,
     * website base and hub. Each website base ends in a slash so page paths can be appended
     * directly.
     */
    private static final class ChannelEnv {
        private final String apiProd;
        private final String apiTest;
        private final String fileBaseUrl;
        private final String websiteBaseUrl;
        private final String hubUrl;

        public ChannelEnv(String apiProd, String apiTest, String fileBaseUrl, String websiteBaseUrl, String hubUrl) {
            this.apiProd = apiProd;
            this.apiTest = apiTest;
            this.fileBaseUrl = fileBaseUrl;
            this.websiteBaseUrl = websiteBaseUrl;
            this.hubUrl = hubUrl;
        }

        public final String getApiProd() {
            return this.apiProd;
        }

        public final String getApiTest() {
            return this.apiTest;
        }

        public final String getFileBaseUrl() {
            return this.fileBaseUrl;
        }

        public final String getWebsiteBaseUrl() {
            return this.websiteBaseUrl;
        }

        public final String getHubUrl() {
            return this.hubUrl;
        }

        /**
         * Value equality over all five fields, compared in constructor order.
         */
        public boolean equals(Object other) {
            if(this == other) {
                return true;
            } else if(!(other instanceof ChannelEnv)) {
                return false;
            } else {
                ChannelEnv env = (ChannelEnv) other;
                if(!Intrinsics.areEqual(this.apiProd, env.apiProd)) {
                    return false;
                } else if(!Intrinsics.areEqual(this.apiTest, env.apiTest)) {
                    return false;
                } else if(!Intrinsics.areEqual(this.fileBaseUrl, env.fileBaseUrl)) {
                    return false;
                } else if(!Intrinsics.areEqual(this.websiteBaseUrl, env.websiteBaseUrl)) {
                    return false;
                } else {
                    return Intrinsics.areEqual(this.hubUrl, env.hubUrl);
                }
            }
        }

        public int hashCode() {
            // Folds the field hashes as result*31 plus the next field, in the same order equals
            // uses, so equal bundles hash alike. hashCode() is called on each field directly, so
            // every field must be non-null.
            int result = this.apiProd.hashCode();
            result = result * 31 + this.apiTest.hashCode();
            result = result * 31 + this.fileBaseUrl.hashCode();
            result = result * 31 + this.websiteBaseUrl.hashCode();
            result = result * 31 + this.hubUrl.hashCode();
            return result;
        }

        public String toString() {
            return "ChannelEnv(apiProd=" + this.apiProd + ", apiTest=" + this.apiTest
                    + ", fileBaseUrl=" + this.fileBaseUrl + ", websiteBaseUrl="
                    + this.websiteBaseUrl + ", hubUrl=" + this.hubUrl + ")";
        }
    }
}
