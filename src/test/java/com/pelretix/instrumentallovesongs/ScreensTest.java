/*
 * Drives the real activities under Robolectric against a local HTTP server that
 * TestSupport.serveStubs starts before each test. That server serves files from stubs/server, and
 * serveStubs points SplashActivity's static track and apps URLs at it. Loading runs on background
 * threads, so each check first calls waitFor, which pumps the main looper until an adapter, view
 * state or toast appears. tearDown stops the server and resets both manager singletons, so no
 * loaded list or queue carries into the next test.
 */
package com.pelretix.instrumentallovesongs;

import static com.pelretix.instrumentallovesongs.TestSupport.page;
import static com.pelretix.instrumentallovesongs.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelretix.instrumentallovesongs.data.DataManager;
import com.pelretix.instrumentallovesongs.data.PlaybackManager;
import com.pelretix.instrumentallovesongs.fragment.ExploreHomeFragment;
import com.pelretix.instrumentallovesongs.fragment.SearchFragment;
import com.pelretix.instrumentallovesongs.fragment.SettingHomeFragment;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.prefs.Preferences;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tabs, More apps and the exit sheet. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serveStubs();
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataManager.getInstance().clear();
        PlaybackManager.getInstance().onDestroy();
    }

    /**
     * Finds the explore page among the activity's fragments and waits for the background load to
     * set its adapter. waitFor fails the test with an AssertionError after about 200 rounds.
     */
    private static ListAdapter exploreSongs(MainActivity main) {
        ListView list = page(main, ExploreHomeFragment.class).rootView.findViewById(R.id.list_datas);
        waitFor(() -> list.getAdapter() != null);
        return list.getAdapter();
    }

    @Test
    public void exploreListsTheServerSongsWithAdSlots() {
        ListAdapter songs = exploreSongs(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Twelve items, with slots at 1 and 8, follow the insertion rule RulesTest checks for ten
        // songs, so the second song sits at index 2.
        assertEquals(12, songs.getCount());
        assertEquals("Moonlight Serenade", ((Track) songs.getItem(0)).getTitle());
        assertTrue(((Track) songs.getItem(1)).isAdRequested());
        assertEquals("Evening Piano", ((Track) songs.getItem(2)).getTitle());
        assertTrue(((Track) songs.getItem(8)).isAdRequested());
        View row = songs.getView(0, null, null);
        assertEquals("String Quartet", ((TextView) row.findViewById(R.id.tv_subtitle)).getText().toString());
        assertEquals("03:35", ((TextView) row.findViewById(R.id.tv_duration)).getText().toString());
    }

    @Test
    public void exploreWithoutServerShowsTheEmptyState() {
        // The server is stopped before the activity starts, so the track request fails and the
        // page shows its empty layout instead of a list.
        server.stop(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View empty = page(main, ExploreHomeFragment.class).rootView.findViewById(R.id.layout_result);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No songs", ((TextView) empty.findViewById(R.id.tv_no_result)).getText().toString());
    }

    @Test
    public void onlineSearchListsMatchingSongsAndRefusesABlankQuery() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits out the explore load first. The search page's list shares the id list_datas, so it
        // is found from the search page's own root.
        exploreSongs(main);
        View search = page(main, SearchFragment.class).rootView;
        EditText input = search.findViewById(R.id.ed_search);

        // A query of only spaces counts as blank and is answered with a toast.
        input.setText("  ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Please type something to search", ShadowToast.getTextOfLatestToast());

        input.setText("piano");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = search.findViewById(R.id.list_datas);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Evening Piano", ((Track) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Piano Sonata of Love", ((Track) list.getAdapter().getItem(2)).getTitle());
    }

    @Test
    public void settingsRowsStartTheirIntents() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View settings = page(main, SettingHomeFragment.class).rootView;
        // rows and expected pair by index. Each check reads the intent's data URI, else its
        // component class, else its action, because share starts a chooser with neither data nor
        // component.
        int[] rows = {R.id.layout_rate_me, R.id.layout_share, R.id.layout_privacy, R.id.layout_more_app,
                R.id.layout_sent_email};
        String[] expected = {"https://play.google.com/store/apps/details?id=com.pelretix.instrumentallovesongs",
                Intent.ACTION_CHOOSER, PolicyActivity.class.getName(), "market://search?q=pub:Pelretix",
                "mailto:support@pelretix.example"};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            String seen = started.getData() != null ? started.getData().toString()
                    : started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            assertEquals(expected[i], seen);
        }
        // With no mail app the row does nothing.
        shadowOf(main.getApplication()).checkActivities(true);
        settings.findViewById(R.id.layout_sent_email).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void moreAppsListsTheServerAppsOrShowsAnError() {
        // The host starts the manifest's providers; Picasso takes its context from its own.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pelretix.instrumentallovesongs.com.squareup.picasso");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The overflow item action_more starts MoreActivity, which is then built from that very
        // intent.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_more));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), opened.getComponent().getClassName());
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, opened).setup().get();
        RecyclerView grid = more.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter() != null);
        // Of the five items, position 1 has view type 1 and position 4 view type 0. A click on
        // item 2's linearLayout opens its link with ACTION_VIEW.
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(1, grid.getAdapter().getItemViewType(1));
        assertEquals(0, grid.getAdapter().getItemViewType(4));
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.linearLayout).performClick();
        Intent app = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("https://example.com/apps/guitar", app.getDataString());
        more.onBackPressed();
        assertTrue(more.isFinishing());

        server.createContext("/none.json", exchange -> {
            byte[] body = "{\"data\": []}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // moreText is static, so changing the file name redirects the next MoreActivity. An empty
        // array still sets an adapter, with zero items.
        SplashActivity.moreText = SplashActivity.moreText.replace("apps.json", "none.json");
        RecyclerView none = Robolectric.buildActivity(MoreActivity.class).setup().get().findViewById(R.id.recyclerView);
        waitFor(() -> none.getAdapter() != null);
        assertEquals(0, none.getAdapter().getItemCount());

        // With the server down the load fails, an Error toast appears and the dialog is dismissed.
        // String.valueOf turns a missing toast into the text null, so the wait keeps polling
        // instead of throwing.
        server.stop(0);
        Robolectric.buildActivity(MoreActivity.class).setup();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backOpensTheExitSheetAndQuitFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The exit sheet starts hidden and back expands it instead of finishing; waitFor allows
        // for the state change not being immediate.
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(main.findViewById(R.id.exit_sheet));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        main.onBackPressed();
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertTrue(Preferences.isAppStarted(main));
        main.findViewById(R.id.quit_app).performClick();
        assertTrue(main.isFinishing());
        assertFalse(Preferences.isAppStarted(main));
    }
}
