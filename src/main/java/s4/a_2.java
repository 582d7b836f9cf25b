/*
 * Extends b_2 with seven more accessors of int, boolean, String[] and float.
 */
package s4;

public interface a_2 extends b_2 {
    int E();

    int G();

    boolean I();

    String[] J();

    int c();

    int m();

    float z();
}
