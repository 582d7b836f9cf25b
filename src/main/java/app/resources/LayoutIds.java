/*
 * Supplies int identifiers through two kinds of static field: ones whose names spell their own hex
 * values, all in the 0x7F0C0000 range, and ones bound to entries of resources.R.layout. Callers
 * read a field by name and pass the int on, and nothing in this class checks that a value matches
 * a real resource. The fields are public and not final, so any code can reassign one, and every
 * later reader then gets the new value.
 */
package app.resources;

public abstract class LayoutIds {

    /**
     * Hex-named fields run in ascending order of value, with gaps such as 0x7F0C0036 and
     * 0x7F0C0039 that have no field. A new entry needs a name and value that spell the same digits
     * and belongs at its sorted position.
     */
    public static int layout_7f0c002e = 0x7F0C002E;

    public static int layout_7f0c002f = 0x7F0C002F;

    public static int layout_7f0c0030 = 0x7F0C0030;

    public static int layout_7f0c0031 = 0x7F0C0031;

    public static int layout_7f0c0032 = 0x7F0C0032;

    public static int layout_7f0c0033 = 0x7F0C0033;

    public static int layout_7f0c0034 = 0x7F0C0034;

    public static int layout_7f0c0035 = 0x7F0C0035;

    public static int layout_7f0c0037 = 0x7F0C0037;

    public static int layout_7f0c0038 = 0x7F0C0038;

    public static int layout_7f0c003a = 0x7F0C003A;

    public static int layout_7f0c003b = 0x7F0C003B;

    public static int layout_7f0c003d = 0x7F0C003D;

    public static int layout_7f0c003e = 0x7F0C003E;

    public static int layout_7f0c003f = 0x7F0C003F;

    public static int layout_7f0c0041 = 0x7F0C0041;

    public static int layout_7f0c0042 = 0x7F0C0042;

    public static int layout_7f0c0043 = 0x7F0C0043;

    public static int layout_7f0c0044 = 0x7F0C0044;

    public static int layout_7f0c0045 = 0x7F0C0045;

    public static int layout_7f0c0046 = 0x7F0C0046;

    public static int layout_7f0c0054 = 0x7F0C0054;

    public static int layout_7f0c0056 = 0x7F0C0056;

    public static int layout_7f0c0057 = 0x7F0C0057;

    public static int layout_7f0c0059 = 0x7F0C0059;

    public static int layout_7f0c005b = 0x7F0C005B;

    public static int layout_7f0c005c = 0x7F0C005C;

    public static int layout_7f0c005d = 0x7F0C005D;

    /**
     * The values jump from 0x7F0C005D to 0x7F0C006E, a step of 17. Stepping from one field by
     * adding one lands on ints that have no field here.
     */
    public static int layout_7f0c006e = 0x7F0C006E;

    public static int layout_7f0c006f = 0x7F0C006F;

    public static int layout_7f0c0070 = 0x7F0C0070;

    public static int layout_7f0c0071 = 0x7F0C0071;

    public static int layout_7f0c0072 = 0x7F0C0072;

    public static int layout_7f0c007c = 0x7F0C007C;

    public static int layout_7f0c007d = 0x7F0C007D;

    public static int layout_7f0c007e = 0x7F0C007E;

    public static int layout_7f0c007f = 0x7F0C007F;

    public static int layout_7f0c0080 = 0x7F0C0080;

    public static int layout_7f0c0081 = 0x7F0C0081;

    public static int layout_7f0c0082 = 0x7F0C0082;

    public static int layout_7f0c0083 = 0x7F0C0083;

    public static int layout_7f0c0084 = 0x7F0C0084;

    public static int layout_7f0c0085 = 0x7F0C0085;

    public static int layout_7f0c0086 = 0x7F0C0086;

    public static int layout_7f0c0087 = 0x7F0C0087;

    public static int layout_7f0c0088 = 0x7F0C0088;

    public static int layout_7f0c0089 = 0x7F0C0089;

    public static int layout_7f0c008d = 0x7F0C008D;

    public static int layout_7f0c008f = 0x7F0C008F;

