/*
 * Full-screen player for the track PlaybackManager currently holds. onCreate reads the queue and
 * current track from the PlaybackManager singleton and leaves through exitPlayer if either is
 * missing; otherwise it binds the controls and registers itself as the PlayerCallback. Buttons
 * send action strings through sendServiceAction. State comes back through the callback methods
 * (preparing, loading finished, progress, play state, play mode, stopped, error), which update the
 * views. The seek bar works in percent (0 to 100) of the track duration, converted in both
 * directions. A banner ad loads once the ad container is laid out, and an interstitial is shown
 * when leaving or opening the equalizer.
 */
package com.pelretix.instrumentallovesongs;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretix.instrumentallovesongs.callback2.PlayerCallback;
import com.pelretix.instrumentallovesongs.fragment.FragmentPlayerListenMusic;
import com.pelretix.instrumentallovesongs.data.PlaybackManager;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.prefs.Preferences;
import com.pelretix.instrumentallovesongs.util.ActivityTransitions;
import com.pelretix.instrumentallovesongs.view.CircularProgressBar;
import com.pelretix.instrumentallovesongs.view.MaterialIconView;
import com.pelretix.instrumentallovesongs.view.SliderView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.startapp.sdk.adsbase.StartAppAd;

import java.util.ArrayList;

public class MusicPlayerActivity extends BaseActivity implements View.OnClickListener, PlayerCallback {

    public static final String TAG = MusicPlayerActivity.class.getSimpleName();

    private ArrayList<Track> playlist;
    /**
     * Set in onCreate and re-read from PlaybackManager on every play-state change, so next and
     * previous keep the title and duration current.
     */
    public Track currentSong;

    private RelativeLayout controlLayout;
    private LinearLayout contentLayout;
    private MaterialIconView playButton, shuffleButton, repeatButton;
    private TextView currentTimeView, durationView;

    private RelativeLayout.LayoutParams fullWidthParams, controlLayoutParams;

    private AdView  bannerAd;
    private InterstitialAd interstitialAd;
    private FrameLayout adContainer;

    private SliderView seekBar;
    private CircularProgressBar progressBar;

    public DisplayImageOptions imageOptions;

    private FragmentPlayerListenMusic playerFragment;

    /**
     * Hides the spinner and asks the embedded fragment to attach its visualizer once the track is
     * ready.
     */
    @Override
    public void onLoadingFinished() {
        showLoading(false);
        if (playerFragment != null) {
            playerFragment.attachVisualizer();
        }
    }

    @Override
    public void onPlaybackError() {
        showToastRes(R.string.info_play_song_error);
        showLoading(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.activity_music_player);

        ArrayList<Track> list = PlaybackManager.getInstance().getQueue();
        currentSong = PlaybackManager.getInstance().getCurrentTrack();
        // Returning here skips all view binding and callback registration.
        if (list == null || list.size() == 0 || currentSong == null){
            exitPlayer();
            return;
        }

        // ArrayList.clone is shallow: later changes to the manager's queue do not change which
        // tracks this list holds.
        playlist = (ArrayList<Track>) list.clone();
        updateTitle();

        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_music_note)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();

