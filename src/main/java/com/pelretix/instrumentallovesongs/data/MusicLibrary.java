/*
 * Loads the track catalogue by opening a stream on SplashActivity.trackUrl and passing it to
 * TrackParser.parseTracks; it returns null when no stream opens or when parsing fails.
 */
package com.pelretix.instrumentallovesongs.data;

import com.pelretix.instrumentallovesongs.SplashActivity;
import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.util.TextFetcher;

import java.io.InputStream;
import java.util.ArrayList;

public class MusicLibrary implements HelpResources {
    public static ArrayList<Track> loadTracks() {
        InputStream inputStream = TextFetcher.openStream(SplashActivity.trackUrl);
        if (inputStream != null) {
            return TrackParser.parseTracks(inputStream);
        }

        return null;
    }
}
