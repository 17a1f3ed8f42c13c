package unnamed;

import android.support.v4.app.Fragment;

/**
 * The base of the control screen's pages.
 */
public abstract class BaseFragment extends Fragment {
}
