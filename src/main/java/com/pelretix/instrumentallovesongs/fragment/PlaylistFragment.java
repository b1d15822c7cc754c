/*
 * Shows the user's playlists in a ListView, with a fixed "add playlist" header row and a banner ad
 * above it. Playlists are read on a primary-pool worker from the activity's data manager and
 * passed through insertAdSlotsInPlaylists. The result is then posted to the UI thread, where
 * showPlaylists swaps in a new adapter. The first load happens in onVisible, and refresh repeats
 * it after a playlist is created or deleted; a rename only redraws the existing adapter. Row taps,
 * the per-row popup menu and the header button all go to MainActivity, which the fragment caches
 * in initViews and uses for every dialog, toast and playback call.
 */
package com.pelretix.instrumentallovesongs.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.pelretix.instrumentallovesongs.MainActivity;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.SplashActivity;
import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.fragment.base.BaseFragment;
import com.pelretix.instrumentallovesongs.adapter.PlaylistAdapter;
import com.pelretix.instrumentallovesongs.executor.ThreadPools;
import com.pelretix.instrumentallovesongs.callbacks.ActionCallback;
import com.pelretix.instrumentallovesongs.media.Playlist;
import com.pelretix.instrumentallovesongs.media.Track;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;

/**
 * 播放列表
 */
public class PlaylistFragment extends BaseFragment implements HelpResources, View.OnClickListener {
    public static final String TAG = PlaylistFragment.class.getSimpleName();
    /**
     * Set in initViews; refresh and onVisible skip loading while it is still null, so nothing is
     * read before the views exist.
     */
    private MainActivity mainActivity;

    private RelativeLayout adContainer;
    private com.google.android.gms.ads.AdView adView;

    private ListView listView;
    private View headerView;

    private PlaylistAdapter adapter;
    /**
     * The list bound to the current adapter; it is cleared and dropped each time a new result
     * arrives, and again in onDestroy.
     */
    private ArrayList<Playlist> playlists;

    private Handler handler = new Handler();

    public PlaylistFragment() {
    }

    // 显示播放列表
    private void showPlaylists(ArrayList<Playlist> results) {
        // 清除
        listView.setAdapter(null);
        // The adapter is detached above before the old list is emptied here, so the ListView never
        // draws from a list that is being cleared.
        if (playlists != null) {
            playlists.clear();
            playlists = null;
        }

        // 显示
        playlists = results;
        // A null result leaves the list with no adapter and playlists set to null.
        if (playlists != null) {
            // A new adapter is built for every load rather than refilling the old one; fonts and
            // image options come from the activity.
            adapter = new PlaylistAdapter(mainActivity, playlists, mainActivity.boldFont, mainActivity.lightFont,
                    mainActivity.noteImageOptions);
            listView.setAdapter(adapter);

            adapter.setPlaylistAdapterListener(new PlaylistAdapter.PlaylistAdapterListener() {
                @Override
                public void onPlaylistMenu(View anchor, Playlist playlist) {
                    showPlaylistMenu(anchor, playlist);
                }

                @Override
                public void onPlaylistClick(Playlist playlist) {
                    // Tapping a row hands the whole playlist to the activity for playback; the
                    // second argument is passed as it stands.
                    mainActivity.playFromPlaylist(playlist, 12);
                }
            });
        }
    }

    private void confirmDelete(final Playlist playlist) {
        // The playlist is deleted only after the user confirms. The callback deletes it through
        // the data manager and then calls refresh, which reloads every playlist off the UI thread
        // instead of removing the row locally.
        mainActivity.showConfirmDialog(R.string.title_confirm, R.string.info_delete_playlist, R.string.title_ok,
                R.string.title_cancel, new ActionCallback() {
                    @Override
                    public void execute() {
                        mainActivity.dataManager.deletePlaylist(playlist);
                        refresh();
                    }
                });
    }

