/*
 * Stand-in for androidx.fragment.app.FragmentActivity (AndroidX is not served here):
 * a framework Activity whose support fragment manager hands on to the framework's FragmentManager.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
