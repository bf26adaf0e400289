package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Small working replacement for the support library's v13 pager adapter (not served by any
 * registry): it shows android.app.Fragment pages in a ViewPager on the served PagerAdapter. A page
 * is added to the FragmentManager the first time it is needed, under a tag made from the pager's
 * id and the page's position, detached when the pager lets it go and attached again when it comes
 * back.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager _fragmentManager;
    private FragmentTransaction _transaction;
    private Fragment _primaryItem;

    public FragmentPagerAdapter(FragmentManager fm) {
        _fragmentManager = fm;
    }

    /**
     * The fragment shown at a position.
     */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (_transaction == null) {
            _transaction = _fragmentManager.beginTransaction();
        }
        final String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = _fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            _transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            _transaction.add(container.getId(), fragment, tag);
        }
        if (fragment != _primaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (_transaction == null) {
            _transaction = _fragmentManager.beginTransaction();
        }
        _transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (fragment != _primaryItem) {
            if (_primaryItem != null) {
                _primaryItem.setMenuVisibility(false);
                _primaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            _primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (_transaction != null) {
            _transaction.commitNowAllowingStateLoss();
            _transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
