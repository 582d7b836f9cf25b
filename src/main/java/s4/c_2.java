package s4;

import android.graphics.DashPathEffect;
import android.graphics.Typeface;

import com.github.mikephil.charting.model.GradientColor;

import java.util.List;

import n4.e_2;
import n4.h_2;

import o4.i_2;
import o4.j_2;

/**
 * The root of the a_2/b_2 chain, so any change here affects every implementor. Several methods
 * take an index, an x value, or an x/y pair and return j_2 entries or lists.
 */
public interface c_2 {
    GradientColor A();

    float B();

    float C();

    int D(int index);

    boolean F();

    float H();

    int L();

    v4.c_2 M();

    boolean N();

    GradientColor O(int index);

    void a(p4.c_2 value);

    float b();

    e_2.c_2 d();

    String e();

    float f();

    p4.c_2 g();

    j_2 h(int index);

    float i();

    boolean isVisible();

    Typeface j();

    int k(int index);

    List l();

    void n(float from, float to);

    List o(float x);

    List p();

    boolean q();

    h_2.a_2 r();

    int s();

    j_2 t(float x, float y, i_2.a_2 rounding);

    float u();

    DashPathEffect v();

    j_2 w(float x, float y);

    boolean x();

    int y(j_2 item);
}
