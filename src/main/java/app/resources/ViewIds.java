package app.resources;

/**
 * View ids of the app's layouts (resources.R), under the names the code reads.
 */
public class ViewIds {
    public static int button_login = resources.R.id.button_login;

    public static int text_notice = resources.R.id.text_notice;

    public static int text_group_chat = resources.R.id.text_group_chat;

    public static int layout_group_chat = resources.R.id.layout_group_chat;
}
