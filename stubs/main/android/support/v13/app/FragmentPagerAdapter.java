// Stand-in for the pager adapter of android.app.Fragment pages from the support-v13 library,
// which no registry serves: only the members the app calls.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private boolean updating;
    private Fragment primaryItem;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** The fragment of the page at this position; asked for once per page. */
    public abstract Fragment getItem(int position);

    /**
     * The fragment of the page at this position, created with getItem(position) the first time and
     * found again by its tag afterwards. Outside an update of the pager, a fragment that is
     * found is given back as it is, and a missing one is added at once.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String tag = "pages:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = getItem(position);
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
            if (updating) {
                pendingTransaction().add(container.getId(), fragment, tag);
            } else {
                fragmentManager.beginTransaction()
                        .add(container.getId(), fragment, tag)
                        .commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
        } else if (updating) {
            pendingTransaction().attach(fragment);
            if (fragment != primaryItem) {
                fragment.setMenuVisibility(false);
                fragment.setUserVisibleHint(false);
            }
        }
        return fragment;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("The pager of fragment pages needs a view id");
        }
        updating = true;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detached, not removed: the fragment stays in the manager and comes back on attach.
        pendingTransaction().detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        updating = false;
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction pendingTransaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }
}
