// Stands in for the chart library's shrunk Legend (the type s4.c_2 names); only its form enum is named.
package n4;

public class e_2 {
    /** The shapes a legend entry can take. */
    public enum c_2 {
        NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE
    }
}
