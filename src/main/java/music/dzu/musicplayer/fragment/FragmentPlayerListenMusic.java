/*
 * Builds and drives the now-playing screen: a header with artwork, title, artist, transport
 * buttons, a seek slider, repeat and shuffle toggles and favourite, share and playlist buttons,
 * above a drag-sortable list of tracks. setupViews wires the list listeners and then calls
 * initHeader, which adds the header as list row 0. setTracks supplies the list data, adapter and
 * drag controller. Commands go out through PlayerController and activity.sendServiceAction, while
 * the host calls updateTrackInfo, updateProgress and updatePlayPauseIcon to push state back in.
 * The scroll listener keeps isAtTop and isAtBottom current and uses them to lock or unlock the
 * activity's bottom sheet.
 */
package music.dzu.musicplayer.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import music.dzu.musicplayer.MainActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.abtractclass.fragment.DBFragment;
import music.dzu.musicplayer.model.TrackObject;
import music.dzu.musicplayer.view.CircularProgressBar;
import music.dzu.musicplayer.view.MaterialDesignIconView;
import music.dzu.musicplayer.view.SliderView;

import unnamed.TrackAdapterBase;
import unnamed.TrackAdapter;
import unnamed.AdapterConstants;
import unnamed.PlayerController;
import unnamed.ImageDragController;
import unnamed.AppPreferences;
import unnamed.Callback;
import unnamed.StringUtils;

public class FragmentPlayerListenMusic extends DBFragment implements View.OnClickListener, AdapterConstants {

	public static final String TAG = FragmentPlayerListenMusic.class.getSimpleName();

	private MainActivity activity;
	/**
	 * Written by the scroll listener and by scrollToTop, and read in onScrollStateChanged to
	 * decide whether the bottom sheet may be dragged.
	 */
	public boolean isAtTop, isAtBottom;
	/**
	 * The same list object passed to setTracks and handed to TrackAdapter, so the in-place reorder
	 * in drop is what the adapter shows after refreshAdapter.
	 */
	private ArrayList<TrackObject> tracks;
	private TrackAdapter adapter;
	private DragSortListView listView;

	private CircularProgressBar progressBar;
	private SliderView seekBar;
	private TextView currentTimeText, durationText;
	private RelativeLayout controlLayout;
	private ImageView trackImage;
	private TextView songTitle, artistName, repeatLabel, shuffleLabel;
	private MaterialDesignIconView favButton, playButton;
	private ImageView repeatCheck, shuffleCheck, stateIcon;

	private ImageDragController dragManager;
	/**
	 * Assigned in initHeader before the first updateShuffleButton and updateRepeatButton calls,
	 * which tint with them.
	 */
	private int colorActive, colorInactive;

