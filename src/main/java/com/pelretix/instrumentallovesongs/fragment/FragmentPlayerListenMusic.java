/*
 * Shows what the shared playback manager reports as the current track: its title, plus either a
 * lyrics page in a WebView or an audio visualizer with album art. initViews must run before the
 * public methods, since they use the views, activity and image options it sets up; it ends by
 * calling updateNowPlaying. showWebView and showVisualizer switch between the page, the visualizer
 * and the art by hiding the other views. The WebView client hides the progress bar when a page
 * finishes and reloads a failing page once. onDestroy drops the image options and destroys the
 * WebView.
 */
package com.pelretix.instrumentallovesongs.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.chibde.visualizer.LineBarVisualizer;
import com.pelretix.instrumentallovesongs.MusicPlayerActivity;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.fragment.base.BaseFragment;
import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.data.PlaybackManager;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.util.StringUtils;
import com.pelretix.instrumentallovesongs.view.CircularProgressBar;

public class FragmentPlayerListenMusic extends BaseFragment implements HelpResources {

    public static final String TAG = FragmentPlayerListenMusic.class.getSimpleName();
    private ImageView albumArt;
    private TextView titleView;
    private CircularProgressBar progressBar;


    private MusicPlayerActivity activity;
    private DisplayImageOptions imageOptions;
    private RotateAnimation spinAnimation;
    private WebView webView;
    private LineBarVisualizer visualizer;
    /**
     * Last URL that was reloaded after an error; a second error for that same URL gets no reload.
     */
    private String retriedUrl;


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_listen_music, container, false);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void initViews() {
        // The cast throws ClassCastException unless getActivity() returns a MusicPlayerActivity.
        activity = (MusicPlayerActivity) getActivity();
        albumArt = rootView.findViewById(R.id.img_track);
        titleView = rootView.findViewById(R.id.tv_current_song);
        titleView.setTypeface(activity.boldFont);
        visualizer = rootView.findViewById(R.id.visualizer);
        visualizer.setVisibility(View.GONE
        );
        progressBar = rootView.findViewById(R.id.progressBar1);
        webView = rootView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        configureWebView();
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A page that fails is reloaded in place once.
                if (!failingUrl.equals(retriedUrl)) {
                    // Example: a first error on page A stores A and reloads; another error on A is
                    // ignored; an error on page B then stores B and reloads once more.
                    retriedUrl = failingUrl;
                    webView.reload();
                }
            }
        });

        // Images are cached in memory and on disk, and an empty URI shows the launcher foreground
        // icon.
        imageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .showImageForEmptyUri(R.mipmap.ic_launcher_foreground)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        updateNowPlaying();
    }

    /**
     * Called from initViews after JavaScript is enabled and before the WebView client is set; it
     * calls getActivity() for the package name, so it needs an attached activity.
     */
    private void configureWebView() {
        webView.getSettings().setDomStorageEnabled(true);
        //Set cache path
        webView.getSettings().setAppCachePath("/data/data/" + getActivity().getPackageName() + "/cache");
        //Set application cache enabled
        webView.getSettings().setAppCacheEnabled(true);
        //Set cache mode. LOAD_DEFAULT mode will ensure that caching is respected, based on the HTTP cache header meta-tags which are sent with the http response.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Attaches to the audio session of the shared MediaPlayer when there is one. The visibility
     * switch is guarded by the views-ready check.
     */
    private void showVisualizer() {
        MediaPlayer mediaPlayer = PlaybackManager.getInstance().getMediaPlayer();
        visualizer.setColor(ContextCompat.getColor(activity, R.color.colorAccent));
        visualizer.setDensity(90);
        if (mediaPlayer != null) {
            // When there is no player, setPlayer is skipped, yet the visualizer is still made
            // visible below.
            visualizer.setPlayer((mediaPlayer.getAudioSessionId()));
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            albumArt.setVisibility(View.GONE);
            visualizer.setVisibility(View.VISIBLE);
        }
    }

    private void showWebView() {
        if (progressBar != null) {
            albumArt.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            visualizer.setVisibility(View.GONE
            );
        }
    }


    /**
     * Binds a shown visualizer to the player that was just prepared; a lyrics page stays as it is.
     */
    public void attachVisualizer() {
        if (visualizer.getVisibility() == View.VISIBLE) {
            showVisualizer();
        }
    }

    /**
     * Shows the track that is now loading, after the previous one's views.
     */
    public void resetViews() {
        updateNowPlaying();
    }

    public void updateNowPlaying() {
        // A null current track leaves every view as it was.
        Track track = PlaybackManager.getInstance().getCurrentTrack();
        if (track != null) {
            titleView.setSelected(true);
            titleView.setText(String.format(getString(R.string.format_current_song), track.getTitle()));
            // Three cases: a local file shows the visualizer with art from the track URI; a
            // non-local track with a lyrics URL shows that page; any other track shows the
            // visualizer with its artwork URL.
            if (track.hasLocalPath()) {
                showVisualizer();
                Uri albumUri = track.getUri();
                if (albumUri != null) {
                    String imageUrl = albumUri.toString();
                    ImageLoader.getInstance().displayImage(imageUrl, albumArt, imageOptions);
                } else {
                    // Without a URI the launcher foreground icon is set directly instead of going
                    // through the loader.
                    albumArt.setImageResource(R.mipmap.ic_launcher_foreground);
                }

            } else {
                String lyricUrl = track.getLyricsUrl();
                if (!StringUtils.isEmpty(lyricUrl)) {
                    // showWebView hides the progress bar, so the bar is shown again after that
                    // call and stays until onPageFinished hides it.
                    showWebView();
                    progressBar.setVisibility(View.VISIBLE);
                    // Loading about:blank first replaces the previous track's page before the
                    // lyrics URL loads.
                    webView.loadUrl("about:blank");
                    webView.loadUrl(lyricUrl);
                } else {
                    showVisualizer();
                    String albumArtLocation = track.getArtworkUrl();
                    if (!StringUtils.isEmpty(albumArtLocation)) {
                        if (albumArtLocation.startsWith("http")) {
                            ImageLoader.getInstance().displayImage(albumArtLocation, albumArt, imageOptions);
                        } else {
                            String imageUrl = ContentResolver.SCHEME_FILE + "://" + albumArtLocation;
                            ImageLoader.getInstance().displayImage(imageUrl, albumArt, imageOptions);
                        }


                    } else {
                        albumArt.setImageResource(R.mipmap.ic_launcher_foreground);
                    }
                }
            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageOptions = null;
        if (spinAnimation != null) {
            spinAnimation.cancel();
            spinAnimation = null;
        }
        if (webView != null) {
            // A destroyed WebView must not be used again, so no method that touches it may run
            // after onDestroy.
            webView.destroy();
        }
    }
}
