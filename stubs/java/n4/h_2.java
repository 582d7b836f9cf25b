// Stands in for the chart library's shrunk YAxis (the type s4.c_2 names); only its side enum is named.
package n4;

public class h_2 {
    /** The side of the chart an axis stands on. */
    public enum a_2 {
        LEFT, RIGHT
    }
}
