package com.renmeto.dynamicperception.dpnmxcontroller;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Base of every screen. Each screen names its action bar title, and attaching one tells
 * MainActivity, which then takes the title of the selected screen.
 */
public abstract class MainFragment extends Fragment {

    /**
     * Every screen starts with an empty argument bundle, which MainActivity adds to before it
     * shows the Connection screen again.
     */
    public MainFragment() {
        setArguments(new Bundle());
    }

    /**
     * @return the string resource shown as the title while this screen is selected
     */
    public abstract int getTitleId();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((MainActivity) activity).onSectionAttached();
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
