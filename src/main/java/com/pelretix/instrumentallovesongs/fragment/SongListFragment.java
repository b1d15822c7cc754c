/*
 * Lists the local media tracks, padded with ad slots. They are loaded through the activity's data
 * manager on a primary-pool worker and shown through a new SongAdapter on the UI thread.
 * searchSongs swaps in a filtered list from the secondary pool and sets searchPending, so the next
 * onVisible reloads the full list. The empty view is brought in step with the list after each
 * update and on resume. Playing a row always queues the full media track list rather than the rows
 * shown.
 */
package com.pelretix.instrumentallovesongs.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.pelretix.instrumentallovesongs.MainActivity;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.fragment.base.BaseFragment;
import com.pelretix.instrumentallovesongs.adapter.SongAdapter;
import com.pelretix.instrumentallovesongs.executor.ThreadPools;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.view.CircularProgressBar;

import java.util.ArrayList;

/**
 * 本地音乐列表
 */
public class SongListFragment extends BaseFragment implements HelpResources {
    public static final String TAG = SongListFragment.class.getSimpleName();
    private MainActivity mainActivity;
    private CircularProgressBar progressBar;
    private ListView listView;
    private TextView emptyView;

    private SongAdapter adapter;
    private ArrayList<Track> songs;

    /**
     * Set by searchSongs; while it is true, onVisible reloads the full list even though it was
     * already loaded.
     */
    private boolean searchPending;

    private com.google.android.gms.ads.AdView adView;

    private Handler handler = new Handler();

    public SongListFragment() {
    }

    // 显示歌曲
    private void showSongs(ArrayList<Track> results) {
        // 清除
        listView.setAdapter(null);
        // The previous list is emptied and dropped only after the adapter has been detached above.
        if (songs != null) {
            songs.clear();
            songs = null;
        }

        // 更新
        songs = results;
        if (songs != null && songs.size() > 0) {
            adapter = new SongAdapter(mainActivity, songs, mainActivity.boldFont, mainActivity.lightFont,
                    mainActivity.noteImageOptions);
            listView.setAdapter(adapter);
            adapter.setOnSongActionListener(new SongAdapter.OnSongActionListener() {
                @Override
                public void onSongPlay(Track track) {
                    // The queue is the data manager's full media list, not songs, so a filtered or
                    // ad-padded view does not change what plays next.
                    mainActivity.playSong(track, mainActivity.dataManager.getMediaTracks());
                }

                @Override
                public void onSongMenu(View anchor, Track track) {
                    mainActivity.showSongMenu(anchor, track);
                }
            });
        }
        // Runs on every update, including a null result, which leaves no adapter and shows the
        // empty view.
        updateEmptyView();
    }

    // 加载本地歌曲
    private void loadSongs() {
        // The empty view is hidden and the spinner shown until the worker posts results; both
        // views must already be bound by initViews.
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        ThreadPools.getInstance().getPrimaryPool().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Track> songs = mainActivity.dataManager.getMediaTracks();
                // Media tracks are loaded only on first use; later calls reuse what getMediaTracks
                // returns.
                if (songs == null) {
                    mainActivity.dataManager.loadMediaTracks(mainActivity);
                    songs = mainActivity.dataManager.getMediaTracks();
                }
                final ArrayList<Track> results = mainActivity.dataManager.insertAdSlotsInTracks(mainActivity, songs);
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        showSongs(results);
                    }
                });
            }
        });
    }

    // 更新空view
    private void updateEmptyView() {
        if (emptyView != null) {
            // A null list and a list of size zero both count as empty. The null check on emptyView
            // lets onResume call this before initViews.
            boolean isEmpty = songs == null || songs.size() <= 0;
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void initViews() {
        mainActivity = (MainActivity) getActivity();

        emptyView = rootView.findViewById(R.id.tv_no_result);
        emptyView.setTypeface(mainActivity.regularFont);
        listView = rootView.findViewById(R.id.list_datas);
        ViewCompat.setNestedScrollingEnabled(listView, true);

        progressBar = rootView.findViewById(R.id.progressBar1);

        // If the fragment is already visible when its views are bound, onVisible is called here so
        // the first load is not missed.
        if (isUserVisible()) {
            onVisible();
        }
    }

    @Override
    public void refresh() {
        // Reloads every time it is called, unlike onVisible.
        loadSongs();
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // While mainActivity is still null, the loaded flag stays false so a later call can still
        // load.
        if (!isLoaded() || searchPending) {
            if (mainActivity != null) {
                setLoaded(true);
                searchPending = false;
                loadSongs();
            }
        }
    }

    // 搜索本地歌曲(按照关键词)
    public void searchSongs(final String query) {
        // Ignored until the views are bound. Filtered results go straight to showSongs without ad
        // slots.
        if (mainActivity != null && listView != null) {
            searchPending = true;
            ThreadPools.getInstance().getSecondaryPool().execute(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<Track> results = mainActivity.dataManager.filterMediaTracks(query);
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSongs(results);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateEmptyView();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (songs != null) {
            songs.clear();
            songs = null;
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_datas, container, false);
    }
}
