// Stands in for the chart library's shrunk DataSet (the type s4.c_2 names); only its rounding enum is named.
package o4;

public class i_2 {
    /** How an x value that falls between entries picks one. */
    public enum a_2 {
        UP, DOWN, CLOSEST
    }
}
