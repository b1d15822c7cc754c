/*
 * Provides the shared behaviour that every screen extends: fonts, toolbar helpers, Material
 * dialogs, a reusable progress dialog, a hand-kept fragment stack, player and connectivity
 * receivers, search wiring, a track popup menu and a native ad. onCreate must run first. It builds
 * the progress dialog, loads the four typefaces and fetches the DataManager singleton that most
 * other methods rely on. Player state comes in through PlayerActionReceiver, which turns broadcast
 * actions into PlayerCallback calls or into the empty onPlayerEvent, onSongDeleted and
 * onDownloadEvent hooks that subclasses override. Commands go out as service intents or broadcasts
 * whose action is a fixed prefix plus a suffix. Subclasses opt into features by calling
 * initFragmentStack, setupToolbar, setupExitSheet, registerPlayerCallback and setupSearch; until
 * they do, the matching fields stay null and several related methods do nothing or fall back to
 * defaults.
 */
package com.pelretix.instrumentallovesongs;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.view.MenuItemCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import com.pelretix.instrumentallovesongs.callbacks.ActionCallback;
import com.pelretix.instrumentallovesongs.data.DataManager;
import com.pelretix.instrumentallovesongs.data.PlaybackManager;
import com.pelretix.instrumentallovesongs.fragment.base.BaseFragment;
import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.callback2.SearchListener;
import com.pelretix.instrumentallovesongs.callback2.PlayerCallback;
import com.pelretix.instrumentallovesongs.media.Playlist;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.playservice.MusicService;
import com.pelretix.instrumentallovesongs.prefs.Preferences;
import com.pelretix.instrumentallovesongs.util.AppLogger;
import com.pelretix.instrumentallovesongs.util.AppUtils;
import com.pelretix.instrumentallovesongs.util.DisplayUtils;
import com.pelretix.instrumentallovesongs.util.StringUtils;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.startapp.sdk.adsbase.StartAppAd;

import java.io.File;
import java.util.ArrayList;

/**
 * Base of every screen: fonts, toolbar, dialogs, the fragment stack, player broadcasts and ads.
 */
public class BaseActivity extends androidx.appcompat.app.AppCompatActivity implements HelpResources {

    /**
     * Shared DataManager singleton, set in onCreate; the playlist, track, menu and download
     * helpers below all read through it, so they must not run before onCreate.
     */
    public DataManager dataManager;
    public SearchView searchView;
    /**
     * Hand-kept stack of fragments added by addFragmentWithTag, newest last; it stays null until
     * initFragmentStack, and while null pushes are skipped and popFragment returns false.
     */
    public ArrayList<Fragment> fragments;
    public Typeface lightFont, regularFont, italicFont, boldFont;
    /**
     * Names shown by the most recent add-to-playlist dialog; set to null again when that dialog is
     * cancelled or an item is picked.
     */
    String[] playlistNames;
    /**
     * Gate read by the receiver and by the new-playlist flow: while false, list-refresh and delete
     * events from broadcasts are dropped, and the new-playlist flow broadcasts instead of calling
     * onPlayerEvent directly.
     */
    public boolean resumed;
    File downloadDir = null;
    File cacheDir = null;
    private ConnectivityListener connectivityListener;
    private ConnectivityReceiver connectivityReceiver;
    private PlayerCallback playerCallback;
    private AdView adController;
    private BottomSheetBehavior exitSheetBehavior;
    private AppCompatButton quitButton;
    private ImageButton closeButton;
    /**
     * Non-null while registered, and doubles as the guard that makes registerPlayerCallback a
     * one-time call until onDestroy clears it.
     */
    private PlayerActionReceiver playerReceiver;
    /**
     * Built once in onCreate and reused; the show and hide helpers only change its message and
     * visibility.
     */
    private Dialog progressDialog;
    private ColorDrawable backgroundColor;
    /**
     * Screen size taken from DisplayUtils in onCreate; both values stay 0 if the helper does not
     * return exactly two numbers.
     */
    private int displayWidth;
    private int displayHeight;
    private String pendingTitle = "";
    private String pendingSubtitle = "";
    private StartAppAd startAppAd = new StartAppAd(this);

