/*
 * Builds the five-tab pager, wires the toolbar search to the Songs tab, and routes play requests,
 * playlist opens and player events to the tabs. pages holds the fragments in tab order, matching
 * TAB_TITLES, and onOpen relies on index 1 being songListFragment. showPage tells each tab whether
 * it is the visible one. Fragments in the inherited fragments list are refreshed along with the
 * tabs on player events and song deletions, and back pops opened fragments before leaving the
 * screen.
 */
package com.pelretix.instrumentallovesongs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelretix.instrumentallovesongs.adapter.HelpPagerAdapter;
import com.pelretix.instrumentallovesongs.callback2.SearchListener;
import com.pelretix.instrumentallovesongs.data.PlaybackManager;
import com.pelretix.instrumentallovesongs.executor.ThreadPools;
import com.pelretix.instrumentallovesongs.fragment.ExploreHomeFragment;
import com.pelretix.instrumentallovesongs.fragment.ListDatasFragment;
import com.pelretix.instrumentallovesongs.fragment.PlaylistFragment;
import com.pelretix.instrumentallovesongs.fragment.SearchFragment;
import com.pelretix.instrumentallovesongs.fragment.SettingHomeFragment;
import com.pelretix.instrumentallovesongs.fragment.SongListFragment;
import com.pelretix.instrumentallovesongs.fragment.base.BaseFragment;
import com.pelretix.instrumentallovesongs.media.Playlist;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.prefs.Preferences;
import com.pelretix.instrumentallovesongs.util.ActivityTransitions;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The main screen: tabs over Explore, Songs, Playlists, Search and Settings, the toolbar's search
 * over the local songs, and the exit sheet.
 */
public class MainActivity extends BaseActivity {

    /**
     * Titles are set by index, so this order must match the order the fragments are added to
     * pages.
     */
    private static final int[] TAB_TITLES = {R.string.tab_explore, R.string.tab_songs,
            R.string.tab_playlists, R.string.tab_search, R.string.tab_settings};

    /**
     * Public image options shared for note artwork, showing the note icon when an item has no
     * image URI.
     */
    public DisplayImageOptions noteImageOptions;
    private final ArrayList<Fragment> pages = new ArrayList<>();
    private SongListFragment songListFragment;
    private PlaylistFragment playlistFragment;
    private ViewPager viewPager;
    /**
     * The last submitted query, or null once the search closes; the deferred refresh in onClose
     * checks it.
     */
    private String searchQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar();
        setActionBarTitleRes(R.string.app_name);
        dataManager.initImageLoader(this);
        noteImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_music_note)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();
        Preferences.setAppStarted(this, true);
        // The saved playlists, for Add to playlist on every tab, as the Playlists tab loads them.
        ThreadPools.getInstance().getPrimaryPool().execute(new Runnable() {
            @Override
            public void run() {
                dataManager.ensurePlaylistsLoaded();
            }
        });
        initFragmentStack();

        songListFragment = new SongListFragment();
        playlistFragment = new PlaylistFragment();
        pages.add(new ExploreHomeFragment());
        pages.add(songListFragment);
        pages.add(playlistFragment);
        pages.add(new SearchFragment());
        pages.add(new SettingHomeFragment());
        viewPager = findViewById(R.id.view_pager);
        // With five pages a limit of 4 keeps every tab created, so showPage always reaches a live
        // fragment.
        viewPager.setOffscreenPageLimit(pages.size() - 1);
        viewPager.setAdapter(new HelpPagerAdapter(getSupportFragmentManager(), pages));
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // Texts are set after setupWithViewPager because that call rebuilds the tabs from the
        // adapter, which would drop texts set earlier.
        for (int i = 0; i < TAB_TITLES.length; i++) {
            tabLayout.getTabAt(i).setText(TAB_TITLES[i]);
        }
        applyTabTypeface(tabLayout, boldFont);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // ViewPager does not report the first page as selected, so tab 0 is marked visible here.
        showPage(0);

        setupExitSheet();
        loadNativeAd();
    }

    /**
     * Tells each tab whether it is now the one shown.
     */
    private void showPage(int position) {
        for (int i = 0; i < pages.size(); i++) {
            ((BaseFragment) pages.get(i)).onVisibilityChanged(i == position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The search narrows the local songs on submit; closing it shows them all again. Closing
        // also happens right before a submit is reported, so the full list waits for the end of
        // the current event and is skipped when a query came in meanwhile.
        setupSearch(menu, R.id.action_search, new SearchListener() {
            @Override
            public void onClose() {
                searchQuery = null;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (searchQuery == null) {
                            songListFragment.refresh();
                        }
                    }
                });
            }

            @Override
            public void onSubmit(String query) {
                searchQuery = query;
                // Locale.US lowercases the query the same way whatever the device language is.
                songListFragment.searchSongs(query.toLowerCase(Locale.US));
            }

            @Override
            public void onOpen() {
                // Index 1 is the Songs tab, the one the search filters.
                viewPager.setCurrentItem(1);
            }

            @Override
            public void onQueryChange(String query) {
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_more) {
            startActivity(new Intent(this, MoreActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Opened fragments close first; only when popFragment reports nothing popped does back
        // leave the screen.
        if (!popFragment(null)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before fragments are told, and in onPause cleared before they are told,
        // so it matches the new state during those calls.
        resumed = true;
        notifyFragmentsResume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        notifyFragmentsPause();
        super.onPause();
    }

    /**
     * The list becomes the play queue, without its ad slots, and the track its current one.
     */
    public void playSong(Track track, ArrayList<Track> list) {
        // Ad slots are dropped from the queue; a list of song A, an ad slot and song B gives a
        // queue of A and B.
        ArrayList<Track> queue = new ArrayList<>();
        for (Track item : list) {
            if (!item.isAdRequested()) {
                queue.add(item);
            }
        }
        // The queue is set before the current track, then the service is told to play and the
        // player screen opens.
        PlaybackManager.getInstance().setQueue(queue);
        PlaybackManager.getInstance().setCurrentTrack(track);
        sendServiceAction(".action.PLAY");
        ActivityTransitions.startWithTransition(this, R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                false, new Intent(this, MusicPlayerActivity.class));
    }

    /**
     * Opens the playlist's songs over the tabs; back closes them.
     */
    public void playFromPlaylist(Playlist playlist, int type) {
        // The playlist goes to dataManager rather than the bundle; only the type travels in the
        // fragment's arguments.
        dataManager.setCurrentPlaylist(playlist);
        Bundle data = new Bundle();
        data.putInt("type", type);
        addFragment(ListDatasFragment.TAG, R.id.layout_container, ListDatasFragment.class.getName(), 0, data);
    }

    @Override
    public void onPlayerEvent(int action) {
        // Action 9 reloads the Playlists tab and 10 the Songs tab; any other action refreshes only
        // the fragments in the opened list.
        if (action == 9) {
            playlistFragment.refresh();
        } else if (action == 10) {
            songListFragment.refresh();
        }
        refreshOpenedFragments();
    }

    @Override
    public void onSongDeleted(int type, long songId) {
        // Both tabs reload whatever the type, as a deleted song can show in either.
        songListFragment.refresh();
        playlistFragment.refresh();
        refreshOpenedFragments();
    }

    private void refreshOpenedFragments() {
        // Every entry of the inherited fragments list is cast to BaseFragment, so only such
        // fragments may be added there.
        for (Fragment fragment : fragments) {
            ((BaseFragment) fragment).refresh();
        }
    }
}