    public static int layout_7f0c0090 = 0x7F0C0090;

    public static int layout_7f0c0091 = 0x7F0C0091;

    public static int layout_7f0c0092 = 0x7F0C0092;

    public static int layout_7f0c0093 = 0x7F0C0093;

    public static int layout_7f0c0094 = 0x7F0C0094;

    public static int layout_7f0c0095 = 0x7F0C0095;

    public static int layout_7f0c0096 = 0x7F0C0096;

    public static int layout_7f0c0097 = 0x7F0C0097;

    public static int layout_7f0c0098 = 0x7F0C0098;

    public static int layout_7f0c0099 = 0x7F0C0099;

    public static int layout_7f0c009a = 0x7F0C009A;

    public static int layout_7f0c009b = 0x7F0C009B;

    public static int layout_7f0c009c = 0x7F0C009C;

    public static int layout_7f0c009d = 0x7F0C009D;

    public static int layout_7f0c00a0 = 0x7F0C00A0;

    public static int layout_7f0c00a1 = 0x7F0C00A1;

    public static int layout_7f0c00a2 = 0x7F0C00A2;

    public static int layout_7f0c00b3 = 0x7F0C00B3;

    /**
     * After 0x7F0C00B3 the next value is 0x7F0C011D, which is 106 higher; in decimal these are
     * 2131493043 and 2131493149.
     */
    public static int layout_7f0c011d = 0x7F0C011D;

    public static int layout_7f0c011e = 0x7F0C011E;

    public static int layout_7f0c011f = 0x7F0C011F;

    public static int layout_7f0c0122 = 0x7F0C0122;

    public static int layout_7f0c0123 = 0x7F0C0123;

    public static int layout_7f0c0124 = 0x7F0C0124;

    public static int layout_7f0c0125 = 0x7F0C0125;

    public static int layout_7f0c0127 = 0x7F0C0127;

    public static int layout_7f0c0128 = 0x7F0C0128;

    /**
     * 0x7F0C012A, 2131493162 in decimal, is the largest hex value in this class.
     */
    public static int layout_7f0c012a = 0x7F0C012A;

    /**
     * Named entries point at the app's own layouts (resources.R), not at the hex values above.
     */
    public static int dialog_loading = resources.R.layout.dialog_loading;

    /**
     * Each named field needs a matching resources.R.layout entry at compile time, so renaming or
     * removing that entry breaks compilation until the reference here is changed too.
     */
    public static int activity_choose_terminal = resources.R.layout.activity_choose_terminal;

    public static int activity_fake = resources.R.layout.activity_fake;

    public static int activity_base_web_view = resources.R.layout.activity_base_web_view;

    public static int activity_asset_web_view = resources.R.layout.activity_asset_web_view;
    /**
     * The Java name fragmentMyApp differs from the entry it reads, fragment_my_app, so a text
     * search for one spelling will not find the other.
     */
    public static int fragmentMyApp = resources.R.layout.fragment_my_app;

    public static int fragment_screen_time = resources.R.layout.fragment_screen_time;

    public static int fragment_time_plan = resources.R.layout.fragment_time_plan;

    public static int item_app_usage = resources.R.layout.item_app_usage;

    public static int item_screen_time_category = resources.R.layout.item_screen_time_category;

    public static int item_screen_time_header = resources.R.layout.item_screen_time_header;

    public static int item_screen_time_summary = resources.R.layout.item_screen_time_summary;

    public static int fragment_user_info = resources.R.layout.fragment_user_info;
    /**
     * Here the Java name matches the resources.R.layout entry exactly, so searching either
     * spelling finds both the declaration and the entry.
     */
    public static int activity_app_manager_warn = resources.R.layout.activity_app_manager_warn;

    public static int activity_storage_manager = resources.R.layout.activity_storage_manager;

    public static int fragment_settings_page = resources.R.layout.fragment_settings_page;

    /**
     * These fields are not final, so they are not compile-time constants: callers read them at run
     * time, and they cannot be used as switch case labels.
     */
    public static int activity_uninstall = resources.R.layout.activity_uninstall;
}
