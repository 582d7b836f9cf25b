package resources;

/**
 * Drawable ids by name, from the app's resources.
 */
public abstract class DrawableIds {

    public static int step_bg_active = R.drawable.step_bg_active;

    public static int step_bg_inactive = R.drawable.step_bg_inactive;

    public static int button_bg_enabled = R.drawable.button_bg_enabled;

    public static int button_bg_disabled = R.drawable.button_bg_disabled;
}
