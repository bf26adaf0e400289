package com.renmeto.dynamicperception.dpnmxcontroller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The drawer that lists the screens (R.array.navigation_drawer, in MainActivity's FRAGMENT_
 * order). It opens from the edge or from the action bar's home button; a pick closes it and is
 * passed to the activity through NavigationDrawerCallback. Connection (0) is selected at start.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that holds the drawer.
     */
    public interface NavigationDrawerCallback {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallback _callback;
    private ActionBarDrawerToggle _drawerToggle;
    private DrawerLayout _drawerLayout;
    private ListView _drawerListView;
    private View _fragmentContainerView;
    private int _currentSelectedPosition = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        _callback = (NavigationDrawerCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The home button reaches the toggle through onOptionsItemSelected.
        setHasOptionsMenu(true);
        selectItem(_currentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer,
                container, false);
        _drawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1,
                getResources().getStringArray(R.array.navigation_drawer)));
        _drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        _drawerListView.setItemChecked(_currentSelectedPosition, true);
        return _drawerListView;
    }

    /**
     * Joins the drawer to its layout and to the action bar's home button.
     *
     * @param fragmentId   the id of this fragment in the activity's layout
     * @param drawerLayout the layout that holds the drawer
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        _fragmentContainerView = getActivity().findViewById(fragmentId);
        _drawerLayout = drawerLayout;

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        _drawerToggle = new ActionBarDrawerToggle(getActivity(), _drawerLayout,
                R.drawable.ic_drawer, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (isAdded()) {
                    // MainActivity shows the app's title while the drawer is open.
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (isAdded()) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        };
        _drawerLayout.addDrawerListener(_drawerToggle);

        // The indicator is drawn once the layout has its state.
        _drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                _drawerToggle.syncState();
            }
        });
    }

    public boolean isDrawerOpen() {
        return _drawerLayout != null && _drawerLayout.isDrawerOpen(_fragmentContainerView);
    }

    public int getCurrentSelection() {
        return _currentSelectedPosition;
    }

    /**
     * Marks the screen in the list, closes the drawer and tells the activity.
     */
    public void selectItem(int position) {
        _currentSelectedPosition = position;
        if (_drawerListView != null) {
            _drawerListView.setItemChecked(position, true);
        }
        if (_drawerLayout != null) {
            _drawerLayout.closeDrawer(_fragmentContainerView);
        }
        if (_callback != null) {
            _callback.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        _callback = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (_drawerToggle != null) {
            _drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (_drawerToggle != null && _drawerToggle.onOptionsItemSelected(item))
                || super.onOptionsItemSelected(item);
    }
}
