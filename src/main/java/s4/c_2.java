package s4;

import android.graphics.DashPathEffect;
import android.graphics.Typeface;

import com.github.mikephil.charting.model.GradientColor;

import java.util.List;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * The root of the a_2/b_2 chain, so any change here affects every implementor. Several methods
 * take an index, an x value, or an x/y pair and return entries or lists.
 */
public interface c_2 {
    GradientColor A();

    float B();

    float C();

    int D(int index);

    boolean F();

    float H();

    int L();

    MPPointF M();

    boolean N();

    GradientColor O(int index);

    void a(ValueFormatter value);

    float b();

    Legend.LegendForm d();

    String e();

    float f();

    ValueFormatter g();

    Entry h(int index);

    float i();

    boolean isVisible();

    Typeface j();

    int k(int index);

    List l();

    void n(float from, float to);

    List o(float x);

    List p();

    boolean q();

    YAxis.AxisDependency r();

    int s();

    Entry t(float x, float y, DataSet.Rounding rounding);

    float u();

    DashPathEffect v();

    Entry w(float x, float y);

    boolean x();

    int y(Entry item);
}
