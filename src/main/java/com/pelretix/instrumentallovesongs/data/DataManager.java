package com.pelretix.instrumentallovesongs.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.pelretix.instrumentallovesongs.BaseActivity;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.executor.ThreadPools;
import com.pelretix.instrumentallovesongs.callbacks.ActionCallback;
import com.pelretix.instrumentallovesongs.media.EmbeddedArtFetcher;
import com.pelretix.instrumentallovesongs.media.Playlist;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.media.User;
import com.pelretix.instrumentallovesongs.util.AppLogger;
import com.pelretix.instrumentallovesongs.util.AppUtils;
import com.pelretix.instrumentallovesongs.util.FileStore;
import com.pelretix.instrumentallovesongs.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The music library's state: local songs, playlists, the cache of their tracks and the search list.
 */
public class DataManager implements HelpResources {

	public static final String LOG_TAG = DataManager.class.getSimpleName();

	private static DataManager instance;

	private ArrayList<?> genres;
	private ArrayList<Track> queue = new ArrayList<Track>();

	private ArrayList<Playlist> playlists;

	// media tracks
	private ArrayList<Track> mediaTracks;

	private ArrayList<Track> searchableTracks;
	private ArrayList<Track> cachedTracks;

	private Playlist currentPlaylist;

	// ImageLoader instance
	private ImageLoaderConfiguration imageLoader;

	// whether online songs may be downloaded
	private boolean downloadAllowed;

    // loaded status
    private boolean loaded;

	/**
	 * Private for the singleton
	 */
	private DataManager() {
	}

