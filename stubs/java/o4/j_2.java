// Stands in for the chart library's shrunk Entry (the type s4.c_2 returns): one x/y point.
package o4;

public class j_2 {
    private final float x;
    private final float y;

    public j_2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
