package resources;

/**
 * Style ids by name, from the app's resources.
 */
public abstract class StyleIds {

    public static int loading_dialog = R.style.loading_dialog;
}