        progressBar = findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);
        controlLayout = findViewById(R.id.layout_control);
        contentLayout = findViewById(R.id.layout_content);
        playButton = findViewById(R.id.btn_play);

        currentTimeView = findViewById(R.id.tv_current_time);
        currentTimeView.setTypeface(regularFont);
        durationView = findViewById(R.id.tv_duration);
        durationView.setTypeface(regularFont);

        findViewById(R.id.layout_play).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.btn_prev).setOnClickListener(this);

        seekBar = findViewById(R.id.seekBar1);
        seekBar.setProcessColor(getResources().getColor(R.color.slider_gerak));
        seekBar.setBackgroundColor(getResources().getColor(R.color.bg_slider));
        seekBar.setOnValueChangedListener(new SliderView.OnValueChangedListener() {

            @Override
            public void onValueChanged(int value) {
                if (currentSong!=null){
                    // Maps a 0-100 slider value to a position in the track's duration units; value
                    // 50 on a 240000 duration seeks to 120000.
                    int pos = (int) (value*currentSong.getDuration()/100.0F);
                    seekTo(pos);
                }
            }
        });

        shuffleButton = findViewById(R.id.cb_shuffle);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the stored flag, then reads it back to pick the colour: accent when on,
                // a muted colour when off.
                boolean shuffle = Preferences.isShuffle(MusicPlayerActivity.this);
                Preferences.setShuffle(MusicPlayerActivity.this, !shuffle);
                shuffleButton.setTextColor(getResources()
                        .getColor(Preferences.isShuffle(MusicPlayerActivity.this) ?
                                R.color.colorAccent : R.color.bawah_title_lagu));
            }
        });

        shuffleButton.setTextColor(getResources()
                .getColor(Preferences.isShuffle(MusicPlayerActivity.this) ?
                        R.color.colorAccent : R.color.black_secondary_text));

        repeatButton = findViewById(R.id.cb_repeat);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean repeat = Preferences.isRepeat(MusicPlayerActivity.this);
                Preferences.setRepeat(MusicPlayerActivity.this, !repeat);
                repeatButton.setTextColor(getResources()
                        .getColor(Preferences.isRepeat(MusicPlayerActivity.this) ?
                                R.color.colorAccent : R.color.black_secondary_text));
            }
        });

        // Paints the repeat button from the stored flag at startup, accent when repeat is on.
        repeatButton.setTextColor(getResources()
                .getColor(!Preferences.isRepeat(MusicPlayerActivity.this) ?
                        R.color.bawah_title_lagu : R.color.colorAccent));

        // Registers this activity for PlaybackManager's callbacks; the views these callbacks touch
        // are all bound above.
        registerPlayerCallback(this);

        updatePlayButton();

        playerFragment = (FragmentPlayerListenMusic) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_listen_music);

        controlLayoutParams = (RelativeLayout.LayoutParams)controlLayout.getLayoutParams();
        // A full-width layout aligned to the parent's bottom, kept alongside the control layout's
        // original params.
        fullWidthParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fullWidthParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Shows the spinner at once if the manager is still preparing the track.
        showLoading(PlaybackManager.getInstance().isPreparing());
        Preferences.setPlayerOpened(this, true);

        adContainer = findViewById(R.id.ad_view_container);
        // Posting defers loadBannerAd until the container has been laid out, so getAdSize can read
        // its real width.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_listen, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageOptions = null;
        if (playlist!=null){
            playlist.clear();
            playlist = null;
        }
        if (bannerAd!=null){
            bannerAd.destroy();
        }
    }

    /**
     * Opens MainActivity with a slide-from-left transition when dataManager is not loaded;
     * otherwise just finishes back to the screen below.
     */
    private void exitPlayer(){
        if (!dataManager.isLoaded()){
            Intent intent = new Intent(this, MainActivity.class);
            ActivityTransitions.startWithTransition(this, R.anim.slide_in_from_left, R.anim.slide_out_to_right, true, intent);
        }else{
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and goes through exitPlayer instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            exitPlayer();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items show the interstitial before navigating, and every item is still
        // passed on to super.
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                showInterstitialAd();
                exitPlayer();
                break;
            case R.id.action_equalizer:
                Intent intent = new Intent(this, EqualizerActivity.class);
                showInterstitialAd();
                ActivityTransitions.startWithTransition(this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, false, intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * true is the loading state: content INVISIBLE and spinner shown. false shows content and
     * hides the spinner.
     */
    private void showLoading(boolean loading){

        // INVISIBLE keeps the content's layout space while the spinner shows, so nothing shifts
        // when loading ends.
        contentLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * A non-zero audio session id is taken as the sign that the player exists. Only then is the
     * play/pause icon updated; otherwise, including when getAudioSessionId throws, the id stays 0
     * and the loading state is shown.
     */
    private void updatePlayButton(){
        MediaPlayer mediaPlayer = PlaybackManager.getInstance().getMediaPlayer();
        int audioSessionId = 0;
        if (mediaPlayer!=null){
            try{
                audioSessionId = mediaPlayer.getAudioSessionId();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (audioSessionId!=0){

            boolean isPlaying = mediaPlayer!=null && mediaPlayer.isPlaying();
            int stringId = isPlaying ? R.string.icon_pause : R.string.icon_play;
            playButton.setText(Html.fromHtml(getString(stringId)));
        }
        showLoading(audioSessionId == 0);
        // currentSong is non-null here because onCreate returns early when it is null.
        durationView.setText(formatTime(currentSong.getDuration()));
    }

    private void resetPlayerFragment(){
        if (playerFragment!=null){
            playerFragment.resetViews();
        }
    }

    /**
     * Truncates milliseconds to whole seconds before formatting, so 125999 ms is shown as 125
     * seconds.
     */
    public String formatTime(long timeInMillis){
        long sec = timeInMillis / 1000;
        return formatDuration(sec);
    }

    @Override
    public void onProgressUpdate(int pos) {
        // Position 0 is ignored. Otherwise the slider gets the percentage played: 60000 of a
        // 240000 duration sets 25.
        if (pos>0 && currentSong != null){
            currentTimeView.setText(formatTime(pos));
            int value = (int) ((float)pos/currentSong.getDuration()*100);
            seekBar.setValue(value);
        }
    }

    /**
     * Resets the icon, slider and both time labels to their stopped state.
     */
    @Override
    public void onPlaybackStopped() {
        playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
        seekBar.setValue(0);
        currentTimeView.setText(formatTime(0));
        durationView.setText(formatTime(0));
    }

    /**
     * Loads an interstitial with SplashActivity.interstitialAdId. Once it loads, a callback clears
     * the reference after the ad is dismissed or fails to show, so each loaded ad is shown at most
     * once.
     */
    public void loadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        // A failed load leaves interstitialAd null, so the next showInterstitialAd falls back to
        // StartApp.
        InterstitialAd.load(this, SplashActivity.interstitialAdId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i(TAG, loadAdError.getMessage());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                Log.i(TAG, "onAdLoaded");
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        interstitialAd = null;
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        interstitialAd = null;
                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }
        });
    }

    /**
     * Shows the loaded interstitial if there is one. Otherwise it starts a load for the next time
     * and shows a StartApp ad now.
     */
    private void showInterstitialAd(){
        if (interstitialAd!=null){
            interstitialAd.show(MusicPlayerActivity.this);
        }else{
            ensureInterstitialLoaded();
            StartAppAd.showAd(MusicPlayerActivity.this);
        }
    }

    private void ensureInterstitialLoaded(){
        if (interstitialAd == null){
            loadInterstitialAd();
        }
    }

    private void updateTitle(){
        if (currentSong!=null){
            getSupportActionBar().setTitle(currentSong.getTitle());
        }
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        // Re-reads the current track because a next or previous action may have changed it before
        // this callback.
        playButton.setText(Html.fromHtml(getString(isPlaying ? R.string.icon_pause : R.string.icon_play)));
        currentSong = PlaybackManager.getInstance().getCurrentTrack();
        if (currentSong != null){
            durationView.setText(formatTime(currentSong.getDuration()));
        }
        updateTitle();
    }

    /**
     * Replaces whatever the container holds with a new AdView, and sets its size before loadAd.
     */
    private void loadBannerAd(){
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(SplashActivity.bannerAdId);
        adContainer.removeAllViews();
        adContainer.addView(bannerAd);

        AdSize adSize = getAdSize();
        bannerAd.setAdSize(adSize);

        // Start loading the ad in the background.
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // Width comes from the laid-out container, converted to dp; a 1080 px width at density 3.0
        // gives 360 dp.
        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is created after layout, so it may still be null on the first resume.
        if (bannerAd!=null){
            bannerAd.resume();
        }
    }

    @Override
    public void onPlayModeChanged() {
        // Repaints both mode buttons from Preferences when the play mode changes elsewhere.
        shuffleButton.setTextColor(getResources()
                .getColor(Preferences.isShuffle(MusicPlayerActivity.this) ?
                        R.color.colorAccent : R.color.black_secondary_text));
        repeatButton.setTextColor(getResources()
                .getColor(!Preferences.isRepeat(MusicPlayerActivity.this) ?
                        R.color.black_secondary_text : R.color.colorAccent));
    }

    @Override
    public void onPreparing() {
        // Shows the spinner and clears the fragment's views while a new track is being prepared.
        showLoading(true);
        resetPlayerFragment();
    }

    @Override
    public void onClick(View view) {
        // Each control sends its own action string; the resulting state arrives later through the
        // callbacks.
        switch (view.getId()){
            case R.id.layout_play:
                sendServiceAction(".action.TOGGLE_PLAYBACK");
                break;
            case R.id.btn_next:
                sendServiceAction(".action.NEXT");
                break;
            case R.id.btn_prev:
                sendServiceAction(".action.PREVIOUS");
                break;
        }
    }

    @Override
    public void onPause() {
        // Pauses the banner before super.onPause.
        if (bannerAd!=null){
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onDownloadEvent(long id, int eventType, String fileName) {
        // The base handling runs first, then the extra steps for three event codes.
        super.onDownloadEvent(id, eventType, fileName);
        // For code 82 the file is loaded by id only while dataManager is not loaded. Code 83
        // removes the id from the queue under the same condition, and code 84 always broadcasts an
        // update action.
        if (eventType == 82){
            if (!dataManager.isLoaded()){
                loadSongFiles(id);
            }
        }else if (eventType == 83){
            if (!dataManager.isLoaded()){
                dataManager.removeFromQueue(id);
            }
        }else if (eventType == 84){
            sendPlayerBroadcast(".action.ACTION_UPDATE_WHEN_DOWNLOAD");
        }
    }
}