	/**
	 * Resolve the playlist's track ids against the cached tracks
	 * 
	 * @param playlist
	 */
	private void attachCachedTracks(Playlist playlist) {
		// Playlists hold only ids. Ids with no match in cachedTracks are skipped, so cachedTracks
		// must be loaded before playlists.
		if (cachedTracks != null && cachedTracks.size() > 0) {
			ArrayList<Long> trackIds = playlist.getTrackIds();
			if (trackIds != null && trackIds.size() > 0) {
				for (Long trackId : trackIds) {
					for (Track track : cachedTracks) {
						if (track.getTrackId() == trackId) {
							playlist.addTrack(track, false);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * @return
	 */
	private File getMusicDir() {
		// This returns null when storage is unavailable or creation throws, and every caller
		// checks for that.
		if (AppUtils.isStorageAvailable()) {
			try {
				final File dir = new File(
						Environment.getExternalStorageDirectory(),
						"music_app_lite");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				return dir;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 
	 * @return
	 */
	private File getTempDir() {
		final File parent = getMusicDir();
		if (parent != null) {
			// The dot-prefixed folder under the music folder holds playlists.dat and tracks.dat.
			final File tempDir = new File(parent, ".temp");
			if (!tempDir.exists()) {
				tempDir.mkdirs();
			}
			return tempDir;
		}
		return null;
	}

	/**
	 * 
	 * @return
	 */
	public static DataManager getInstance() {
		// The instance is created on first use. Private fields other than queue start out null
		// until loaded.
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	/**
	 * Query music tracks
	 * 
	 * @param context
	 * @return
	 */
	private ArrayList<Track> queryMediaTracks(Context context) {
		final Uri contentUri           = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final ContentResolver resolver = context.getContentResolver();
		
        // This keeps only rows that MediaStore marks as music.
        final String selection = MediaStore.Audio.Media.IS_MUSIC +" = 1";
        
		final Cursor cursor    = resolver.query(contentUri, null, 
				selection, null, null);
		
		AppLogger.log(LOG_TAG, "Query finished. "+
		   (cursor == null ? "Returned NULL." : "Returned a cursor."));

		if (cursor == null) {
			AppLogger.log(LOG_TAG,
					"Failed to retrieve music: cursor is null :-(");
			return null;
		}

		// An empty query result returns null, not an empty list.
		if (!cursor.moveToFirst()) {
			AppLogger.log(LOG_TAG,
					"Failed to move cursor to first row (no query results).");
			cursor.close();
			return null;
		}

		final int artistCol = cursor
				.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		final int displayCol = cursor
				.getColumnIndex(MediaStore.Audio.Media.TITLE);
		final int durationCol = cursor
				.getColumnIndex(MediaStore.Audio.Media.DURATION);
		final int idCol = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
		final int pathCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

		final int dateCol = cursor
				.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
		final ArrayList<Track> result = new ArrayList<Track>();

		do {
			final long thisId = cursor.getLong(idCol);
			final String uploaderName = cursor.getString(artistCol);
			final String thisDisplay = cursor.getString(displayCol);
			final long duration = cursor.getLong(durationCol);
			final String path = cursor.getString(pathCol);
			final long dateAdded = cursor.getLong(dateCol);
			// MediaStore reports DATE_MODIFIED in seconds since the epoch, while Date takes
			// milliseconds. For example, 1,500,000 s becomes 1,500,000,000 ms.
			final Date addedDate = new Date(dateAdded * 1000);
			// assume that track has data path
			if (!StringUtils.isEmpty(path)) {
				final File file = new File(path);
				// Rows whose file no longer exists on disk are left out.
				if (file.exists() && file.isFile()) {
					final User uploader = new User(uploaderName);
					final Track track = new Track(path, thisDisplay);
					track.setTrackId(thisId);
					track.setUploader(uploader);
					track.setAddedDate(addedDate);
					track.setDuration(duration);
					result.add(track);
				}
			}
		} while (cursor.moveToNext());
		cursor.close();
		return result;
	}

	/**
	 * Check if there is a playlist with the name
	 * 
	 * @param name
	 * @return
	 */
	public boolean hasPlaylistNamed(String name) {
		if (!StringUtils.isEmpty(name) && playlists != null
				&& playlists.size() > 0) {
			for (Playlist playlist : playlists) {
				// Names are compared exactly and case-sensitively, and an empty name is never
				// matched.
				if (playlist.getName().equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Clear library data at exit.
	 */
	public void clear() {

		if (genres != null) {
			genres.clear();
			genres = null;
		}

		if (queue != null) {
			// The queue is cleared while holding its lock before the field is dropped.
			synchronized (queue) {
				queue.clear();
				queue = null;
			}
		}

		if (playlists != null) {
			playlists.clear();
			playlists = null;
		}

		if (mediaTracks != null) {
			mediaTracks.clear();
			mediaTracks = null;
		}

		if (searchableTracks != null) {
			searchableTracks.clear();
			searchableTracks = null;
		}
		imageLoader = null;
		// Dropping the instance makes the next getInstance build a fresh, empty library.
		instance = null;
	}

	/**
	 * Load media tracks.
	 * 
	 * @param context
	 */
	public void loadMediaTracks(Context context) {
		// A null or empty list is queried again on every call, so an empty library is re-queried
		// each time.
		if (mediaTracks == null || mediaTracks.size() <= 0) {
			mediaTracks = queryMediaTracks(context);
			// Sort tracks from newest to oldest
			sortByDateDesc(mediaTracks);
		}
	}

	/**
	 * Load playlist objects
	 */
	public void loadPlaylists() {

		final File dir = getTempDir();
		// With no storage available, playlists keep their previous value, which may be null.
		if (dir != null) {
            ArrayList<Playlist> object = TrackParser.parsePlaylists(FileStore.readFile(dir.getAbsolutePath(), "playlists.dat"));

			// A missing, empty or unparsable file still leaves a non-null empty list once the temp
			// folder is available.
			if (object != null && object.size() > 0) {
				setPlaylists(object);
			} else {
				// Create new list
				object = new ArrayList<Playlist>();
				setPlaylists(object);
			}
			if (object.size() > 0) {
				for (final Playlist playlist : object) {
					attachCachedTracks(playlist);
				}
			}
		}
	}

	/**
	 * Loads the cached tracks and then the playlists unless the playlists are loaded. Synchronized,
	 * so the main screen's start and the Playlists tab never load them twice.
	 */
	public synchronized void ensurePlaylistsLoaded() {
		if (playlists == null) {
			loadCachedTracks(5);
			loadPlaylists();
		}
	}

	public void loadGenres(Context context) {

		final ArrayList<?> object = TrackParser.parseList(FileStore.readInternal(context, "genre.dat"));
		
			AppLogger.log(LOG_TAG, "==========>size genres="+
		  (object == null ? 0 : object.size()));
			if (object != null) {
				setGenres(object);
			}
	}

	public void loadCachedTracks(int action) {
		ArrayList<Track> cachedTracks = getCachedTracks(action);
		// An already loaded non-empty cache is kept, and the file is not read again.
		if (cachedTracks != null && cachedTracks.size() > 0) {
			return;
		}

		// Without a temp folder the cache is left untouched. Otherwise a missing or empty file
		// yields an empty list.
		final File dir = getTempDir();
		if (dir != null) {
			final File file = new File(dir, getCacheFileName(action));
			if (file.exists() && file.isFile()) {
				// Parse cached item
				try {
                    cachedTracks = TrackParser.parseTracks(new FileInputStream(file));
					AppLogger.log(
							LOG_TAG,
							"=========>readCached="
                                    + (cachedTracks == null? 0 : cachedTracks.size()));
					if (cachedTracks != null && cachedTracks.size() > 0) {
						setTracks(action, cachedTracks);
						return;
					}
				} catch (final FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			// blank data for param
			setTracks(action, new ArrayList<Track>());
		}
	}

	/**
	 * Remove queued music track
	 * 
	 * @param id
	 * @return
	 */
	public synchronized Track removeFromQueue(long id) {
		if (queue != null && queue.size() > 0) {
			synchronized (queue) {
				final Iterator<Track> iterator = queue.iterator();
				for (; iterator.hasNext();) {
					final Track track = iterator.next();
					if (track.getTrackId() == id) {
						// Only the first track with the id is removed and returned.
						iterator.remove();
						return track;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param playlist
	 */
	public void deletePlaylist(final Playlist playlist) {
		if (playlists != null && playlists.size() > 0) {
			// remove from cache
			playlists.remove(playlist);
			final ArrayList<Track> tracks = playlist.getTracks();
			boolean shouldSaveCachedTracks = false;
			if (tracks != null && tracks.size() > 0) {
				for (final Track track : tracks) {
					// shouldn't remove from cache if data is added to another playlist
					boolean shouldRemoveFromCached = true;
					// A track stays in cachedTracks while any remaining playlist refers to its id.
					// Otherwise it is dropped and tracks.dat is rewritten.
					for (final Playlist _playlist : playlists) {
						if (_playlist.containsTrack(track.getTrackId())) {
							shouldRemoveFromCached = false;
							break;
						}
					}
					if (shouldRemoveFromCached) {
						cachedTracks.remove(track);
						shouldSaveCachedTracks = true;
					}
				}
				// Cleanup for deleted playlist
				tracks.clear();
			}

			// A final copy lets the Runnable capture the flag. Saving runs on the primary pool,
			// not the calling thread.
			final boolean shouldSaveCache = shouldSaveCachedTracks;
			// save cached data
			ThreadPools.getInstance().getPrimaryPool()
					.execute(new Runnable() {

						@Override
						public void run() {
							// save changed playlists
							savePlaylists();
							// Save tracks cache when tracks were removed from it
							if (shouldSaveCache) {
								saveTracksCache(5);
							}
						}

					});
		}
	}

	/**
	 * 
	 * @param tracks
	 * @param id
	 * @return
	 */
	public boolean removeTrackById(final ArrayList<Track> tracks, long id) {
		if (tracks != null && tracks.size() > 0) {
			// Remove track by id
			synchronized (tracks) {
				final Iterator<Track> iterator = tracks.iterator();
				for (; iterator.hasNext();) {
					final Track track = iterator.next();
					if (track.getTrackId() == id) {
						// Only the first matching track is removed, and the loop holds the list's
						// lock.
						iterator.remove();
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * @param track
	 * @param playlist
	 * @param callback
	 */
	public synchronized void removeTrackFromPlaylistAsync(final Track track,
			final Playlist playlist, final ActionCallback callback) {
		// This runs removeTrackFromPlaylist on the primary pool with saving on, so the callback
		// fires on that pool thread.
		ThreadPools.getInstance().getPrimaryPool()
				.execute(new Runnable() {

					@Override
					public void run() {
						// Remove the track and save playlists and tracks
						removeTrackFromPlaylist(track, playlist, callback,
								true);
					}

				});
	}

	/**
	 * Remove music track from playlist
	 * 
	 * @param track
	 * @param playlist
	 * @param callback
	 * @param shouldSave
	 * @return
	 */
	public synchronized boolean removeTrackFromPlaylist(final Track track,
			final Playlist playlist, final ActionCallback callback,
			boolean shouldSave) {
		if (track == null || playlist == null) {
			return false;
		}
		// start track removal operation
		playlist.removeTrack(track);
		boolean shouldRemoveFromCached = true;
		for (final Playlist _playlist : playlists) {
			if (_playlist.containsTrack(track.getTrackId())) {
				shouldRemoveFromCached = false;
				break;
			}
		}
		// run callback just in case
		if (callback != null) {
			// The callback runs on the calling thread before the cache is updated or saved.
			callback.execute();
		}

		AppLogger.log(LOG_TAG,
				"============>removeTrackToPlaylist="
				   +shouldRemoveFromCached);

		// save cached data when needed
		if (shouldRemoveFromCached) {
			cachedTracks.remove(track);
			// save data if needed
			if (shouldSave) {
				savePlaylists();
				saveTracksCache(5);
			}
		} else if (shouldSave) {
			savePlaylists();
		}
		// True means no playlist refers to the track any more and it was dropped from
		// cachedTracks.
		return shouldRemoveFromCached;
	}

	/**
	 * Save cached tracks param
	 * 
	 * @param action
	 */
	public synchronized void saveTracksCache(int action) {
		final File dir = getTempDir();
		if (dir != null) {
			final ArrayList<Track> tracks = getCachedTracks(action);
			// An empty or null cache is written as "[]", so an older tracks.dat is overwritten
			// rather than left in place.
			String rawData = "[]";
			if (tracks != null && tracks.size() > 0) {
				final Gson gson = new GsonBuilder()
						.create();
				final ArrayList<Track> cleanTracks = new ArrayList<Track>();
				try {
					// Remove ads slot items from track cached
					for (final Track track : tracks) {
						// only return normal item
						if (!track.isAdRequested()) {
							cleanTracks.add(track);
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
				final Type type = new TypeToken<ArrayList<Track>>() {
				}.getType();
				rawData = gson.toJson(cleanTracks, type);
			}
			AppLogger.log(LOG_TAG,
					"===============>saveTrackDataInCached=" + rawData);
			FileStore.writeFile(dir.getAbsolutePath(), getCacheFileName(action),
					rawData);
		}
	}

	/**
	 * setTrackCache
	 * 
	 * @param action
	 * @param data
	 */
	public void setTracks(int action, ArrayList<Track> data) {
		switch (action) {
		case 5:
			cachedTracks = data;
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 */
	public synchronized void savePlaylists() {

        final File dir = getTempDir();
		if (dir != null && playlists != null) {
            final Gson gson = new GsonBuilder().create();
            final Type type = new TypeToken<ArrayList<Playlist>>() {
            }.getType();
            final String data = gson.toJson(playlists, type);
            AppLogger.log(LOG_TAG,
                    "=============>savePlaylistObjects=" + data
                            +"==>path="+dir.getAbsolutePath());
            FileStore.writeFile(dir.getAbsolutePath(),
                    "playlists.dat", data);
		}
	}

	/**
	 * 
	 * @param downloadAllowed
	 */
	public void setDownloadAllowed(boolean downloadAllowed) {
		this.downloadAllowed = downloadAllowed;
	}
	/**
	 * 
	 * @param loaded
     */
    public void setLoaded(boolean loaded){
        this.loaded = loaded;
    }
	/**
	 * 
	 * @param genres
	 */
	public void setGenres(ArrayList<?> genres) {
		this.genres = genres;
	}

	/**
	 * 
	 * @param playlists
	 */
	public void setPlaylists(ArrayList<Playlist> playlists) {
		this.playlists = playlists;
	}

	/**
	 * 
	 * @param tracks
	 */
	public void setSearchableTracks(ArrayList<Track> tracks) {
		// The old list is cleared before it is replaced. Passing the current list back in
		// therefore empties it.
		if (searchableTracks != null) {
			searchableTracks.clear();
			searchableTracks = null;
		}
		searchableTracks = tracks;
	}

	/**
	 * 
	 * @param playlist
	 */
	public void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @param tracks
	 * @return
	 */
	public boolean sortByDateDesc(final ArrayList<Track> tracks) {
		if (tracks != null && tracks.size() > 0) {
			try {
				Collections.sort(tracks, new Comparator<Track>() {

					@Override
					public int compare(Track track1, Track track2) {
						final Date _date = track1.getAddedDate();
						// The comparison is reversed so newer dates sort first. Any exception,
						// such as from a missing date, is swallowed and false is returned.
						return track2.getAddedDate().compareTo(_date);
					}

				});
				return true;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 
	 * @param filter
	 * @return
	 */
	public ArrayList<Track> filterSearchableTracks(String filter) {
		if (searchableTracks == null || searchableTracks.size() <= 0
				|| StringUtils.isEmpty(filter)) {
			// With no filter this returns the live list itself, not clones, so changes by the
			// caller affect the library.
			return searchableTracks;
		}
		final ArrayList<Track> tracks = new ArrayList<Track>();
		synchronized (searchableTracks) {
			final int _size = searchableTracks.size();
			if (_size > 0) {
				for (int i = 0; i < _size; i++) {
					final Track track = searchableTracks.get(i);
					// Only the title is lowercased, with Locale.US. The filter is used as given,
					// so the match is case-insensitive only when the caller passes a lowercase
					// filter.
					if (track.getTitle().toLowerCase(Locale.US).contains(filter)) {
						tracks.add(track.clone());
					}
				}
			}
		}
		return tracks;
	}

	/**
	 * 
	 * @param filter
	 * @return
	 */
	public ArrayList<Track> filterMediaTracks(String filter) {
		if (mediaTracks == null || mediaTracks.size() <= 0
				|| StringUtils.isEmpty(filter)) {
			// With no filter this returns the live mediaTracks list, while a filtered result holds
			// clones.
			return mediaTracks;
		}
		final ArrayList<Track> tracks = new ArrayList<Track>();
		synchronized (mediaTracks) {
			final int _size = mediaTracks.size();
			if (_size > 0) {
				for (int i = 0; i < _size; i++) {
					final Track track = mediaTracks.get(i);
					if (track.getTitle().toLowerCase(Locale.US).contains(filter)) {
						tracks.add(track.clone());
					}
				}
			}
		}
		return tracks;
	}

	/**
	 * Insert track into music library
	 * 
	 * @param context
	 * @param track
	 */
	public void insertTrackAndScan(androidx.appcompat.app.AppCompatActivity context, Track track) {
		if (track == null) {
			return;
		}
		try {
			final String path = track.getLocalPath();
			// Insert to cached list
			if (mediaTracks != null) {
				// Inserting at index 0 keeps the newest-first order that sortByDateDesc sets up.
				mediaTracks.add(0, track.clone());
			}
			final Uri uri = Uri.fromFile(new File(path));
			// initialize the intent
			final Intent scanFileIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
			// Send the scan broadcast
			context.sendBroadcast(scanFileIntent);

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * create a new playlist
	 * 
	 * @param playlist
	 */
	public void addPlaylist(Playlist playlist) {
		// This does nothing until playlists have been loaded. Saving then runs on the primary
		// pool.
		if (playlists == null || playlist == null) {
			return;
		}
		synchronized (playlists) {
			playlists.add(playlist);
		}
		ThreadPools.getInstance().getPrimaryPool()
				.execute(new Runnable() {

					@Override
					public void run() {
						savePlaylists();
					}

				});
	}

	/**
	 * add track to playlist
	 * 
	 * @param activity
	 * @param track
	 * @param playlist
	 * @param confirm
	 * @param callback
	 */
	public synchronized void addTrackToPlaylist(final BaseActivity activity,
			final Track track, final Playlist playlist, boolean confirm,
			final ActionCallback callback) {
		if (track == null || playlist == null) {
			return;
		}
		// check if track is not exist already in playlist or not
		if (!playlist.containsTrack(track.getTrackId())) {
			// A clone is stored, so later changes to the caller's Track do not reach the playlist
			// or the cache.
			final Track trackItem = track.clone();

			// whether the track still has to be added into the cache
			boolean needToAddIntoCached = true;
			// save data in cache
			playlist.addTrack(trackItem, true);
			// checking is track added in cached
			for (final Track _track : cachedTracks) {
				if (_track.getTrackId() == trackItem.getTrackId()) {
					// track already exists in the cache
					needToAddIntoCached = false;
					break;
				}
			}
			// save track in model
			if (needToAddIntoCached) {
				cachedTracks.add(trackItem);
			}
			// run callback if needed
			if (callback != null) {
				callback.execute();
			}
			// run on ui thread
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					activity.showToast(String.format(
							activity.getString(R.string.info_add_playlist),
							track.getTitle(), playlist.getName()));
				}
			});
			ThreadPools.getInstance().getPrimaryPool()
					.execute(new Runnable() {

						@Override
						public void run() {

							savePlaylists();
							// save track in cached
							saveTracksCache(5);
						}

					});
		} else if (confirm) {
			// run on ui thread
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					activity.showToastRes(R.string.info_song_already_playlist);
				}
			});
		}
	}

	/**
	 * Delete from library and device
	 * 
	 * @param track
	 * @param onSuccess
	 * @param onFailed
	 */
	public void deleteTrack(Track track, ActionCallback onSuccess,
			ActionCallback onFailed) {
		try {
			File file = null;
			// that might be real file
			String path = null;
			// Downloaded tracks are stored in the download folder
			if (isDownloadedFile(track)) {
				// Downloaded files are found by title plus ".mp3" in the download folder, not by
				// the stored path. Two tracks with the same title map to one file.
				File parent = getDownloadDir();
				file = new File(parent, track.getTitle() + ".mp3");
			} else {
				path = track.getLocalPath();
				if (!StringUtils.isEmpty(path)) {
					file = new File(path);
				}
			}
			// start deletion progress
			if (file != null && file.exists() && file.isFile()) {
				try {
					boolean success = file.delete();
					// only remove if successful
					if (success) {
						removeTrackById(
								PlaybackManager.getInstance().getQueue(),
								track.getTrackId());
						// ok now remove from library
						removeTrackById(mediaTracks,
								track.getTrackId());
						// now remove from playlists if needed
						if (playlists != null && playlists.size() > 0) {
							for (final Playlist playlist : playlists) {
								// Passing true writes both playlists.dat and tracks.dat whenever
								// the track leaves the cache.
								boolean isDone = removeTrackFromPlaylist(track,
										playlist, null, true);
								// True means no playlist holds the track any more, so the
								// remaining playlists need no pass.
								if (isDone) {
									break;
								}
							}
						}
						// callback on onSucces
						if (onSuccess != null) {
							onSuccess.execute();
						}
						return;
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// run on failed
		if (onFailed != null) {
			onFailed.execute();
		}
	}

	/**
	 * Rename playlist
	 * 
	 * @param playlist
	 * @param newName
	 */
	public void renamePlaylist(Playlist playlist, String newName) {
		// This does nothing until playlists are loaded or when the new name is empty. The name is
		// set in memory before the save runs.
		if (playlists == null || playlist == null || StringUtils.isEmpty(newName)) {
			return;
		}
		playlist.setName(newName);
		ThreadPools.getInstance().getPrimaryPool()
				.execute(new Runnable() {

					@Override
					public void run() {
						savePlaylists();
					}
				});
	}

	/**
	 * 
	 * @param context
	 * @param playlists
	 * @return
	 */
	public ArrayList<Playlist> insertAdSlotsInPlaylists(Context context,
			ArrayList<Playlist> playlists) {
		if (playlists == null) {
			return null;
		}
		// This is a shallow copy, so the caller's list keeps no ad slots, while the playlist
		// objects are shared.
		final ArrayList<Playlist> temp = (ArrayList<Playlist>) playlists
				.clone();
		final int size = temp.size();
		if (size > 0 && AppUtils.canShowAds(context)) {
			final int[] steps = HelpResources.AD_SLOT_POSITIONS;
			for (int i = 0, stepSize = steps.length; i < stepSize; i++) {
				// Only add in list without ads slot
				if (size >= steps[i] + 1) {
					// Add empty object for ads slot
					final Playlist object = new Playlist();
					// The placeholder playlist is marked as an ad slot and has no name or tracks.
					object.setAdRequested(true);
					try {
						temp.add(steps[i], object);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return temp;
	}

	/**
	 * 
	 * @param context
	 * @param tracks
	 * @return
	 */
	public ArrayList<Track> insertAdSlotsInTracks(Context context,
			ArrayList<Track> tracks) {
		if (tracks == null) {
			return null;
		}
		// This is a shallow copy, so the caller's list never gets the placeholder tracks.
		final ArrayList<Track> temp = (ArrayList<Track>) tracks
				.clone();
		final int size = temp.size();
		if (size > 0 && AppUtils.canShowAds(context)) {

			final int[] steps = HelpResources.AD_SLOT_POSITIONS;
			for (int i = 0, stepSize = steps.length; i < stepSize; i++) {
				// Only add in list without ads slot
				if (size >= steps[i] + 1) {
					// Add empty object for ads slot
					final Track object = new Track();
					// The placeholder is marked so saveTracksCache can tell it apart and drop it.
					object.setAdRequested(true);
					try {
						temp.add(steps[i], object);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return temp;
	}

	/**
	 * Get the path to downloaded audio files
	 * 
	 * @return
	 */
	public File getDownloadDir() {
		final File parent = getMusicDir();
		if (parent != null) {
            File dir = new File(parent, "download");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
		}
		return null;
	}

	/**
	 * Get the path to downloaded images
	 * 
	 * @return
	 */
	public File getImagesDir() {
        final File parent = getDownloadDir();
        if (parent != null) {
            File dir = new File(parent, "images");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        }
        return null;
	}

	/**
	 * Get mediaTracks
	 * 
	 * @return
	 */
	public ArrayList<Track> getMediaTracks() {
		return mediaTracks;
	}

	/**
	 * Get playlists
	 * 
	 * @return
	 */
	public ArrayList<Playlist> getPlaylists() {
		return playlists;
	}

	/**
	 * getTrackCache
	 * 
	 * @param action
	 * @return
	 */
	public ArrayList<Track> getCachedTracks(int action) {
		ArrayList<Track> cachedTracks = null;
		switch (action) {
		// Only action 5 is mapped to cachedTracks. Any other action returns null, and setTracks
		// and getCacheFileName ignore it too.
		case 5:
			cachedTracks = this.cachedTracks;
			break;
		default:
			break;
		}
		return cachedTracks;
	}

	/**
	 * 
	 * @return
	 */
	public Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Init imageloader library
	 * 
	 * @param context
	 */
	public void initImageLoader(Context context) {
		if (imageLoader == null) {
			// The loader is built and registered only once per instance. The value passed to diskCacheSize is
			// 50 * 1024 * 1024 = 52,428,800.
			imageLoader = new ImageLoaderConfiguration.Builder(
					context)
					.memoryCacheExtraOptions(300, 300)
					.diskCacheExtraOptions(300, 300, null)
					.threadPoolSize(3)
					.denyCacheImageMultipleSizesInMemory()
					.imageDownloader(new EmbeddedArtFetcher(context))
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.diskCacheSize(50 * 1024 * 1024)
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.writeDebugLogs().build();
			// Init image loader object
			ImageLoader.getInstance().init(imageLoader);
		}
	}

	/**
	 * 
	 * @return
	 */
	public boolean isDownloadAllowed() {
		return downloadAllowed;
	}

    /**
     *
     * @return
     */
    public boolean isLoaded(){
        return loaded;
    }

	/**
	 * 
	 * @return
	 */
	public boolean isDownloaded(Track track) {
        if (track != null) {
            File parent = getDownloadDir();
            // The file is found by title plus ".mp3" in the download folder, the same rule as
            // isDownloadedFile.
            String path = track.getTitle() + ".mp3";
            File file = new File(parent, path);
            if (file.exists() && file.isFile()) {
                return true;
            }
        }
		return false;
	}

	/**
	 * Check if track is in playback queue
	 * 
	 * @param id
	 * @return
	 */
	public boolean isInQueue(long id) {
		if (queue != null && queue.size() > 0) {
			// The queue is read here without taking its lock.
			for (final Track track : queue) {
				if (track.getTrackId() == id) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isInMediaTracks(Track track) {
		if (mediaTracks != null && mediaTracks.size() > 0) {
			for (final Track _track : mediaTracks) {
				if (_track.getTrackId() == track.getTrackId()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isDownloadedFile(Track track) {
        if (track != null) {
            File parent = getDownloadDir();
            String path = track.getTitle() + ".mp3";
            File file = new File(parent, path);
            if (file.exists() && file.isFile()) {
                return true;
            }
        }
		return false;
	}

	/**
	 * Get appropriate file name
	 * 
	 * @param action
	 * @return
	 */
	public String getCacheFileName(int action) {
		// Unknown actions give null, so callers building a File from it must pass 5.
		String file = null;
		switch (action) {
            case 5:
                file = "tracks.dat";
                break;
            default:
                break;
		}
		return file;
	}
}
