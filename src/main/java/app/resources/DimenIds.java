/*
 * Mutable static int fields whose names spell their own hexadecimal values.
 */
package app.resources;

public abstract class DimenIds {

    public static int dimen_7f110000 = 0x7F110000;

    public static int dimen_7f1100ef = 0x7F1100EF;

    public static int dimen_7f110104 = 0x7F110104;

    public static int dimen_7f11031e = 0x7F11031E;
}
