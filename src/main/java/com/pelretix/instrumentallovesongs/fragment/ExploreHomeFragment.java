/*
 * Loads the track catalogue on a pool thread and shows it in a list, or shows an empty panel with
 * a message when there is no network or no tracks. initViews must run first, because it fills the
 * view fields and the activity reference that loadData, onVisibilityChanged and loadSongs check or
 * use. loadSongs hides the empty panel and may show the progress bar. The worker then builds the
 * list with ad slots, and the UI-thread step hides the bar and passes the result to showSongs
 * unless onDestroy has set the destroyed flag.
 */
package com.pelretix.instrumentallovesongs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.pelretix.instrumentallovesongs.MainActivity;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.adapter.SongAdapter;
import com.pelretix.instrumentallovesongs.fragment.base.BaseFragment;
import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.data.MusicLibrary;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.util.AppUtils;
import com.pelretix.instrumentallovesongs.executor.ThreadPools;
import com.pelretix.instrumentallovesongs.view.CircularProgressBar;

import java.util.ArrayList;

public class ExploreHomeFragment extends BaseFragment implements HelpResources, View.OnClickListener {

    public static final String TAG = ExploreHomeFragment.class.getSimpleName();
    private CircularProgressBar progressBar;
    private ListView listView;
    private TextView emptyText;

    private LinearLayout emptyLayout;
    private MainActivity activity;
    private SongAdapter adapter;
    private ArrayList<Track> songs;
    /**
     * Set in onDestroy and read on the UI thread by the load callback; once it is true, results
     * that arrive later are dropped.
     */
    private boolean destroyed;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_explore_home, container, false);
    }

    @Override
    public void initViews() {
        activity = (MainActivity) getActivity();
        Button refreshButton = rootView.findViewById(R.id.btn_refresh);
        refreshButton.setTypeface(activity.regularFont);
        refreshButton.setOnClickListener(this);
        listView = rootView.findViewById(R.id.list_datas);
        ViewCompat.setNestedScrollingEnabled(listView, true);
        emptyText = rootView.findViewById(R.id.tv_no_result);
        emptyText.setTypeface(activity.regularFont);
        emptyLayout = rootView.findViewById(R.id.layout_result);
        progressBar = rootView.findViewById(R.id.progressBar1);
        // Only a fragment that is already visible loads here; otherwise the first load waits for
        // onVisibilityChanged.
        if (isUserVisible()) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        // The loaded flag makes this a one-shot. Later reloads go through onVisibilityChanged
        // and the refresh button.
        if (!isLoaded() && activity != null) {
            setLoaded(true);
            loadSongs(true);
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {
        super.onVisibilityChanged(isVisibleToUser);
        // Each time the fragment becomes visible a forced reload runs, even if loadData has
        // already loaded; calls made before initViews find activity null and do nothing.
        if (isVisibleToUser && activity != null) {
            loadSongs(true);
        }

    }

    private void loadSongs(final boolean force) {
        // Without a network no worker starts: the panel shows the lost-internet text and the
        // progress bar is hidden.
        if (!AppUtils.isNetworkAvailable(activity)) {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.info_lose_internet);
            setProgressVisible(false,false);
        } else {
            // An unforced call returns while the bar is showing, so a refresh tap during a forced
            // load starts no second load.
            if (progressBar.getVisibility() == View.VISIBLE && !force)
                return;
            // The bar shows only when force is true. From the refresh button force is false, so
            // setProgressVisible(true, false) leaves the bar hidden.
            setProgressVisible(true,force);
            // The no-songs text is set now so that, if the result is empty, showSongs only has to
            // show the panel.
            emptyText.setText(R.string.title_no_songs);
            emptyLayout.setVisibility(View.GONE);
            ThreadPools.getInstance().getPrimaryPool().execute(new Runnable() {
                @Override
                public void run() {

                    final ArrayList<Track> list = MusicLibrary.loadTracks();
                    // The searchable list gets the tracks before ad slots are inserted; only the
                    // displayed list carries those slots.
                    activity.dataManager.setSearchableTracks(list);
                    final ArrayList<Track> result = activity.dataManager.insertAdSlotsInTracks(activity, list);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the UI update once onDestroy has run, because the views may be gone.
                            if (!destroyed) {
                                setProgressVisible(false, false);
                                showSongs(result);
                            }

                        }
                    });
                }
            });

        }
    }

    /**
     * Both flags must be true to show the bar: (true, true) shows it, while (true, false) and
     * (false, any) hide it.
     */
    public void setProgressVisible(boolean visible, boolean show) {
        boolean valid = show && visible;
        progressBar.setVisibility(valid ? View.VISIBLE : View.GONE);
    }

    private void showSongs(ArrayList<Track> songList) {
        this.songs = songList;

        // The panel was hidden in loadSongs, so a non-empty result leaves it hidden, and a null or
        // empty one shows it with the text set there.
        if (songList != null && songList.size() > 0) {
            // A new adapter is built on every load and replaces the one that notifyAdapter
            // refreshes.
            adapter = new SongAdapter(activity, songList, activity.boldFont, activity.lightFont, activity.noteImageOptions);
            listView.setAdapter(adapter);
            adapter.setOnSongActionListener(new SongAdapter.OnSongActionListener() {
                @Override
                public void onSongMenu(View view, Track track) {
                    activity.showSongMenu(view, track);
                }

                @Override
                public void onSongPlay(Track track) {
                    // Reads the field at tap time, so playback gets the list from the latest
                    // showSongs call.
                    activity.playSong(track, songs);
                }
            });
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    public synchronized void notifyAdapter() {
        // Any exception from the refresh is printed and swallowed; before the first non-empty load
        // there is no adapter and nothing happens.
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (songs != null) {
            songs.clear();
            songs = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_refresh) {
            loadSongs(false);
        }
    }
}
