/*
 * Serves audio rows under the MediaStore authority from a static list that install fills, creating
 * one empty .mp3 file per title in the given folder. Each query returns the rows whose file still
 * exists, whatever projection, selection or order is asked. Deleting a song's file therefore drops
 * it from the next listing, and any sorting is left to the app.
 */
package com.pelretix.instrumentallovesongs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The host's media provider: audio rows for files that the test creates. */
public class FakeMediaStore extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DATE_MODIFIED};
    /**
     * Static, so the provider instance that Robolectric creates sees the rows that install wrote;
     * install clears it first so earlier songs don't carry over.
     */
    private static final List<Object[]> rows = new ArrayList<>();

    /** Installs the provider with one music file per title; the dates are in seconds. */
    public static void install(File dir, String[] titles, long[] dates) throws IOException {
        rows.clear();
        for (int i = 0; i < titles.length; i++) {
            File file = Files.createFile(new File(dir, titles[i] + ".mp3").toPath()).toFile();
            // For the third title (i = 2) this gives id 3, artist "Artist 2" and a duration of
            // 180000 ms.
            rows.add(new Object[]{i + 1L, "Artist " + i, titles[i], 60000L * (i + 1), file.getPath(), dates[i]});
        }
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            if (new File((String) row[4]).exists()) {
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