	private RelativeLayout shuffleLayout, repeatLayout;

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_player_listen_music, container, false);
	}

	@Override
	public void setupViews() {
		this.activity = (MainActivity) getActivity();
		// Consume touches so they do not reach the views underneath
		rootView.findViewById(R.id.img_touch).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		// The top strip collapses the player through onClick, like the header's top layout and
		// state icon.
		rootView.findViewById(R.id.view_top).setOnClickListener(this);
		listView = (DragSortListView) rootView.findViewById(R.id.list_datas);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// Position 0 is the header added in initHeader, so track i sits at position i + 1.
				// For example, tapping the first track row gives position 1, which maps to
				// tracks.get(0). A tap on the header itself gives position 0 and plays nothing.
				if (position > 0) {
					playTrack(tracks.get(position - 1));
				}
			}
		});
		// Only drop does work here; drag and remove are left empty, so rows cannot be swiped away.
		listView.setDragEnabled(true);
		listView.setDragSortListener(new DragSortListView.DragSortListener() {
			@Override
			public void drag(int from, int to) {

			}

			@Override
			public void drop(int from, int to) {
				// Moves the item by removing it at from and inserting it at to. For example, with
				// [A, B, C], from 0 to 2 gives [B, C] and then [B, C, A]. Any exception, such as
				// an index out of range, is printed and swallowed.
				try {
					if (tracks != null) {
						// Locks on the list itself, so other code that synchronizes on the same
						// list cannot interleave with the remove and add.
						synchronized (tracks) {
							if (tracks != null) {
								TrackObject tmp = tracks.remove(from);
								if (tmp != null) {
									tracks.add(to, tmp);
								}
								refreshAdapter();
								// After the reorder, the current track is handed back to
								// PlayerController.playTrack.
								TrackObject track = PlayerController.getInstance().getCurrentTrack();
								if (track != null) {
									PlayerController.getInstance().playTrack(track);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void remove(int position) {

			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// While at the bottom nothing changes here, because onScroll has already locked
				// the sheet. Otherwise both branches unlock the sheet exactly when isAtTop is true
				// and lock it when it is false.
				if (!isAtBottom) {
					if (scrollState == SCROLL_STATE_IDLE && isAtTop) {
						activity.setBottomSheetLocked(false);
					} else {
						activity.setBottomSheetLocked(!isAtTop);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The bottom counts as reached when the last visible index comes within one row of
				// the total, which includes the header. For example, total 20, first 15 and 4
				// visible gives 19 >= 19, which is true.
				isAtBottom = totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 1);
				if (isAtBottom) {
					isAtTop = false;
					activity.setBottomSheetLocked(true);
				} else {
					if (firstVisibleItem == 0 && totalItemCount > 0) {
						View v = listView.getChildAt(0);
						int offset = (v == null) ? 0 : v.getTop();
						// isAtTop is set only when the header row is first and its top edge sits
						// at offset 0, meaning the list is not scrolled at all.
						if (offset == 0) {
							isAtTop = true;
						} else {
							isAtTop = false;
						}
					}
				}
			}
		});
		// Must run after listView is assigned, because initHeader adds the header to it.
		initHeader();
	}

	/**
	 * State 2 shows the line icon and any other value shows the chevron. The null check covers
	 * calls made before initHeader has run.
	 */
	public void updateStateIcon(int state) {
		if (stateIcon != null) {
			stateIcon.setImageResource(
					state == 2 ? R.drawable.ic_play_line : R.drawable.ic_play_chevron_down);
		}
	}

	/**
	 * initHeader attaches this fragment as the click listener of each id, and onClick dispatches
	 * on them. Every id must exist in the header layout, or the listener call throws on a null
	 * view.
	 */
	public static final int[] clickableIds = new int[] {
			R.id.fb_play, R.id.btn_next, R.id.btn_prev, R.id.btn_layout_repeat, R.id.btn_layout_shuffle,
			R.id.img_add_playlist, R.id.img_add_share, R.id.img_add_fav, R.id.img_state, R.id.layout_header_top
	};

	/**
	 * Inflates the header without a parent, finds its views, applies typefaces and colours, wires
	 * the clicks and the slider, and paints the toggles from the stored preferences.
	 */
	private void initHeader() {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View headerLayout = inflater.inflate(R.layout.item_header_play_music, null);
		trackImage = (ImageView) headerLayout.findViewById(R.id.img_track);
		songTitle = (TextView) headerLayout.findViewById(R.id.tv_current_song);
		songTitle.setTypeface(activity.typefaceNormal);
		stateIcon = (ImageView) headerLayout.findViewById(R.id.img_state);
		artistName = (TextView) headerLayout.findViewById(R.id.tv_current_singer);
		artistName.setTypeface(activity.typefaceNormal);
		repeatLabel = (TextView) headerLayout.findViewById(R.id.tv_repeat);
		repeatLabel.setTypeface(activity.typefaceNormal);
		shuffleLabel = (TextView) headerLayout.findViewById(R.id.tv_shuffle);
		shuffleLabel.setTypeface(activity.typefaceNormal);
		((TextView) headerLayout.findViewById(R.id.tv_title_up_next)).setTypeface(activity.titleTypeface);
		playButton = (MaterialDesignIconView) headerLayout.findViewById(R.id.btn_play);
		progressBar = (CircularProgressBar) headerLayout.findViewById(R.id.progressBar_play);
		currentTimeText = (TextView) headerLayout.findViewById(R.id.tv_current_time);
		currentTimeText.setTypeface(activity.subtitleTypeface);
		durationText = (TextView) headerLayout.findViewById(R.id.tv_duration);
		durationText.setTypeface(activity.subtitleTypeface);
		controlLayout = (RelativeLayout) headerLayout.findViewById(R.id.layout_control_music);

		FloatingActionButton playFloatButton = (FloatingActionButton) headerLayout.findViewById(R.id.fb_play);
		playFloatButton.setColorNormal(activity.getResources().getColor(R.color.colorAccent));
		playFloatButton.setColorPressed(activity.getResources().getColor(R.color.colorAccent));
		playFloatButton.setColorRipple(getResources().getColor(R.color.white_hint_text));

		for (int id : clickableIds) {
			headerLayout.findViewById(id).setOnClickListener(this);
		}

		favButton = (MaterialDesignIconView) headerLayout.findViewById(R.id.img_add_fav);
		seekBar = (SliderView) headerLayout.findViewById(R.id.seekBar_play);
		seekBar.setProgressColor(activity.getResources().getColor(R.color.colorAccent));
		seekBar.setBackgroundColor(getResources().getColor(R.color.grey));
		seekBar.setOnValueChangedListener(new SliderView.OnValueChangedListener() {
			@Override
			public void onValueChanged(int value) {
				TrackObject track = PlayerController.getInstance().getCurrentTrack();
				if (track != null && !activity.isLoadingTrack()) {
					// The slider value is read as a percent of the duration in milliseconds. For
					// example, a duration of 200000 and a value of 25 seek to 50000. Changes are
					// ignored while a track loads or when no track is current.
					int time = (int) (track.getDuration() * value / 100.f);
					activity.seekTo(time);
				}
			}
		});

		colorActive = activity.getResources().getColor(R.color.white);
		colorInactive = activity.getResources().getColor(R.color.white_secondary_text);

		shuffleLayout = (RelativeLayout) headerLayout.findViewById(R.id.btn_layout_shuffle);
		repeatLayout = (RelativeLayout) headerLayout.findViewById(R.id.btn_layout_repeat);
		shuffleCheck = (ImageView) headerLayout.findViewById(R.id.cb_shuffle);
		// Needs shuffleLayout, shuffleCheck, shuffleLabel and both colours already assigned;
		// repeatCheck is likewise found just before updateRepeatButton.
		updateShuffleButton();
		repeatCheck = (ImageView) headerLayout.findViewById(R.id.cb_repeat);
		updateRepeatButton();

		// The header becomes position 0, which is why item clicks subtract one.
		listView.addHeaderView(headerLayout);
	}

	public void scrollToTop() {
		try {
			if (listView != null) {
				// Posted so the selection runs after pending layout. The flags are set directly
				// instead of waiting for onScroll.
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.setSelection(0);
						isAtTop = true;
						isAtBottom = false;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Detaches the old adapter first. A null or empty list leaves the list with no adapter, and
	 * each non-empty call builds a new adapter and drag controller. If the views are not set up
	 * yet, the call does nothing and the tracks are not stored.
	 */
	public void setTracks(final ArrayList<TrackObject> tracks) {
		if (listView != null) {
			listView.setAdapter(null);

			this.tracks = tracks;
			if (tracks != null && tracks.size() > 0) {
				adapter = new TrackAdapter(activity, tracks, activity.titleTypeface, activity.typefaceNormal, activity.rectImageOptions);
				adapter.setListener(new TrackAdapter.Listener() {
				});
				listView.setAdapter(adapter);
				//enable drag n drop
				dragManager = new ImageDragController(activity, listView, R.id.img_drag_drop, adapter);
				// The drag controller serves as both the float-view manager and the touch
				// listener, and it replaces the previous one on each call.
				listView.setFloatViewManager(dragManager);
				listView.setOnTouchListener(dragManager);
			}
		}
	}

	/**
	 * The icon is a glyph from a string resource, rendered through Html.fromHtml.
	 */
	private void updateFavIcon(boolean isFav) {
		if (favButton != null) {
			favButton.setText(Html.fromHtml(activity.getString(
					isFav ? R.string.icon_heart : R.string.icon_heart_outline)));
		}
	}

	/**
	 * Assumes initHeader has run, since the header views are used without null checks. The track
	 * counts as a favourite when dataManager.findTrack(1, id) finds it, the same list the
	 * favourite button edits.
	 */
	public void updateTrackInfo(TrackObject track) {
		if (track != null && activity != null) {
			updateFavIcon(activity.dataManager.findTrack(1, track.getId()) != null);
			songTitle.setSelected(true);
			songTitle.setText(track.getTitle());
			durationText.setText(formatTime(track.getDuration()));
			String authorName = track.getAuthor();
			// An empty author, or "<unknown>" in any letter case, falls back to the localized
			// unknown title.
			if (!StringUtils.isEmpty(authorName) && !authorName.equalsIgnoreCase("<unknown>")) {
				artistName.setText(track.getAuthor());
			} else {
				artistName.setText(activity.getString(R.string.title_unknown));
			}
			if (!track.isOfflineTrack()) {
				String imagePath = track.getArtworkUrl();
				if (!StringUtils.isEmpty(imagePath)) {
					if (imagePath.startsWith("http")) {
						ImageLoader.getInstance().displayImage(imagePath, trackImage, activity.rectImageOptions);
					} else {
						imagePath = "file://" + imagePath;
						ImageLoader.getInstance().displayImage(imagePath, trackImage, activity.rectImageOptions);
					}
				} else {
					trackImage.setImageResource(R.drawable.ic_big_rect_music_default);
				}
			} else {
				// Offline tracks pass their own URI string to ImageLoader for the artwork.
				Uri musicURL = track.getURI();
				if (musicURL != null) {
					String uriPath = musicURL.toString();
					ImageLoader.getInstance().displayImage(uriPath, trackImage, activity.rectImageOptions);
				} else {
					trackImage.setImageResource(R.drawable.ic_big_rect_music_default);
				}
			}
		}
	}

	@Override
	public void onFavoriteChanged(final long trackId, final boolean isFav) {
		super.onFavoriteChanged(trackId, isFav);
		if (activity != null) {
			// The track list is updated on the calling thread. Only the icon change is posted to
			// the UI thread, and only for the current track.
			activity.dataManager.setFavorite(tracks, trackId, isFav);
			TrackObject current = PlayerController.getInstance().getCurrentTrack();
			if (current != null && current.getId() == trackId) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateFavIcon(isFav);
					}
				});
			}
		}
	}

	@Override
	public void onClick(View view) {
		boolean isShuffle;
		switch (view.getId()) {
			case R.id.view_top:
			case R.id.layout_header_top:
			case R.id.img_state:
				activity.collapsePlayerIfOpen();
				break;
			case R.id.fb_play:
				activity.sendServiceAction(".action.TOGGLE_PLAYBACK");
				break;
			case R.id.btn_next:
				activity.sendServiceAction(".action.NEXT");
				break;
			case R.id.btn_prev:
				activity.sendServiceAction(".action.PREVIOUS");
				break;
			case R.id.btn_layout_shuffle:
				// Flips the stored preference and then repaints from the preference, so the button
				// always mirrors what is saved.
				isShuffle = AppPreferences.isShuffle(activity);
				AppPreferences.setShuffle(activity, !isShuffle);
				updateShuffleButton();
				break;
			case R.id.btn_layout_repeat:
				// Cycles the repeat mode 0, 1, 2, 0. For example, 2 increments to 3 and wraps to
				// 0.
				int repeat = AppPreferences.getRepeatMode(activity);
				repeat++;
				if (repeat > 2) {
					repeat = 0;
				}
				AppPreferences.setRepeatMode(activity, repeat);
				updateRepeatButton();
				break;
			case R.id.img_add_playlist:
				final TrackObject playlistTrack = PlayerController.getInstance().getCurrentTrack();
				if (playlistTrack != null) {
					activity.showAddToPlaylistDialog(playlistTrack, new Callback() {
						@Override
						public void onComplete() {
							activity.onDataChanged(9);
						}
					});
				}
				break;
			case R.id.img_add_share:
				final TrackObject track = PlayerController.getInstance().getCurrentTrack();
				if (track != null) {
					activity.shareTrack(track);
				}
				break;
			case R.id.img_add_fav:
				final TrackObject favoriteTrack = PlayerController.getInstance().getCurrentTrack();
				// Toggles the favourite: an existing entry is removed, otherwise the track is
				// added. onFavoriteChanged fires from the callback after the data change.
				if (favoriteTrack != null) {
					boolean isExist = activity.dataManager.findTrack(1, favoriteTrack.getId()) != null;
					if (isExist) {
						activity.dataManager.deleteTrackInBackground(favoriteTrack, new Callback() {
							@Override
							public void onComplete() {
								activity.onFavoriteChanged(favoriteTrack.getId(), false);
							}
						});
					} else {
						activity.dataManager.addTrackToList(
								1, favoriteTrack,
								new Callback() {
									@Override
									public void onComplete() {
										activity.onFavoriteChanged(favoriteTrack.getId(),
												true);
									}
								});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Checked by updatePlayPauseIcon so that no icon update happens after the fragment is
		// destroyed.
		isDestroyed = true;
	}

	private boolean isDestroyed;

	/**
	 * The playButton check means the header exists. The method shows the play glyph, zeroes both
	 * times and the slider, and empties the list through setTracks(null).
	 */
	public void resetPlayback() {
		if (playButton != null) {
			playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
			currentTimeText.setText(formatTime(0));
			durationText.setText(formatTime(0));
			seekBar.setValue(0);
			setTracks(null);
		}
	}

	/**
	 * A true value makes the controls invisible while keeping their space and shows the circular
	 * progress bar; false does the reverse.
	 */
	public void setControlsVisible(boolean visible) {
		if (controlLayout != null) {
			controlLayout.setVisibility(!visible ? View.VISIBLE : View.INVISIBLE);
			progressBar.setVisibility(!visible ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Truncates to whole seconds before formatting. For example, 65999 becomes 65.
	 */
	public String formatTime(long millis) {
		long seconds = millis / 1000;

		return activity.formatSeconds(seconds);
	}

	/**
	 * Zero and negative positions are ignored. The percent is truncated: 30000 of 120000 gives 25.
	 */
	public void updateProgress(long currentDuration) {
		TrackObject track = PlayerController.getInstance().getCurrentTrack();
		if (currentDuration > 0 && track != null) {
			currentTimeText.setText(formatTime(currentDuration));
			int progress = (int) (((float) currentDuration / track.getDuration()) * 100);
			seekBar.setValue(progress);
		}
	}

	public void updatePlayPauseIcon(boolean isPlaying) {
		if (playButton != null && !isDestroyed) {
			playButton.setText(Html.fromHtml(getString(
					!isPlaying ? R.string.icon_play : R.string.icon_pause)));
		}
	}

	/**
	 * Acts only when PlayerController has a non-empty playlist and the chosen track's id differs
	 * from the current one. PLAY is sent only if playTrack returns true. The local tracks variable
	 * shadows the field.
	 */
	public void playTrack(TrackObject track) {
		if (activity != null) {
			ArrayList<TrackObject> tracks = PlayerController.getInstance().getPlaylist();
			if (tracks != null && tracks.size() > 0) {
				TrackObject candidateTrack = PlayerController.getInstance().getCurrentTrack();
				boolean isCurrent = (candidateTrack != null)
						&& (candidateTrack.getId() == track.getId());
				if (!isCurrent) {
					if (PlayerController.getInstance().playTrack(track)) {
						activity.sendServiceAction(".action.PLAY");
					}
				}
			}
		}
	}

	@Override
	public void refreshAdapter() {
		super.refreshAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public TrackAdapterBase getAdapter() {
		return adapter;
	}

	/**
	 * Mode 0 is grey with the repeat-all icon, 1 is accent with repeat-one, and 2 is accent with
	 * repeat-all. Other values leave the button unchanged.
	 */
	private void updateRepeatButton() {
		if (activity != null) {
			int mode = AppPreferences.getRepeatMode(activity);

			if (mode == 0) {
				activity.tintImage(repeatCheck, colorInactive,
						R.drawable.ic_repeat_all_grey600_36dp,
						false);
				repeatLabel.setTextColor(colorInactive);
				repeatLayout.setBackgroundResource(
						R.drawable.color_grey_round_rect);

			} else if (mode == 1) {
				activity.tintImage(repeatCheck, colorActive,
						R.drawable.ic_repeat_one_grey600_36dp,
						false);
				repeatLabel.setTextColor(colorActive);
				repeatLayout.setBackgroundResource(
						R.drawable.color_accent_round_rect);

			} else if (mode == 2) {
				activity.tintImage(repeatCheck, colorActive,
						R.drawable.ic_repeat_all_grey600_36dp,
						false);
				repeatLabel.setTextColor(colorActive);
				repeatLayout.setBackgroundResource(
						R.drawable.color_accent_round_rect);
			}
		}
	}

	/**
	 * Reads the shuffle preference for the icon tint, the label colour and the background
	 * separately.
	 */
	private void updateShuffleButton() {
		if (activity != null) {
			activity.tintImage(shuffleCheck, AppPreferences
							.isShuffle(activity) ? colorActive : colorInactive,
					R.drawable.ic_shuffle_grey600_36dp, false);
			shuffleLabel.setTextColor(AppPreferences.isShuffle(activity)
					?
					colorActive : colorInactive);

			shuffleLayout.setBackgroundResource(AppPreferences
					.isShuffle(activity)
					?
					R.drawable.color_accent_round_rect : R.drawable.color_grey_round_rect);
		}
	}

}
