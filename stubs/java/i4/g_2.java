// Stands in for an obfuscated outside device check that only ApiUrls' intro-video choice reads.
package i4;

/**
 * The device check stand-in: nothing in the code tells which device kinds e() and m() detect, so
 * both answer false and the video URL takes its default file.
 */
public final class g_2 {
    private g_2() {
    }

    public static boolean e() {
        return false;
    }

    public static boolean m() {
        return false;
    }
}