    // 加载播放列表
    private void loadPlaylists() {
        // Reading and ad-slot insertion run on the primary pool; only showPlaylists is posted to
        // the UI thread, because it touches the ListView.
        ThreadPools.getInstance().getPrimaryPool().execute(new Runnable() {
            @Override
            public void run() {
                // Has the data manager load its playlists if it has not done so yet, so that
                // getPlaylists below has data to return.
                mainActivity.dataManager.ensurePlaylistsLoaded();
                ArrayList<Playlist> tempPlaylists = mainActivity.dataManager.getPlaylists();
                final ArrayList<Playlist> results = mainActivity.dataManager.insertAdSlotsInPlaylists(mainActivity,
                        tempPlaylists);
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPlaylists(results);
                    }
                });
            }
        });
    }

    @Override
    public void initViews() {
        mainActivity = (MainActivity) getActivity();

        adContainer = rootView.findViewById(R.id.layout_ads);
        // The same AdView is kept in adView for the lifecycle methods. It is added to the
        // layout_ads container and then asked to load a plain request.
        BaseAdView bannerView = adView = new AdView(mainActivity);
        bannerView.setAdUnitId(SplashActivity.bannerAdId);
        bannerView.setAdSize(AdSize.BANNER);
        adContainer.addView(bannerView);
        bannerView.loadAd(new AdRequest.Builder().build());
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
            }
        });

        listView = rootView.findViewById(R.id.list_datas);
        ViewCompat.setNestedScrollingEnabled(listView, true);
        // The header is added once here, before showPlaylists ever sets an adapter, because older
        // ListView versions reject headers added after setAdapter.
        addHeaderView();
    }

    @Override
    public void refresh() {
        if (mainActivity != null) {
            loadPlaylists();
        }
    }

    // 添加头部
    public void addHeaderView() {
        headerView = LayoutInflater.from(mainActivity).inflate(R.layout.item_header_playlist, null);
        TextView tvAdd = headerView.findViewById(R.id.tv_add_new_playlist);
        tvAdd.setTypeface(mainActivity.boldFont);
        headerView.findViewById(R.id.btn_add_playlist).setOnClickListener(this);
        listView.addHeaderView(headerView);
    }

    // 显示播放列表菜单
    public void showPlaylistMenu(View anchor, final Playlist playlist) {
        // Each menu action works on the playlist of the tapped row and does nothing when that
        // playlist is null.
        PopupMenu popup = new PopupMenu(mainActivity, anchor);
        popup.getMenuInflater().inflate(R.menu.menu_playlist, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_play_all:
                        if (playlist != null) {
                            // Play all starts the first track and hands the whole track list over
                            // as the queue. For a playlist of three tracks, playback starts at
                            // index 0 with all three queued. A null or empty track list shows a
                            // toast instead.
                            ArrayList<Track> mListSongs = playlist.getTracks();
                            if (mListSongs != null && mListSongs.size() > 0) {
                                mainActivity.playSong(mListSongs.get(0), mListSongs);
                            } else {
                                mainActivity.showToastRes(R.string.info_nosong_playlist);
                            }
                        }
                        break;
                    case R.id.action_rename_playlist:
                        if (playlist != null) {
                            // The dialog opens in rename mode (true) with the existing playlist.
                            // Afterwards only notifyDataSetChanged runs, so the new name is shown
                            // from the same list without a reload.
                            mainActivity.showPlaylistDialog(true, playlist, new ActionCallback() {
                                @Override
                                public void execute() {
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                        break;
                    case R.id.action_delete_playlist:
                        if (playlist != null) {
                            confirmDelete(playlist);
                        }
                        break;
                }
                // Returns true for every item, so the click counts as consumed even for ids that
                // are not handled.
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_playlist:
                // Opens the same dialog in create mode (false, no playlist); on success, refresh
                // reloads the list so the new playlist appears.
                mainActivity.showPlaylistDialog(false, null, new ActionCallback() {
                    @Override
                    public void execute() {
                        refresh();
                    }
                });
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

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
    public void onVisible() {
        super.onVisible();
        // Only the first visible moment triggers a load. The loaded flag is set only once
        // mainActivity exists, so a call made before initViews leaves the load for a later
        // onVisible.
        if (!isLoaded()) {
            if (mainActivity != null) {
                setLoaded(true);
                loadPlaylists();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playlists != null) {
            playlists.clear();
            playlists = null;
        }
        // Drops anything still queued on the handler before the fragment goes away.
        handler.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_datas, container, false);
    }
}
