/*
 * Adds one int accessor on top of the c_2 interface.
 */
package s4;

public interface b_2 extends c_2 {
    int K();
}
