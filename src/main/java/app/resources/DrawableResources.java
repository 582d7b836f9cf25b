package app.resources;

/**
 * Named bitmaps the code reads with openRawResource; they point at the app's own resources
 * (resources.R), like the named entries of LayoutIds.
 */
public abstract class DrawableResources {

    public static int launcherBgLandscape = resources.R.raw.launcher_bg_landscape;

    public static int launcherBgPortrait = resources.R.raw.launcher_bg_portrait;
}
