package com.pelretix.instrumentallovesongs.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Base of the app's fragments: the root view, the initData/initViews steps once it exists, the
 * loaded flag and the visibility the main screen's pager reports.
 */
public class BaseFragment extends Fragment {

    public View rootView;
    private boolean loaded;
    private boolean userVisible;

    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        initData();
        initViews();
    }

    public void initData() {
    }

    public void initViews() {
    }

    public void loadData() {
    }

    public void refresh() {
    }

    public void notifyDataChanged() {
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Called by the main screen when this fragment becomes, or stops being, the page shown.
     */
    public void onVisibilityChanged(boolean isVisibleToUser) {
        userVisible = isVisibleToUser;
        if (isVisibleToUser) {
            onVisible();
        }
    }

    public void onVisible() {
    }

    public boolean isUserVisible() {
        return userVisible;
    }

    /**
     * The host came back to the front: redraw what may have changed meanwhile.
     */
    public void notifyResume() {
        notifyDataChanged();
    }

    public void notifyPause() {
    }

    /**
     * Removes this fragment and shows again the one it hid, named by its "id_fragment" or
     * "name_fragment" argument.
     */
    public void handleBackPress(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction().remove(this);
        Bundle args = getArguments();
        if (args != null) {
            Fragment hidden = manager.findFragmentById(args.getInt("id_fragment"));
            if (hidden == null && args.getString("name_fragment") != null) {
                hidden = manager.findFragmentByTag(args.getString("name_fragment"));
            }
            if (hidden != null) {
                transaction.show(hidden);
            }
        }
        transaction.commit();
    }
}
