/*
 * Holds int identifiers as public static fields for other code to read: hex-named ones that store
 * exactly the value their name spells, all from 0x7F0D0000 to 0x7F0D0080, and one copied from
 * resources.R.drawable. The class is abstract and has only static members, so it is used through
 * its name and is never instantiated directly.
 */
package app.resources;

public abstract class IdIds {

    /**
     * 0x7F0D0000 is 2131558400 in decimal, which is how this value shows up when the int is
     * logged.
     */
    public static int id_7f0d0000 = 0x7F0D0000;

    public static int id_7f0d0001 = 0x7F0D0001;

    public static int id_7f0d0006 = 0x7F0D0006;

    public static int id_7f0d0007 = 0x7F0D0007;

    public static int id_7f0d000f = 0x7F0D000F;

    public static int id_7f0d0010 = 0x7F0D0010;

    public static int id_7f0d0017 = 0x7F0D0017;

    public static int id_7f0d001a = 0x7F0D001A;

    public static int id_7f0d001c = 0x7F0D001C;

    public static int id_7f0d0029 = 0x7F0D0029;

    public static int id_7f0d002a = 0x7F0D002A;

    public static int id_7f0d002b = 0x7F0D002B;

    public static int id_7f0d002c = 0x7F0D002C;

    public static int id_7f0d002d = 0x7F0D002D;

    public static int id_7f0d002e = 0x7F0D002E;

    public static int id_7f0d0033 = 0x7F0D0033;

    public static int id_7f0d0034 = 0x7F0D0034;

    public static int id_7f0d0035 = 0x7F0D0035;

    public static int id_7f0d0036 = 0x7F0D0036;

    public static int id_7f0d0039 = 0x7F0D0039;

    public static int id_7f0d003a = 0x7F0D003A;

    public static int id_7f0d0072 = 0x7F0D0072;

    public static int id_7f0d0074 = 0x7F0D0074;

    public static int id_7f0d0075 = 0x7F0D0075;

    public static int id_7f0d0077 = 0x7F0D0077;

    public static int id_7f0d0078 = 0x7F0D0078;

    public static int id_7f0d0079 = 0x7F0D0079;

    /**
     * 0x7F0D0080 is the highest hex value in this class, 7 above 0x7F0D0079, the field before it.
     */
    public static int id_7f0d0080 = 0x7F0D0080;

    /**
     * Named entries point at the app's own resources (resources.R), not at the hex values above.
     */
    public static int ic_default_app = resources.R.drawable.ic_default_app;
}
