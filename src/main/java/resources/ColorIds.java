package resources;

/**
 * Colour ids by name, from the app's resources.
 */
public abstract class ColorIds {

    public static int text_gray = R.color.text_gray;

    public static int text_white = R.color.text_white;

    public static int step_text_inactive = R.color.step_text_inactive;

    public static int status_done = R.color.status_done;

    public static int status_pending = R.color.status_pending;
}
