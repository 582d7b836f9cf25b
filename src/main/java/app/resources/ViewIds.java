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

    public static int button_login = resources.R.id.button_login;

    public static int text_notice = resources.R.id.text_notice;

    public static int text_group_chat = resources.R.id.text_group_chat;

    public static int layout_group_chat = resources.R.id.layout_group_chat;
}
