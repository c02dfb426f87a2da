/*
 * Lists the user's playlists under a header with an add-playlist button. setupViews adds the
 * header and loads only if isReadyToLoad. loadData loads once, guarded by the isLoaded flag, while
 * reloadData reloads every time. loadPlaylists fetches on a pool thread, initializing the data
 * manager when no playlists exist yet, passes the data through insertNativeAdsPlaylists, and posts
 * the result to setPlaylists on the UI thread. Each row's menu opens a bottom sheet to play all,
 * rename or delete.
 */
package music.dzu.musicplayer.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;

import java.util.ArrayList;

import music.dzu.musicplayer.MainActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.abtractclass.fragment.DBFragment;
import music.dzu.musicplayer.model.PlaylistObject;
import music.dzu.musicplayer.model.TrackObject;

import unnamed.PlaylistAdapter;
import unnamed.AdapterConstants;
import unnamed.ThreadPoolManager;
import unnamed.Callback;

public class FragmentPlaylistHome extends DBFragment implements View.OnClickListener, AdapterConstants {

	public static final String TAG = FragmentPlaylistHome.class.getSimpleName();

	private ListView listView;
	private MainActivity activity;
	private ArrayList<PlaylistObject> playlists;
	private PlaylistAdapter adapter;
	private Handler handler = new Handler();
	private View headerView;

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_datas, container, false);
	}

	@Override
	public void setupViews() {
		activity = (MainActivity) getActivity();
		listView = (ListView) rootView.findViewById(R.id.list_datas);
		// Lets the list take part in nested scrolling with a coordinating parent.
		ViewCompat.setNestedScrollingEnabled(listView, true);
		setupHeader();
		if (isReadyToLoad()) {
			loadData();
		}
	}

	public void setupHeader() {
		LayoutInflater headerInflater = LayoutInflater.from(activity);
		headerView = headerInflater.inflate(R.layout.item_header_playlist, null);
		((TextView) headerView.findViewById(R.id.tv_add_new_playlist)).setTypeface(activity.titleTypeface);
		listView.addHeaderView(headerView);
		headerView.findViewById(R.id.btn_add_playlist).setOnClickListener(this);
	}

	@Override
	public void loadData() {
		super.loadData();
		if (!isLoaded()) {
			if (activity != null) {
				// Marked loaded before the background load starts, so repeated loadData calls do
				// not start a second load.
				setLoaded(true);
				loadPlaylists();
			}
		}
	}

	private void loadPlaylists() {
		ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread. A null result triggers loadTrackList(5), initData and
				// loadPlaylists, then a second read.
				ArrayList<PlaylistObject> data
						= activity.dataManager.getPlaylists();
				if (data == null) {
					activity.dataManager.loadTrackList(5);
					activity.dataManager.initData();
					activity.dataManager.loadPlaylists();
					data = activity.dataManager.getPlaylists();
				}
				final ArrayList<PlaylistObject> result = activity.dataManager.insertNativeAdsPlaylists(activity, data);

				// Posted because setPlaylists touches views.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setPlaylists(result);
					}
				});
			}
		});
	}

	/**
	 * Clears the previous list before swapping in the new one. A null argument leaves the list
	 * with no adapter.
	 */
	private void setPlaylists(ArrayList<PlaylistObject> playlists) {
		listView.setAdapter(null);
		if (this.playlists != null) {
			this.playlists.clear();
			this.playlists = null;
		}
		this.playlists = playlists;

		if (playlists != null) {
			adapter = new PlaylistAdapter(activity, playlists, activity.titleTypeface, activity.subtitleTypeface, activity.rectImageOptions);
			listView.setAdapter(adapter);
			adapter.setListener(new PlaylistAdapter.Listener() {
				@Override
				public void onItemClick(PlaylistObject playlist) {
					// Opens the playlist looked up again by id in dataManager rather than the
					// clicked row object.
					activity.openPlaylist(activity.dataManager
							.getPlaylistById(playlist.getId()), 12);
				}

				@Override
				public void onMenuClick(View v, PlaylistObject playlist) {
					showPlaylistMenu(playlist);
				}
			});
		}
	}

	public void showPlaylistMenu(final PlaylistObject playlist) {
		if (activity != null) {
			BottomSheet.Builder builder = new BottomSheet.Builder(activity, R.style.BottomSheet_StyleDialog);
			builder.title(R.string.title_menus);
			builder.sheet(R.menu.menu_playlist);
			builder.listener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					switch (menuItem.getItemId()) {
						case R.id.action_play_all:
							if (playlist != null) {
								ArrayList<TrackObject> listTrack = playlist.getListTrackObjects();
								if (listTrack != null && listTrack.size() > 0) {
									// Plays starting from the first track, passing the whole list;
									// an empty playlist only shows a toast.
									activity.checkInternetForTrack(listTrack.get(0), listTrack, true);
								} else {
									activity.showToast(R.string.info_nosong_playlist);
								}
							}
							break;
						case R.id.action_rename_playlist:
							if (playlist != null) {
								activity.showPlaylistDialog(true, playlist, new Callback() {
									@Override
									public void onComplete() {
										// After a rename, only the adapter is refreshed, with no
										// reload.
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								});
							}
							break;
						case R.id.action_delete_playlist:
							if (playlist != null) {
								confirmDeletePlaylist(playlist);
							}
							break;
					}
					return true;
				}
			});
			builder.build().show();
		}
	}

	/**
	 * The playlist is removed only when the confirm callback fires, and reloadData then rebuilds
	 * the list in the background.
	 */
	private void confirmDeletePlaylist(final PlaylistObject playlist) {
		activity.showConfirmDialog(R.string.title_confirm, R.string.info_delete_playlist, R.string.title_ok, R.string.title_cancel, new Callback() {
			@Override
			public void onComplete() {
				activity.dataManager.removePlaylist(playlist);
				reloadData();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_add_playlist:
				activity.showPlaylistDialog(false, null, new Callback() {
					@Override
					public void onComplete() {
						reloadData();
					}
				});
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (playlists != null) {
			playlists.clear();
			playlists = null;
		}
		// Drops any pending handler callbacks along with the cleared list.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void refreshAdapter() {
		super.refreshAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void reloadData() {
		// Skips the isLoaded guard, so each call starts a fresh background load.
		if (activity != null) {
			loadPlaylists();
		}
	}

}
