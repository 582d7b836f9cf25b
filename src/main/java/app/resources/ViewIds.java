package app.resources;

/**
 * The ids of the views the screens look up. Named entries point at the app's own ids
 * (resources.R).
 */
public abstract class ViewIds {

    public static int btn_parent = resources.R.id.btn_parent;

    public static int btn_child = resources.R.id.btn_child;

    public static int iv_admin = resources.R.id.iv_admin;

    public static int web_view = resources.R.id.web_view;

    public static int tv_tips = resources.R.id.tv_tips;

    public static int admin_door = resources.R.id.admin_door;

    public static int appList = resources.R.id.appList;

    public static int tabAll = resources.R.id.tabAll;

    public static int tabSystem = resources.R.id.tabSystem;

    public static int tabUser = resources.R.id.tabUser;

    public static int recycler_view = resources.R.id.recycler_view;

    public static int rv_screen_rules = resources.R.id.rv_screen_rules;

    public static int rv_class_rules = resources.R.id.rv_class_rules;

    public static int tv_mode_setting_content = resources.R.id.tv_mode_setting_content;

    public static int tv_app_setting_content = resources.R.id.tv_app_setting_content;

    public static int text_app_name = resources.R.id.text_app_name;

    public static int text_duration = resources.R.id.text_duration;

    public static int image_app_icon = resources.R.id.image_app_icon;

    public static int text_summary = resources.R.id.text_summary;

    public static int chart_usage = resources.R.id.chart_usage;

    public static int text_category_title = resources.R.id.text_category_title;

    public static int text_category_value = resources.R.id.text_category_value;

    public static int text_category_description = resources.R.id.text_category_description;

    public static int text_section_title = resources.R.id.text_section_title;

    public static int button_login = resources.R.id.button_login;

    public static int text_notice = resources.R.id.text_notice;

    public static int text_group_chat = resources.R.id.text_group_chat;

    public static int layout_group_chat = resources.R.id.layout_group_chat;
}
