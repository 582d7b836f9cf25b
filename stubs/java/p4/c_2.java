// Stands in for the chart library's shrunk ValueFormatter (the type s4.c_2 takes and returns).
package p4;

public abstract class c_2 {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
