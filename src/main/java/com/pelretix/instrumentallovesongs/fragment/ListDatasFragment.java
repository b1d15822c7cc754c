/*
 * Loads a list of tracks for the type given in the arguments on a pool thread and shows it in a
 * list, with a text view for an empty result. initData reads the type, and initViews sets up the
 * views and the activity and starts the first load; refresh and later loadData calls load again.
 * Each load shows the progress bar and builds the list with ad slots on the worker. On the UI
 * thread it then hides the bar and passes the result to showSongs, which swaps the adapter and
 * updates the empty view.
 */
package com.pelretix.instrumentallovesongs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.pelretix.instrumentallovesongs.MainActivity;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.adapter.SongAdapter;
import com.pelretix.instrumentallovesongs.fragment.base.BaseFragment;
import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.executor.ThreadPools;
import com.pelretix.instrumentallovesongs.media.Playlist;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.view.CircularProgressBar;

import java.util.ArrayList;

public class ListDatasFragment extends BaseFragment implements HelpResources {

    public static final String TAG = ListDatasFragment.class.getSimpleName();
    private TextView noResultView;
    private ListView listView;
    private int type;
    private MainActivity activity;
    private SongAdapter adapter;
    private ArrayList<Track> songs;
    private CircularProgressBar progressBar;

    @Override
    public void refresh() {
        loadData();
    }

    @Override
    public void initData() {
        super.initData();
        Bundle bundles = getArguments();
        if (bundles != null) {
            // The bundle default is -1, while without a bundle the field stays at 0; neither is
            // 12, so both give no songs.
            type = bundles.getInt("type", -1);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_datas, container, false);
    }

    @Override
    public void initViews() {
        activity = (MainActivity) getActivity();
        noResultView = rootView.findViewById(R.id.tv_no_result);
        noResultView.setTypeface(activity.regularFont);
        progressBar = rootView.findViewById(R.id.progressBar1);
        listView = rootView.findViewById(R.id.list_datas);
        ViewCompat.setNestedScrollingEnabled(listView, true);
        loadData();
    }


    @Override
    public void loadData() {
        // Both fields are set in initViews, so a refresh before it does nothing.
        if (activity != null && listView != null) {
            progressBar.setVisibility(View.VISIBLE);
            ThreadPools.getInstance().getPrimaryPool().execute(new Runnable() {
                @Override
                public void run() {

                    final ArrayList<Track> result = activity.dataManager.insertAdSlotsInTracks(activity, getSongsForType());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            showSongs(result);
                        }
                    });
                }
            });
        }

    }

    private ArrayList<Track> getSongsForType() {
        ArrayList<Track> list = null;
        // Only the playlist type has songs of its own
        if (type == 12) {
            Playlist playlist = activity.dataManager.getCurrentPlaylist();
            if (playlist != null) {
                list = playlist.getTracks();
            }
        }
        // Null for every other type and for a missing playlist.
        return list;
    }


    private void showSongs(final ArrayList<Track> songs) {
        // The adapter is detached before the old list is cleared, so the list view never holds an
        // adapter over an emptied list.
        listView.setAdapter(null);
        if (this.songs != null) {
            this.songs.clear();
            this.songs = null;
        }

        this.songs = songs;
        if (songs != null && songs.size() > 0) {

            adapter = new SongAdapter(activity, songs, activity.boldFont, activity.lightFont
                    , activity.noteImageOptions);
            listView.setAdapter(adapter);
            adapter.setOnSongActionListener(new SongAdapter.OnSongActionListener() {
                @Override
                public void onSongMenu(View view, Track track) {
                    // Tracks of type 12 get the track menu tied to the current playlist; every
                    // other type gets the general song menu.
                    if (type != 12) {
                        activity.showSongMenu(view, track);
                    } else {
                        activity.showTrackMenu(view, track, activity.dataManager.getCurrentPlaylist());
                    }

                }

                @Override
                public void onSongPlay(Track track) {
                    // Plays from the list this load showed, which was captured when the listener
                    // was made.
                    activity.playSong(track, songs);
                }
            });

        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (noResultView != null) {
            // Null and empty both count as empty, so the text also shows for types that yield no
            // songs.
            boolean showEmptyView = songs == null || songs.size() <= 0;
            noResultView.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean isLoading() {
        // Loading is judged only by the progress bar, which loadData shows and the UI-thread step
        // hides.
        return progressBar != null && progressBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void notifyDataChanged() {
        super.notifyDataChanged();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (songs != null) {
            songs.clear();
            songs = null;
        }
    }

}
