// Stands in for the chart library's shrunk MPPointF (the type s4.c_2 returns): a point offset.
package v4;

public class c_2 {
    public float x;
    public float y;

    public c_2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
