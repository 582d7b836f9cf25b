package base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment activity that shows its layout and lets the subclass set up its views in initView.
 * Fragments handed to loadFragments all live in one container; showFragment shows one of them and
 * hides the rest.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    private final int layoutId;
    private final List<Fragment> loaded = new ArrayList<>();

    public BaseFragmentActivity(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        initView();
    }

    protected abstract void initView();

    /** Adds the fragments to containerId; the one at showPosition is shown, the others hidden. */
    public void loadFragments(int containerId, int showPosition, Fragment... fragments) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        int index = 0;
        for (Fragment fragment : fragments) {
            if (fragment == null) continue;
            loaded.add(fragment);
            transaction.add(containerId, fragment, fragment.getClass().getName());
            if (index != showPosition) transaction.hide(fragment);
            index++;
        }
        transaction.commitNow();
    }

    /** Shows the fragment and hides the other loaded fragments; null changes nothing. */
    public void showFragment(Fragment fragment) {
        if (fragment == null) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment each : loaded) {
            if (each == fragment) transaction.show(each); else transaction.hide(each);
        }
        transaction.commitNow();
    }

    /** The loaded fragment of the class, or null. */
    public <T extends Fragment> T findFragment(Class<T> clazz) {
        for (Fragment each : loaded) {
            if (clazz.isInstance(each)) return clazz.cast(each);
        }
        return null;
    }
}
