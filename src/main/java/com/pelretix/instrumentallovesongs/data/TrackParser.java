/*
 * Turns JSON into lists with Gson: generic lists from a string, Track lists from a stream, and
 * Playlist lists from a string. Each method returns null on empty or null input or on any parse
 * exception, so callers must check for null rather than catch exceptions. Playlists come back with
 * a non-null track id list.
 */
package com.pelretix.instrumentallovesongs.data;

import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.media.Playlist;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class TrackParser implements HelpResources {
    public static final String TAG = TrackParser.class.getSimpleName();

    /**
     * Empty input returns null before Gson runs; because no element type is given, elements come
     * out as Gson's generic values.
     */
    public static ArrayList<?> parseList(String data) {
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        ArrayList<?> list;
        try {
            Gson gson = new GsonBuilder().create();
            java.lang.reflect.Type type = new TypeToken<ArrayList<?>>() {
            }.getType();
            list = gson.fromJson(data, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    /**
     * A null stream is reported with a stack trace and returns null without throwing.
     */
    public static ArrayList<Track> parseTracks(InputStream inputStream) {
        if (inputStream == null) {
            new Exception(TAG + " data can not null").printStackTrace();
            return null;
        }

        ArrayList<Track> list;
        try {
            Gson gson = new GsonBuilder().create();
            java.lang.reflect.Type type = new TypeToken<ArrayList<Track>>() {
            }.getType();
            // The reader uses the platform default charset, since none is passed.
            list = gson.fromJson(new InputStreamReader(inputStream), type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block closes the stream on success and on failure alike, so callers must
            // not reuse it.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static ArrayList<Playlist> parsePlaylists(String data) {
        ArrayList<Playlist> list;
        if (data != null) {
            try {
                Gson gson = new GsonBuilder().create();
                java.lang.reflect.Type type = new TypeToken<ArrayList<Playlist>>() {
                }.getType();
                list = gson.fromJson(data, type);

                // Playlists without track ids get an empty list
                if (list != null && list.size() > 0) {
                    for (Playlist playlist : list) {
                        ArrayList<Long> trackIds = playlist.getTrackIds();

                        // A playlist whose JSON has no track ids gets a fresh empty list, so later
                        // code can add ids without a null check.
                        if (trackIds == null) {
                            trackIds = new ArrayList<>();
                            playlist.setTrackIds(trackIds);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else return null;

        return list;
    }
}
