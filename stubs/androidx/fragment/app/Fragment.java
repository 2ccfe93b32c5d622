/*
 * Stand-in for androidx.fragment.app.Fragment (AndroidX is not served here):
 * the framework's android.app.Fragment, which does the real work.
 */
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
