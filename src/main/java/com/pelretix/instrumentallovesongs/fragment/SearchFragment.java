/*
 * Searches tracks through the data manager using a typed query and lists the matches. search
 * checks the query and the network on the UI thread. It then filters and inserts ad slots on a
 * primary-pool worker and posts back to showResults, which replaces both the displayed list and
 * the raw list. While the worker runs, the fragment's own spinner is shown on the first search and
 * the activity's progress on later ones; both are hidden when results return.
 */
package com.pelretix.instrumentallovesongs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretix.instrumentallovesongs.MainActivity;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.fragment.base.BaseFragment;
import com.pelretix.instrumentallovesongs.adapter.SongAdapter;
import com.pelretix.instrumentallovesongs.executor.ThreadPools;
import com.pelretix.instrumentallovesongs.media.Track;
import com.pelretix.instrumentallovesongs.util.AppUtils;
import com.pelretix.instrumentallovesongs.util.StringUtils;
import com.pelretix.instrumentallovesongs.view.CircularProgressBar;

import java.util.ArrayList;

/**
 * 搜索界面
 */
public class SearchFragment extends BaseFragment implements HelpResources {
	public static final String TAG = SearchFragment.class.getSimpleName();
	private MainActivity mainActivity;

	private ListView listView;
	private TextView emptyView;
	private CircularProgressBar progressBar;
	private EditText searchInput;

	private SongAdapter adapter;
	/**
	 * songs is the list the adapter shows, ad slots included.
	 */
	private ArrayList<Track> songs, rawResults;
	/**
	 * Stored by each accepted search; nothing shown here reads it back.
	 */
	private String lastQuery;

	public SearchFragment() {
	}

	// 显示结果
	private void showResults(ArrayList<Track> results, ArrayList<Track> rawTracks) {
		// 清除
		listView.setAdapter(null);
		if (songs != null) {
			songs.clear();
			songs = null;
		}
		// rawResults holds the online list as returned, before the ad slots go in. It is replaced and
		// cleared together with songs.
		if (rawResults != null) {
			rawResults.clear();
			rawResults = null;
		}

		// 更新
		rawResults = rawTracks;
		songs = results;

		// With no tracks, the adapter stays detached and the empty view shows the no-songs
		// message; the listView visibility is left as it was.
		if (songs != null && songs.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			adapter = new SongAdapter(mainActivity, songs, mainActivity.boldFont, mainActivity.lightFont,
					mainActivity.noteImageOptions);
			listView.setAdapter(adapter);
			adapter.setOnSongActionListener(new SongAdapter.OnSongActionListener() {
				@Override
				public void onSongPlay(Track track) {
					// Hands playSong a shallow copy, because songs is the same list as results and
					// is cleared on the next search or in onDestroy. Without the copy, the queue would be
					// emptied too.
					mainActivity.playSong(track, (ArrayList<Track>) results.clone());
				}

				@Override
				public void onSongMenu(View anchor, Track track) {
					mainActivity.showSongMenu(anchor, track);
				}
			});
		} else {
			emptyView.setText(R.string.title_no_songs);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	// 搜索在线音乐
	private void search(final String query) {
		// The keyboard is hidden before the checks, so it closes even when a blank query or a lost
		// connection stops the search.
		AppUtils.hideKeyboard(mainActivity, searchInput);

		// A blank query or a missing network ends with a toast and leaves the current results on
		// screen.
		if (StringUtils.isBlank(query)) {
			mainActivity.showToastRes(R.string.info_empty);
			return;
		}

		if (!AppUtils.isNetworkAvailable(mainActivity)) {
			mainActivity.showToastRes(R.string.info_lose_internet);
			return;
		}

		lastQuery = query;
		emptyView.setVisibility(View.GONE);

		// With no adapter, nothing is shown yet, so the fragment's own spinner is used. Otherwise
		// the activity-wide progress is used and the old results stay visible during the search.
		if (listView.getAdapter() == null)
			setLoading(true);
		else
			mainActivity.showProgress();

		ThreadPools.getInstance().getPrimaryPool().execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Track> temp = mainActivity.dataManager.filterSearchableTracks(query);
				final ArrayList<Track> displayTracks = mainActivity.dataManager.insertAdSlotsInTracks(mainActivity, temp);

				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Both indicators are hidden, whichever one was shown. A null list from
						// the ad-slot step counts as a server error and keeps the previous
						// results.
						setLoading(false);
						mainActivity.hideProgress();
						if (displayTracks == null) {
							mainActivity.showToastRes(R.string.info_server_error);
						} else {
							// temp, the list before ad slots were inserted, is passed as the raw
							// list next to the displayed one.
							showResults(displayTracks, temp);
						}
					}
				});
			}
		});
	}

	@Override
	public void initViews() {
		mainActivity = (MainActivity) getActivity();

		listView = rootView.findViewById(R.id.list_datas);
		emptyView = rootView.findViewById(R.id.tv_no_result);
		emptyView.setTypeface(mainActivity.regularFont);

		progressBar = rootView.findViewById(R.id.progressBar1);

		searchInput = rootView.findViewById(R.id.ed_search);
		searchInput.setTypeface(mainActivity.regularFont);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action runs a search; other editor actions return false and
				// get the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(searchInput.getText().toString());
					return true;
				}
				return false;
			}
		});

		// 聚焦监听
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Gaining focus or a tap clears the field, so each search starts from empty
					// text.
					searchInput.setText("");
				}
			}
		});

		searchInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchInput.setText("");
			}
		});

		setLoading(false);
		searchInput.setFocusable(true);
		searchInput.setFocusableInTouchMode(true);
		// Focus is requested and the soft keyboard is shown implicitly so the user can type
		// straight away.
		searchInput.requestFocus();

		InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public boolean isLoading() {
		// The spinner's visibility is the only loading state the fragment keeps.
		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	@Override
	public void refresh() {
		// Only redraws the current results; it does not run the search again.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search_songs, container, false);
	}

	public void setLoading(boolean isLoading) {
		// Needs initViews to have bound progressBar.
		progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (rawResults != null) {
			rawResults.clear();
			rawResults = null;
		}
		if (songs != null) {
			songs.clear();
			songs = null;
		}
	}
}
