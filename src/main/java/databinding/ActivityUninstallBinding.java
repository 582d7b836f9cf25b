// Written by hand in place of the view binding that the Android build generates from activity_uninstall.xml.
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

/** The views of activity_uninstall, found once by id under its root. */
public final class ActivityUninstallBinding {
    /**
     * The view handed to bind; every field below is looked up beneath it, and getRoot returns it
     * unchanged.
     */
    private final View rootView;

    /**
     * Every view field is final and non-null once the constructor returns, because find throws for
     * any id the layout lacks.
     */
    public final Button btnRefreshUnbind;

    public final Button btnReleaseDevice;

    public final Button btnReleasePlugin;

    public final Button btnUninstallApp;

    /**
     * find's cast is unchecked, so the real type check happens when its result is assigned here; a
     * view with this id that is not a LinearLayout makes the constructor throw ClassCastException.
     */
    public final LinearLayout cardPlugin;

    public final ImageView ivPluginToDeviceArrow;

    public final ImageView ivUnbindToPluginArrow;

    /**
     * This is the framework android.widget.Toolbar, so the layout must use that class for this id
     * or the assignment in the constructor throws ClassCastException.
     */
    public final Toolbar toolbar;

    public final TextView tvDeviceStatus;

    public final TextView tvDeviceStep;

    public final TextView tvDeviceTitle;

    public final TextView tvParentBindInfo;

    public final TextView tvParentUnbindGuide;

    public final TextView tvPluginStatus;

    public final TextView tvPluginStep;

    public final TextView tvUnbindNetworkTip;

    public final TextView tvUnbindStatus;

    public final TextView tvUnbindStep;

    public final TextView tvUninstallStep;

    public final TextView tvUninstallTitle;

    /**
     * Private, so bind is the only way in; the lookups run in order and the first missing view
     * aborts the whole binding, so no half-filled binding is ever returned.
     */
    private ActivityUninstallBinding(View rootView) {
        this.rootView = rootView;
        // The ids come from resources.R, while the quoted name only feeds find's error message, so
        // a renamed view needs both changed together.
        this.btnRefreshUnbind = find(rootView, resources.R.id.btn_refresh_unbind, "btn_refresh_unbind");
        this.btnReleaseDevice = find(rootView, resources.R.id.btn_release_device, "btn_release_device");
        this.btnReleasePlugin = find(rootView, resources.R.id.btn_release_plugin, "btn_release_plugin");
        this.btnUninstallApp = find(rootView, resources.R.id.btn_uninstall_app, "btn_uninstall_app");
        this.cardPlugin = find(rootView, resources.R.id.card_plugin, "card_plugin");
        this.ivPluginToDeviceArrow = find(rootView, resources.R.id.iv_plugin_to_device_arrow, "iv_plugin_to_device_arrow");
        this.ivUnbindToPluginArrow = find(rootView, resources.R.id.iv_unbind_to_plugin_arrow, "iv_unbind_to_plugin_arrow");
        this.toolbar = find(rootView, resources.R.id.toolbar, "toolbar");
        this.tvDeviceStatus = find(rootView, resources.R.id.tv_device_status, "tv_device_status");
        this.tvDeviceStep = find(rootView, resources.R.id.tv_device_step, "tv_device_step");
        this.tvDeviceTitle = find(rootView, resources.R.id.tv_device_title, "tv_device_title");
        this.tvParentBindInfo = find(rootView, resources.R.id.tv_parent_bind_info, "tv_parent_bind_info");
        this.tvParentUnbindGuide = find(rootView, resources.R.id.tv_parent_unbind_guide, "tv_parent_unbind_guide");
        this.tvPluginStatus = find(rootView, resources.R.id.tv_plugin_status, "tv_plugin_status");
        this.tvPluginStep = find(rootView, resources.R.id.tv_plugin_step, "tv_plugin_step");
        this.tvUnbindNetworkTip = find(rootView, resources.R.id.tv_unbind_network_tip, "tv_unbind_network_tip");
        this.tvUnbindStatus = find(rootView, resources.R.id.tv_unbind_status, "tv_unbind_status");
        this.tvUnbindStep = find(rootView, resources.R.id.tv_unbind_step, "tv_unbind_step");
        this.tvUninstallStep = find(rootView, resources.R.id.tv_uninstall_step, "tv_uninstall_step");
        this.tvUninstallTitle = find(rootView, resources.R.id.tv_uninstall_title, "tv_uninstall_title");
    }

    /**
     * The same view that was given to bind, for example to pass to setContentView.
     */
    public View getRoot() {
        return rootView;
    }

    /** Binds the views of an inflated activity_uninstall; a missing view throws NullPointerException. */
    public static ActivityUninstallBinding bind(View rootView) {
        return new ActivityUninstallBinding(rootView);
    }

    /**
     * T is erased to View, so the cast cannot be checked here; the unchecked warning is suppressed
     * for that reason.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View rootView, int id, String name) {
        // findViewById also matches the root view itself, not only its descendants.
        View view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + name);
        }
        // Returns without a real check; a wrong type shows up only at the caller's assignment to a
        // typed field.
        return (T) view;
    }
}