    /**
     * Checks the name before touching the database. An empty name, or one that any playlist
     * already has, shows a toast and returns without running the callback, so callers only see the
     * callback after a successful create or rename.
     */
    private void savePlaylist(boolean editMode, Playlist playlist, String name, ActionCallback callback) {
        // Save playlist to db and run callback after that
        if (StringUtils.isEmpty(name))
            showToastRes(R.string.info_playlist_error);
        else if (dataManager.hasPlaylistNamed(name))
            showToastRes(R.string.info_playlist_name_existed);
        else {
            if (!editMode) {
                // The creation time in milliseconds serves as the new playlist's id, and the track
                // list starts empty rather than null.
                Playlist p = new Playlist(System.currentTimeMillis(), name);
                p.setTrackIds(new ArrayList<>());
                dataManager.addPlaylist(p);
            } else {
                dataManager.renamePlaylist(playlist, name);
            }

            // A null callback is allowed and simply skipped.
            if (callback != null)
                callback.execute();
        }
    }

    /**
     * Only builds the dialog; showProgressMessage is what shows it. Because onCreate calls this
     * early, the progress helpers work from any later point in the activity's life.
     */
    private void showProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.item_progress_bar);
        TextView textView = progressDialog.findViewById(R.id.tv_message);
        textView.setTypeface(lightFont);
        // Touching outside does not close it, and neither does the back key because of the key
        // listener below; only hideProgress closes it.
        progressDialog.setCancelable(false);

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Consumes only the back key; returning false for every other key lets the dialog
                // handle it normally.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Non-Dismissible
                    return true;
                } else
                    return false;
            }
        });
    }

    /**
     * Registers once: while a receiver exists, later calls return early and the first callback is
     * kept. The filter covers both the player broadcast and the download action, so broadcasts
     * this activity sends through sendPlayerBroadcast also come back to its own receiver.
     */
    public void registerPlayerCallback(PlayerCallback callback) {
        if (playerReceiver != null)
            return;
        playerCallback = callback;

        playerReceiver = new PlayerActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelretix.musicplayer.action.ACTION_BROADCAST_PLAYER");
        intentFilter.addAction("com.pelretix.musicplayer.action.DOWNLOAD");
        registerReceiver(playerReceiver, intentFilter);
    }

    /**
     * Same one-time pattern as registerPlayerCallback; a second listener is ignored until
     * onDestroy unregisters the receiver.
     */
    public void registerConnectivityListener(ConnectivityListener listener) {
        if (connectivityReceiver != null)
            return;
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
        // Assigned after registration; ConnectivityReceiver checks it for null, so a broadcast
        // arriving in between is just skipped.
        connectivityListener = listener;
    }

    public void resetActionBarElevation() {
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setElevation(0);
        }
    }

    /**
     * The suffix is appended to the fixed player prefix and carried in the action extra. For
     * example, the suffix .action.ACTION_PLAYLIST yields the full ACTION_PLAYLIST value that
     * PlayerActionReceiver matches.
     */
    public void sendPlayerBroadcast(String action) {
        Intent broadcast = new Intent("com.pelretix.musicplayer.action.ACTION_BROADCAST_PLAYER");
        broadcast.putExtra("action", "com.pelretix.musicplayer" + action);
        sendBroadcast(broadcast);
    }

    /**
     * Resolves the string resource, then defers to setActionBarTitle, which ignores a missing
     * action bar.
     */
    public void setActionBarTitleRes(int titleRes) {
        String title = getResources().getString(titleRes);
        setActionBarTitle(title);
    }

    public void setActionBarTitle(String title) {
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
        }
    }

    public void setActionBarColor(int color) {
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * Walks the TabLayout's first child, the strip that holds one ViewGroup per tab, and sets the
     * font on every TextView inside each tab. Any difference from that assumed view tree, such as
     * a child that is not a ViewGroup, throws. The catch only prints the trace, so tabs processed
     * before the failure keep the new font.
     */
    public void applyTabTypeface(TabLayout tab, Typeface font) {
        try {
            ViewGroup vg = (ViewGroup) tab.getChildAt(0);
            int tabsCount = vg.getChildCount();
            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    // AppCompatTextView is itself a TextView, so both branches end in the same
                    // call.
                    if (tabViewChild instanceof AppCompatTextView) {
                        ((AppCompatTextView) tabViewChild).setTypeface(font);
                    } else if (tabViewChild instanceof TextView) {
                        ((TextView) tabViewChild).setTypeface(font);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a content view that already contains my_toolbar; if the view is not found, the action
     * bar is left unchanged.
     */
    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    public void setActionBarElevation() {
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // Restores the card_elevation value that resetActionBarElevation replaces with 0.
            supportActionBar.setElevation(getResources().getDimensionPixelOffset(R.dimen.card_elevation));
        }
    }

    /**
     * Passes -1 as the background, which buildDialog treats as no custom background. There is no
     * negative callback, so the cancel button only dismisses.
     */
    public void showConfirmDialog(int titleRes, int msgRes, int okTitleRes,
                                  int cancelTitleRes, ActionCallback okCallback) {
        MaterialDialog dialog = buildDialog(-1, titleRes, okTitleRes, cancelTitleRes,
                msgRes, okCallback, null);
        dialog.show();
    }

    /**
     * Sends the track title plus the app's store page, not the permalink. The permalink only
     * decides whether sharing happens at all, so a track without one does nothing.
     */
    public void shareSong(final Track t) {
        // Share the track title together with a link to the app's store page
        String shareUrl = t.getPermalinkUrl();
        // The %1$s placeholder is filled with the package name.
        String urlApp = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
        if (!StringUtils.isEmpty(shareUrl)) {
            Intent share = new Intent(Intent.ACTION_SEND);
            String content = t.getTitle() + "\n" + urlApp;
            share.putExtra(Intent.EXTRA_TEXT, content);
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, "Share Via"));
        }
    }

    /**
     * Shared by create and rename. editMode picks the button label, pre-fills the current name and
     * makes savePlaylist rename the given playlist instead of inserting. playlist may be null only
     * when editMode is false, since its name is read here.
     */
    public void showPlaylistDialog(final boolean editMode, final Playlist playlist, final ActionCallback callback) {
        // Ask for a playlist name, then create a new playlist or rename the given one
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_text, null);
        final EditText nameInput = view.findViewById(R.id.ed_name);
        nameInput.setTextColor(getResources().getColor(R.color.black_text));
        nameInput.setHighlightColor(getResources().getColor(R.color.black_secondary_text));
        nameInput.setHint(R.string.title_playlist_name);
        if (editMode) {
            nameInput.setText(playlist.getName());
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.backgroundColor(Color.WHITE);
        builder.title(R.string.title_playlist_name);
        builder.titleColor(getResources().getColor(R.color.black_text));
        builder.contentColor(getResources().getColor(R.color.black_secondary_text));
        builder.customView(view, false);
        builder.positiveColor(getResources().getColor(R.color.colorAccent));
        builder.positiveText(editMode ? R.string.title_save : R.string.title_create);
        builder.negativeText(R.string.title_cancel);
        builder.negativeColor(getResources().getColor(R.color.black_text));
        builder.autoDismiss(true);
        builder.typeface(boldFont, regularFont);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                // The keyboard is forced visible when the dialog opens, so it is hidden before
                // saving.
                AppUtils.hideKeyboard(BaseActivity.this, nameInput);
                String name = nameInput.getText().toString();
                savePlaylist(editMode, playlist, name, callback);
            }
        });
        final MaterialDialog dialog = builder.build();
        // Pressing Done on the keyboard saves exactly like the positive button and then dismisses
        // the dialog itself.
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String name = nameInput.getText().toString();
                    savePlaylist(editMode, playlist, name, callback);
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        // Opens the soft keyboard together with the dialog so the name can be typed at once; the
        // window is taken from the built dialog before it is shown.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Passes no playlist, so the menu offers add-to-playlist and hides remove-from-playlist.
     */
    public void showSongMenu(final View button, final Track t) {
        showTrackMenu(button, t, null);
    }

    /**
     * Both callbacks given to deleteTrack do the same thing: show the done toast, hide the
     * progress dialog and report the track id to onSongDeleted with type 11.
     */
    public void confirmDeleteSong(final Track t) {
        // Ask for confirmation, then delete the track
        showConfirmDialog(R.string.title_confirm,
                R.string.info_delete_song, R.string.title_ok,
                R.string.title_cancel, new ActionCallback() {
                    @Override
                    public void execute() {
                        // Progress is shown before the delete starts and is hidden in whichever
                        // callback deleteTrack invokes.
                        showProgress();
                        dataManager.deleteTrack(t, new ActionCallback() {
                                    @Override
                                    public void execute() {
                                        showToastRes(R.string.info_delete_song_done);
                                        hideProgress();

                                        onSongDeleted(11, t.getTrackId());
                                    }
                                },
                                new ActionCallback() {
                                    @Override
                                    public void execute() {
                                        showToastRes(R.string.info_delete_song_done);
                                        hideProgress();

                                        onSongDeleted(11, t.getTrackId());
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Item 0 is always the create entry from list_create_playlist, and item i for i >= 1 is
     * existingPlaylists[i-1]. For example, two playlists give three items, and picking position 2
     * adds to existingPlaylists.get(1). With no playlists the whole resource array is shown, and
     * every choice leads to creation.
     */
    public void showAddToPlaylistDialog(final Track t, ActionCallback callback) {
        // Add song to exist playlist or create new playlist before add track to that playlist
        ArrayList<Playlist> existingPlaylists = dataManager.getPlaylists();
        final String[] listNames;
        if (existingPlaylists == null || existingPlaylists.size() <= 0) {
            listNames = getResources().getStringArray(R.array.list_create_playlist);
        } else {
            listNames = new String[existingPlaylists.size() + 1];
            listNames[0] = getResources().getStringArray(R.array.list_create_playlist)[0];
            for (int i = 1; i < listNames.length; i++) {
                Playlist p = existingPlaylists.get(i - 1);
                listNames[i] = p.getName();
            }
        }
        playlistNames = listNames;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.backgroundColor(Color.WHITE);
        builder.title(R.string.title_select_playlist);
        builder.titleColor(getResources().getColor(R.color.black_text));
        builder.items(listNames);
        builder.itemsColor(getResources().getColor(R.color.black_secondary_text));
        builder.positiveColor(getResources().getColor(R.color.colorAccent));
        builder.positiveText(R.string.title_cancel);
        builder.autoDismiss(true);
        builder.typeface(boldFont, regularFont);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                playlistNames = null;
            }
        });

        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                // A non-empty list together with position > 0 is what separates an existing
                // playlist from the create entry at index 0.
                if (existingPlaylists != null && existingPlaylists.size() > 0 && position > 0) {
                    // Add song to exist playlist if we pick on playlist
                    dataManager.addTrackToPlaylist(BaseActivity.this, t, existingPlaylists.get(position - 1), true, callback);
                } else {
                    // Create new playlist and add track to that playlist
                    showPlaylistDialog(false, null, new ActionCallback() {
                        @Override
                        public void execute() {
                            // After the name dialog saves, the track is added to the last entry
                            // returned by getPlaylists, treated as the playlist just created. A
                            // resumed screen then refreshes itself through onPlayerEvent(9);
                            // otherwise the ACTION_PLAYLIST broadcast is sent, and any resumed
                            // receiver turns it into the same onPlayerEvent(9).
                            ArrayList<Playlist> list = dataManager.getPlaylists();
                            dataManager.addTrackToPlaylist(BaseActivity.this, t, list.get(list.size() - 1), true, callback);
                            // Update playlist after adding new
                            if (resumed) {
                                onPlayerEvent(9);
                            } else {
                                sendPlayerBroadcast(".action.ACTION_PLAYLIST");
                            }
                        }
                    });
                }
                // Cleared on both paths; the create path completes later, inside its own name
                // dialog.
                playlistNames = null;
            }
        });
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    public void showProgress() {
        showProgressRes(R.string.info_loading);
    }

    /**
     * Sets the text first and shows the dialog only if it is hidden, so repeated calls just change
     * the message of a dialog that is already visible. This does nothing before onCreate has built
     * the dialog.
     */
    public void showProgressMessage(String message) {
        if (progressDialog != null) {
            TextView textView = progressDialog.findViewById(R.id.tv_message);
            textView.setText(message);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    public void showProgressRes(int titleRes) {
        String message = getString(titleRes);
        showProgressMessage(message);
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void showToastRes(int msgRes) {
        String s = getString(msgRes);
        showToast(s);
    }

    public void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Null fragments and an uninitialised stack are ignored. The list is locked while adding
     * because popFragment locks the same list while removing.
     */
    public void addFragmentToStack(Fragment f) {
        if (f != null) {
            if (fragments != null) {
                synchronized (fragments) {
                    fragments.add(f);
                }
            }
        }
    }

    /**
     * Starts MusicService with the prefix plus suffix as its intent action. This is the command
     * path toward the service, while sendPlayerBroadcast is the path toward screens.
     */
    public void sendServiceAction(String action) {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction("com.pelretix.musicplayer" + action);
        startService(intent);
    }

    /**
     * Removes the newest entry; if it is a BaseFragment, it handles the back press and true is
     * returned. A non-BaseFragment entry is still removed, but false is returned, as it is for an
     * empty or uninitialised stack. The complete callback is not used.
     */
    public boolean popFragment(ActionCallback complete) {
        // Hand the back press to the most recently added fragment
        if (fragments != null && fragments.size() > 0) {
            int idx = fragments.size();
            if (idx > 0) {
                synchronized (fragments) {
                    Fragment current = fragments.remove(idx - 1);
                    if (current != null) {
                        if (current instanceof BaseFragment) {
                            ((BaseFragment) current).handleBackPress(this);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same as sendServiceAction plus an int value extra; seekTo sends its position this way.
     */
    public void sendServiceActionWithValue(String action, int value) {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction("com.pelretix.musicplayer" + action);
        intent.putExtra("value", value);
        startService(intent);
    }

    /**
     * Must be called before addFragmentWithTag, or added fragments are not tracked for back
     * handling.
     */
    public void initFragmentStack() {
        fragments = new ArrayList<>();
    }

    /**
     * A backgroundColor of -1 means no custom background. Each callback runs after the library's
     * own button handling, and either callback may be null.
     */
    public MaterialDialog buildDialog(int backgroundColor, int titleRes,
                           int positiveBtnText, int negativeBtnText,
                           int bodyContentTextResource,
                           final ActionCallback positiveCallback, final ActionCallback negativeCallback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(BaseActivity.this);
        builder.title(titleRes);
        if (backgroundColor != -1)
            builder.backgroundColor(backgroundColor);
        builder.content(bodyContentTextResource);
        builder.backgroundColor(getResources().getColor(R.color.white));
        builder.titleColor(getResources().getColor(R.color.colorPrimary));
        builder.contentColor(getResources().getColor(R.color.black_text));
        builder.positiveColor(getResources().getColor(R.color.colorAccent));
        builder.negativeColor(getResources().getColor(R.color.black_text));
        builder.negativeText(negativeBtnText);
        builder.positiveText(positiveBtnText);
        builder.autoDismiss(true);
        builder.typeface(boldFont, lightFont);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                if (positiveCallback != null)
                    positiveCallback.execute();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                if (negativeCallback != null)
                    negativeCallback.execute();
            }
        });

        return builder.build();
    }

    /**
     * Splits whole seconds into minutes and seconds and pads each part to two digits. For example,
     * 125 gives 2 and 5, so 02:05; 6000 gives 100:00, because minutes are never split into hours.
     */
    public String formatDuration(long duration) {
        // convert seconds duration to strings for displaying
        int minute = (int) (duration / 60);
        int seconds = (int) (duration % 60);
        String minuteInString = String.valueOf(minute);
        String secondsInString = String.valueOf(seconds);
        if (minuteInString.length() < 2) {
            minuteInString = "0" + minuteInString;
        }
        if (secondsInString.length() < 2) {
            secondsInString = "0" + secondsInString;
        }
        return minuteInString + ":" + secondsInString;
    }

    /**
     * Adds the fragment without a tag of one to hide, so only fragmentId can pick a fragment to
     * hide.
     */
    public void addFragment(String tag, int rootId, String fragmentName,
                            int fragmentId, Bundle data) {
        addFragmentWithTag(tag, rootId, fragmentName, fragmentId, null, data);
    }

    /**
     * tag names the new fragment and blocks duplicates. fragmentId and fragmentTag name an
     * existing fragment to hide behind it. Both are also written into data so the new fragment can
     * find its parent; when data is null they are not passed on.
     */
    public void addFragmentWithTag(String tag, int rootId, String fragmentName,
                                   int fragmentId, String fragmentTag, Bundle data) {
        if (!StringUtils.isEmpty(tag)) {
            // A fragment already added under this tag means the screen is already open, so nothing
            // is added or pushed.
            if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
                return;
            }
        }

        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();

        if (data != null) {
            if (fragmentId != 0)
                data.putInt("id_fragment", fragmentId);
            if (!StringUtils.isEmpty(fragmentTag)) {
                data.putString("name_fragment", fragmentTag);
            }
        }
        // The fragment is created from its class name with data as its arguments, then pushed on
        // the back stack before the transaction is even committed.
        Fragment fragment = Fragment.instantiate(this,
                fragmentName, data);

        addFragmentToStack(fragment);

        fm.add(rootId, fragment, tag);

        // An id of 0 means there is no fragment to hide by id.
        if (fragmentId != 0) {
            Fragment rootFragment = getSupportFragmentManager().findFragmentById(fragmentId);
            if (rootFragment != null) {
                fm.hide(rootFragment);
            }
        }
        if (!StringUtils.isEmpty(fragmentTag)) {
            Fragment rootFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (rootFragment != null) {
                fm.hide(rootFragment);
            }
        }
        // commit schedules the transaction, so the stack above is updated at once, before the
        // screen actually changes.
        fm.commit();
    }

    /**
     * Acts only on an expanded search view. It clears the text without submitting, drops focus,
     * collapses the view and hides the keyboard.
     */
    public void closeSearch() {
        if (searchView != null) {
            if (!searchView.isIconified()) {
                searchView.setQuery("", false);
                searchView.clearFocus();
                searchView.setIconified(true);

                AppUtils.hideKeyboard(this, searchView);
            }
        }
    }

    /**
     * Must run with a menu whose searchResId item has a SearchView action view. searchView is
     * stored so that closeSearch and onBackPressed can collapse it later, and every listener call
     * is optional through its null check.
     */
    public void setupSearch(Menu menu, int searchResId, final SearchListener callback) {
        // Hook the search view of the given menu item up to the listener
        MenuItem searchItem = menu.findItem(searchResId);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                if (callback != null) {
                    callback.onQueryChange(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting collapses the search first and then hands the query to the listener.
                closeSearch();
                if (callback != null) {
                    callback.onSubmit(query);
                }
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onOpen();
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (callback != null)
                    callback.onClose();
                // Returning false lets SearchView go on with its own collapse.
                return false;
            }
        });
        searchView.setQueryHint(getString(R.string.title_search_music));
        searchView.setSubmitButtonEnabled(true);
    }

    /**
     * Back first collapses an open search. Otherwise, once setupExitSheet has run, it expands the
     * exit sheet instead of leaving, so the activity then finishes only through the sheet's quit
     * button.
     */
    @Override
    public void onBackPressed() {
        if (searchView != null) {
            if (!searchView.isIconified()) {
                closeSearch();
                return;
            }
        }
        if (exitSheetBehavior == null) {
            super.onBackPressed();
            return;
        }
        exitSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests a 32-bit RGBA window surface and keeps the keyboard hidden when the screen
        // opens.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Must come before any call to showProgress, which does nothing while the dialog is null.
        showProgressDialog();
        // Four Roboto faces are read from assets; the dialogs below use bold for titles and
        // regular or light for body text.
        regularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        lightFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        boldFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        italicFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");

        // init common data manager instance
        dataManager = DataManager.getInstance();

        // Sizes are kept only when the helper returns exactly a width and a height.
        int[] sizes = DisplayUtils.getScreenSize(this);
        if (sizes != null && sizes.length == 2) {
            displayWidth = sizes[0];
            displayHeight = sizes[1];
        }

        // Turns off Universal Image Loader logging.
        com.nostra13.universalimageloader.utils.L.disableLogging();
    }

    @Override
    protected void onDestroy() {
        // Both receivers are unregistered and set to null so that a later registration can
        // succeed, and the banner view is destroyed if one was set.
        super.onDestroy();
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (adController != null) {
            adController.destroy();
        }
    }

    /**
     * Forwards the activity's resume to each BaseFragment on the stack; other entries are skipped.
     */
    public void notifyFragmentsResume() {
        if (fragments != null && fragments.size() > 0) {
            for (Fragment f : fragments) {
                if (f instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) f;
                    baseFragment.notifyResume();
                }
            }
        }
    }

    /**
     * Requires exit_sheet, quit_app and bt_close in the layout. The sheet starts hidden and
     * hideable, and assigning exitSheetBehavior here is what makes onBackPressed expand the sheet
     * instead of leaving.
     */
    public void setupExitSheet() {
        LinearLayout exitQuitView = findViewById(R.id.exit_sheet);
        exitSheetBehavior = BottomSheetBehavior.from(exitQuitView);
        exitSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        exitSheetBehavior.setHideable(true);
        quitButton = findViewById(R.id.quit_app);

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quitting resets the app-started flag and clears the data manager before
                // finishing.
                clearUserData();
                finish();
            }
        });

        closeButton =  findViewById(R.id.bt_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
    }

    public void notifyFragmentsPause() {
        if (fragments != null && fragments.size() > 0) {
            for (Fragment f : fragments) {
                if (f instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) f;
                    baseFragment.notifyPause();
                }
            }
        }
    }

    public void clearUserData() {
        Preferences.setAppStarted(this, false);
        dataManager.clear();
    }

    /**
     * Sends the position to MusicService as the value extra of ACTION_SEEK.
     */
    public void seekTo(int pos) {
        sendServiceActionWithValue(".action.ACTION_SEEK", pos);
    }

    /**
     * A track counts as local if it is downloaded or among the media tracks. Local tracks hide
     * download and share and keep delete. Other tracks hide delete, and show download only if
     * DataManager allows it. With a playlist p, add-to-playlist is hidden and remove is shown;
     * without one, the reverse.
     */
    public void showTrackMenu(View button, final Track t, final Playlist p) {
        // Show menu for playlist, song for add to given playlist before
        boolean isLocalFile = dataManager.isDownloadedFile(t);
        if (!isLocalFile)
            isLocalFile = dataManager.isInMediaTracks(t);
        PopupMenu popupMenu = new PopupMenu(this, button);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_track, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_add_playlist:
                        showAddToPlaylistDialog(t, new ActionCallback() {
                            @Override
                            public void execute() {
                                onPlayerEvent(9);
                            }
                        });
                        break;
                    case R.id.action_delete_song:
                        confirmDeleteSong(t);
                        break;
                    case R.id.action_download_song:

                        // The permalink is the download source. The file goes to the public
                        // Downloads folder, named after the title with path separators replaced,
                        // and the system notification stays after completion.
                        String urlSong = t.getPermalinkUrl();
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlSong));
                        request.allowScanningByMediaScanner();

                        request.setTitle(t.getTitle() + ".mp3");
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toFileName(t.getTitle()) + ".mp3");
                        DownloadManager m = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        m.enqueue(request);
                        Toast.makeText(getApplicationContext(),
                                "Downloading File " + t.getTitle(), Toast.LENGTH_LONG).show();
                        break;
                    case R.id.action_share:
                        shareSong(t);
                        break;
                    case R.id.action_remove_from_playlist:
                        // The refresh goes through runOnUiThread, so onPlayerEvent runs on the
                        // main thread whatever thread the removal calls back on.
                        dataManager.removeTrackFromPlaylistAsync(t, p, new ActionCallback() {
                            @Override
                            public void execute() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onPlayerEvent(9);
                                    }
                                });

                            }
                        });

                        break;
                }
                // Every click is reported as handled, including ids that have no case.
                return true;
            }
        });

        if (isLocalFile) {
            popupMenu.getMenu().findItem(R.id.action_download_song).setVisible(false);
            popupMenu.getMenu().findItem(R.id.action_share).setVisible(false);
        } else {
            boolean allowDownload = dataManager.isDownloadAllowed();
            popupMenu.getMenu().findItem(R.id.action_download_song).setVisible(allowDownload);
        }
        if (!isLocalFile)
            popupMenu.getMenu().findItem(R.id.action_delete_song).setVisible(false);
        if (p == null) {
            popupMenu.getMenu().findItem(R.id.action_remove_from_playlist).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.action_add_playlist).setVisible(false);
        }

        popupMenu.show();
    }

    /**
     * Replaces both slash kinds with underscores so a title cannot add folders: AC/DC becomes
     * AC_DC. A null title becomes the text null.
     */
    private static String toFileName(String title) {
        return String.valueOf(title).replace('/', '_').replace('\\', '_');
    }

    /**
     * Hook for subclasses that does nothing here; it receives event code 9 from the menu and
     * receiver and code 10 from loadSongFiles and the receiver.
     */
    public void onPlayerEvent(int action) {

    }

    /**
     * Hook for subclasses, called with type 11 and the track id after a delete, whether from this
     * activity or from a broadcast.
     */
    public void onSongDeleted(int type, long songId) {

    }

    /**
     * Hook for subclasses, fed by the DOWNLOAD broadcast; a missing id or type arrives as -1.
     */
    public void onDownloadEvent(long songId, int downloadType, String bonusData) {

    }

    /**
     * Takes the track out of DataManager's queue first, so it is removed even when its file is
     * missing. If a file named the way toFileName names downloads exists, the track gets that
     * local path and the artwork from images/<trackId>.jpg when present. It is then inserted and
     * scanned, and onPlayerEvent(10) runs.
     */
    public void loadSongFiles(long songId) {
        Track songTrack = dataManager.removeFromQueue(songId);
        if (songTrack != null) {
            String songName = toFileName(songTrack.getTitle()) + ".mp3";

            File downloadDir = dataManager.getDownloadDir();
            File songFile = new File(downloadDir, songName);
            if (songFile.exists() && songFile.isFile()) {
                songTrack.setLocalPath(songFile.getAbsolutePath());
                // Also load thumb cache if possible
                File cacheDir =  new File(downloadDir, "images");
                // The images folder is created on demand, even when no thumbnail turns out to be
                // there.
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                File thumbFile = new File(cacheDir, songTrack.getTrackId() + ".jpg");
                if (thumbFile.exists() && thumbFile.isFile()) {
                    songTrack.setArtworkUrl(thumbFile.getAbsolutePath());
                }
                dataManager.insertTrackAndScan(this, songTrack);
                onPlayerEvent(10);
            }
        }
    }

    /**
     * Uses the ad unit id held by SplashActivity. The loaded ad is styled and placed into the
     * my_template view, which the current layout must contain.
     */
    public void loadNativeAd() {
        Context context = this;
        AdLoader.Builder builder = new AdLoader.Builder(context, SplashActivity.nativeAdId);
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                        .withMainBackgroundColor(backgroundColor)
                        .build();

                TemplateView template = findViewById(R.id.my_template);
                template.setStyles(styles);
                template.setNativeAd(nativeAd);
            }
        });

        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Called with the result of a fresh availability check on every connectivity broadcast.
     */
    public interface ConnectivityListener {
        void onConnectionChanged(boolean connected);
    }

    /**
     * Ignores the intent's contents and asks AppUtils for the current network state instead.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (connectivityListener != null) {
                boolean isConnected = AppUtils.isNetworkAvailable(BaseActivity.this);
                connectivityListener.onConnectionChanged(isConnected);
            }
        }

    }

    /**
     * Handles two kinds of broadcast: player-state actions carried in the action extra, and
     * download events. Most player actions go to playerCallback when it is set. List-related ones
     * reach the hooks only while resumed, so those arriving while paused are lost. Any exception
     * during dispatch is printed and not rethrown.
     */
    private class PlayerActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            if (i != null) {
                try {
                    String intentAction = i.getAction();
                    if (!StringUtils.isEmpty(intentAction) && intentAction.equals("com.pelretix.musicplayer.action.ACTION_BROADCAST_PLAYER")) {
                        String action = i.getStringExtra("action");
                        if (!StringUtils.isEmpty(action)) {
                            // NEXT and PAUSE both report a not-playing state to the callback.
                            if (action.equals("com.pelretix.musicplayer.action.NEXT")) {
                                if (playerCallback != null) {
                                    playerCallback.onPlayStateChanged(false);
                                }
                            } else if (action.equals("com.pelretix.musicplayer.action.LOADING")) {
                                if (playerCallback != null) {
                                    playerCallback.onPreparing();
                                }
                            } else if (action.equals("com.pelretix.musicplayer.action.DIMISS_LOADING")) {
                                if (playerCallback != null) {
                                    playerCallback.onLoadingFinished();
                                }
                            } else if (action.equals("com.pelretix.musicplayer.action.ERROR")) {
                                // The error toast is shown even when no callback is registered.
                                showToastRes(R.string.info_play_song_error);
                                if (playerCallback != null) {
                                    playerCallback.onPlaybackError();
                                }
                            } else if (action.equals("com.pelretix.musicplayer.action.PAUSE")) {
                                if (playerCallback != null) {
                                    playerCallback.onPlayStateChanged(false);
                                }
                            } else if (action.equals("com.pelretix.musicplayer.action.STOP")) {
                                // STOP also tears down the PlaybackManager singleton before
                                // notifying the callback.
                                PlaybackManager.getInstance().onDestroy();
                                if (playerCallback != null) {
                                    playerCallback.onPlaybackStopped();
                                }
                            }else if (action.equals("com.pelretix.musicplayer.action.PLAY")) {
                                if (playerCallback != null) {
                                    playerCallback.onPlayStateChanged(true);
                                }
                            } else if (action.equals("com.pelretix.musicplayer.action.UPDATE_POS")) {
                                // A missing value extra arrives as -1.
                                int pos = i.getIntExtra("value", -1);
                                if (playerCallback != null) {
                                    playerCallback.onProgressUpdate(pos);
                                }
                            } else if (action.equals("com.pelretix.musicplayer.action.UPDATE_STATUS")) {
                                if (playerCallback != null) {
                                    playerCallback.onPlayModeChanged();
                                }
                            } else if (action.equals("com.pelretix.musicplayer.action.ACTION_FAVORITE")) {
                                if (resumed) {
                                    // The type extra is passed through unchanged as the event
                                    // code, or -1 if it is missing.
                                    int type = i.getIntExtra("type", -1);
                                    onPlayerEvent(type);
                                }
                            } else if (action.equals("com.pelretix.musicplayer.action.ACTION_PLAYLIST")) {
                                if (resumed) {
                                    onPlayerEvent(9);
                                }
                            } else if (action.equals("com.pelretix.musicplayer.action.ACTION_DELETE_SONG")) {
                                // Deleted song event
                                if (resumed) {
                                    final long songId = i.getLongExtra("KEY_SONG_ID", -1);
                                    onSongDeleted(11, songId);
                                }
                            } else if (action.equals("com.pelretix.musicplayer.action.ACTION_UPDATE_WHEN_DOWNLOAD")) {
                                if (resumed) {
                                    AppLogger.log("Download Task", "============>dddkdkdkd ACTION_UPDATE_WHEN_DOWNLOAD");
                                    onPlayerEvent(10);
                                }
                            }
                        }
                    } else if (intentAction != null && intentAction.equalsIgnoreCase("com.pelretix.musicplayer.action.DOWNLOAD")) {
                        // Download event for a song
                        long songId = i.getLongExtra("KEY_SONG_ID", -1);
                        // DOWNLOAD is matched ignoring case and regardless of resumed; a missing
                        // id or type falls back to -1 and missing bonus data to null.
                        final String bonusData = i.getStringExtra("bonus_data");
                        final int downloadType = i.getIntExtra("type", -1);
                        onDownloadEvent(songId, downloadType, bonusData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
