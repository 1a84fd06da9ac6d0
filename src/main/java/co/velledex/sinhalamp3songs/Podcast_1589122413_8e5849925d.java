/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through a bound
 * audio playback service and a bound audio cache service. onCreate either builds the playlist
 * straight from resource arrays or asks a playlist manager service to load or expand it. The
 * manager answers with local broadcasts that replace the playlist field and refresh the adapter.
 * onStart binds both services and registers the broadcast receivers, and onStop saves state,
 * unbinds the services and unregisters the receivers. The playlist, audioService and audioCache
 * fields are shared by the connection callbacks, receivers, menu handlers and CacheSyncTask, which
 * reconciles cached download states off the main thread.
 */
package co.velledex.sinhalamp3songs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click and episode listener, so the adapter reports row taps and context-menu
 * requests here with the list position, and the player buttons report through onClick by view id.
 */
public class Podcast_1589122413_8e5849925d extends AndromoActivity implements View.OnClickListener, RecyclerItemListeners.EpisodeClickListener, RecyclerItemListeners.EpisodeContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextMenuListener {
	/**
	 * -1 means not yet resolved. onCreate fills it once from AppUtils.getDefaultSourceId, and the
	 * share actions use it for the fallback text when no track can be described.
	 */
	int defaultTitleResId = -1;
	
	/**
	 * These values are also context menu group ids in onItemContextMenu and
	 * onContextItemSelected. They must stay distinct from group ids 4, 6 and 11 to 19.
	 */
	private static final int RINGTONE_REQUEST = 1, NOTIFICATION_REQUEST = 2, ALARM_REQUEST = 3;
	/**
	 * Written into audioService.playerType on the play paths and sent as the PLAYER_TYPE extra on
	 * the play and start intents, so the service takes these requests as playlist playback.
	 */
	private static final int PLAYER_TYPE_PLAYLIST = 2;
	/**
	 * Holds a ringtone, notification or alarm request (codes 1 to 3) and its track position while
	 * a permission dialog or the system write-settings screen is open. -1 means nothing is
	 * pending, and each outcome path resets both values to -1.
	 */
	private int permissionRequestCode = -1, permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Request code for the write-settings screen, which onActivityResult matches to resume the
	 * pending request. It travels through startActivityForResult, apart from the permission codes
	 * 1 to 3, which arrive in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private Toast toast = null;
	private int primaryColor = -536870913, accentColor = -536870913;

	/**
	 * serviceBound is set by the connection callback, while serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind again while a connection is pending.
	 * audioCacheStarting plays the same role for the cache service. onStop clears these flags
	 * after unbinding.
	 */
	private boolean audioCacheBound, audioCacheStarting, serviceBound = false, serviceBindRequested = false;
	/**
	 * Set in playerConnection.onServiceConnected and nulled in onDestroy. Callers test it for null
	 * before each use.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection and nulled in onStop after unbinding. While it is null, the download
	 * and delete actions fall back to intents sent to AudioCacheService.
	 */
	private AudioCacheService audioCache;
	private AudioCacheManager cacheManager;
	private CacheSyncTask cacheSyncTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * The list that is shown and played. It can be replaced by the service's own instance on
	 * connect, or by the manager's list after a load or expand, so code re-reads the field rather
	 * than holding on to it.
	 */
	private Playlist playlist;
	private int toolbarColor;
	private String statusText;
	private View trackInfoView;
	private SeekBar progressBar;
	private TextView currentTimeView, trackTitleView;

	/**
	 * Track info dialog contents. They are saved in onSaveInstanceState and restored in onCreate
	 * so dialog 2 can be refilled after recreation. onPrepareDialog reads them and
	 * showTrackInfoAfterLoad writes them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;

	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read by that dialog's
	 * onPrepareDialog to pick the fetch task, and cleared when the fetch ends, fails or is
	 * cancelled. A restored non-null value also affects the max age chosen in onCreate.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against an item uri by isNewHtml. It is restored from and saved to the instance
	 * state under the LastBad7Html key.
	 */
	volatile String lastHtml;
	boolean trackInfoShowing;

	private MenuItem refreshMenuItem;
	/**
	 * refreshProgress asks for the refresh action view to be expanded once refreshMenuItem exists.
	 * refreshNeeded keeps the refresh item in the menu. playlistExpandable means the list comes
	 * from the playlist manager rather than straight from resources. autoPlayPending asks for
	 * track 0 to start once the service connects.
	 */
	private boolean refreshProgress, refreshNeeded, playlistExpandable, autoPlayPending, retainingInstance;
	/**
	 * Track position from the AutoPlayTrack intent extra, or -1 for none. It is consumed once, by
	 * whichever of playerConnection or refreshAdapter first sees both a bound service and a
	 * playlist.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	/**
	 * Static, so shared by all instances. When false, the context menu leaves out the download
	 * entries.
	 */
	private static boolean showDownloadOptions = true;
	/**
	 * Each flag must be true for the matching ringtone, notification or alarm entry in
	 * onContextItemSelected to act.
	 */
	private boolean ringtonePermitted = false, notificationPermitted = false, alarmPermitted = false;
	/**
	 * shareEnabled gates the share entry and its action in the row context menu. shareMenuVisible
	 * keeps the share item in the options menu.
	 */
	private boolean shareEnabled = true, shareMenuVisible = true;
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so the runnables posted by
	 * the fetch paths touch views and dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static and shared by every instance. isParentReachable asks it about the material parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName componentName, IBinder binder) {
			// The binder is a ServiceBinder whose serviceRef yields the AudioService. The null
			// check below covers a reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// With the same source, the activity takes the service's playlist object, so
					// both share one current index and playback state, and the adapter is pointed
					// at that object.
					if (playlist.hasSameSource(servicePlaylist)) {	// same playlist. wire it up
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setUseCache(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {		// not loaded yet
					// The service has an empty or absent list, so this list is handed over. When
					// the service already holds a non-empty list from another source, neither
					// branch runs and the service keeps that list.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setUseCache(true);
				}
				// A fresh sync pass runs on each connection so cache states match the service as
				// it is now bound.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// An explicit track from the intent wins over the pending start of track 0. Either
				// request is cleared once it has been played.
				if (autoPlayTrack >= 0) {		// autoplay requested by intent
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that
			// audioService is set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected (ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			// Switches to the shared audio_cache.dat first, then merges this activity's own cache
			// file into it. onStart repeats the same pair when the service is already bound.
			audioCache.switchFile("audio_cache.dat");
			audioCache.loadAndMerge("Podcast_1589122413_8e5849925d_cache.dat");
			// Cache use is set only when the service is already on this list.
			if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}
			// The adapter reads download states from the cache, so the cache is attached here.
			// recyclerView is assigned in onCreate, before onStart binds.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheManager(audioCache);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Detaches the cache from the adapter so rows stop reading it. audioCache itself is
			// cleared only in onStop.
			audioCacheBound = false;
			cacheManager = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheManager(null);
			}
		}
	};

	/**
	 * Each run flips the time label. blinkOn starts false, so the first run hides the label and
	 * the next run shows it; the timing comes from BlinkRunnable.
	 */
	private BlinkRunnable timeBlinker = new BlinkRunnable(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Shows the service position on the seek bar and the time label, then reschedules itself on
	 * the bar every 1000 ms while the service is playing. Once playback stops, it stops
	 * rescheduling. A position of -1 means none and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setTimeText(TimeFormat.formatMillis(seekPosition));
					} else {
						progressBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1589122413_8e5849925d_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// White is ignored, so toolbarColor keeps its earlier value.
		if (primaryColor != Color.WHITE) {
			toolbarColor = primaryColor;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the share text: the title, then artist, album and date in parentheses joined by ", ",
	 * then the uri. For example, title "Ep 1" and artist "Ann" with no album or date give "Ep 1
	 * (Ann) " followed by the uri. Without a title only the uri is used, and a null item gives an
	 * empty value. The result is wrapped in the listening_to string in every case.
	 */
	private String describeTrack(AudioItem item) {
		String value = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				value = title;
				String artist = item.artist, album = item.album, date = item.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0, hasAlbum = album != null && album.length() > 0, hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					value += " (";
					if (hasArtist) {
						value += artist;
						if (hasAlbum) {
							value += ", " + album;
						}
						if (hasDate) {
							// The publication date is parsed by DateParser and shown as an
							// abbreviated date with no time.
							Date d = DateParser.parse(date);
							value += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						value += album;
						if (hasDate) {
							Date d = DateParser.parse(date);
							value += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						Date d = DateParser.parse(date);
						value += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					value += ")";
				}
				// value already holds the non-empty title here, so a space always separates it
				// from the uri.
				if (value.length() > 0) {
					value += " ";
				}
				value += item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					value = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, value);
	}

	/**
	 * Lower-cases "Podcast", which gives "podcast_event".
	 */
	private static String getEventName() {
		return ("Podcast").toLowerCase() + "_event";
	}

	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * The suffix becomes the PendingIntent request code, so callers that pass distinct ids get
	 * distinct PendingIntents rather than one matching intent being reused.
	 */
	static PendingIntent createPlayPendingIntent (Context context, Playlist playlist, int index, String title, int suffix) {
		Intent serviceIntent = createPlayIntent (context, playlist, index, title);
		return PendingIntent.getService(context, suffix, serviceIntent, 0);
	}

	/**
	 * Builds the AudioService PLAY request for one track. It carries the track index, the player
	 * type, the playlist id, the manager prefix, an optional title, and a PendingIntent that
	 * starts the manager's load of the saved playlist file, for the service to send. A null or
	 * empty title is left out.
	 */
	private static Intent createPlayIntent (Context context, Playlist playlist, int index, String title) {
		Intent serviceIntent = new Intent("co.velledex.sinhalamp3songs.audio.action.PLAY", null, context, AudioService.class);
		serviceIntent.putExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX", index);
		serviceIntent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
		if (playlist != null) {
			serviceIntent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYLIST_ID", playlist.id);
		}
		String prefix = Podcast_1589122413_8e5849925d_PlaylistManager.getPrefix();
		serviceIntent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYLIST_MANAGER_PREFIX", prefix);
		if (title != null && !title.isEmpty()) {
			serviceIntent.putExtra("co.velledex.sinhalamp3songs.extra.TITLE", title);
		}
		Intent loadIntent = Podcast_1589122413_8e5849925d_PlaylistManager.createLoadIntent(context, "Podcast_1589122413_8e5849925d_playlist.json");
		// A new id is drawn for each call, so load PendingIntents built for different plays don't
		// match one another.
		int loadPlaylistPendingIntentSuffix = IdGenerator.nextId ();
		PendingIntent loadPendingIntent = PendingIntent.getService(context, loadPlaylistPendingIntentSuffix, loadIntent, 0);
		serviceIntent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return serviceIntent;
	}

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without the permission, a rationale
	 * dialog or a direct permission request is shown and the method returns, leaving the pending
	 * values for onRequestPermissionsResult or the dialog listeners. With it, the request code
	 * picks the RingtoneManager type for setRingtone and the pending values are cleared. For
	 * example, request 2 with track 5 calls setRingtone(5, TYPE_NOTIFICATION).
	 */
	private void downloadWithPermissionCheck (int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (rationale) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the stored field, which holds the same code saved at the
								// top of the method.
								ActivityCompat.requestPermissions(Podcast_1589122413_8e5849925d.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale (message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}
		switch (requestCode) {
			case RINGTONE_REQUEST: {
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATION_REQUEST: {
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARM_REQUEST: {
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and on
	 * PLAYLIST_NOT_LOADED the receiver expands the playlist instead.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent loadIntent = new Intent("co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.action.LOAD", null, Podcast_1589122413_8e5849925d.this, Podcast_1589122413_8e5849925d_PlaylistManager.class);
		loadIntent.putExtra ("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", "Podcast_1589122413_8e5849925d_playlist.json");
		loadIntent.putExtra ("co.velledex.sinhalamp3songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Hands the manager a playlist template through its static current playlist, then asks it to
	 * build the list from the four track resource arrays and save the result to the JSON file. The
	 * answer comes as PLAYLIST_EXPANDED or an ERROR broadcast, and refresh progress is shown until
	 * then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1589122413_8e5849925d_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same id as the resource-built list in onCreate, so both paths produce lists with one
		// identity.
		builder.id = "Podcast_1589122413_8e5849925d/podcast_playlist_2";
		builder.expandSource = Playlist.ExpandSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClass = "co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d_Episode";
		Podcast_1589122413_8e5849925d_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1589122413_8e5849925d_track_files);
		expandIntent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1589122413_8e5849925d_track_titles);
		expandIntent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1589122413_8e5849925d_track_descriptions);
		expandIntent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1589122413_8e5849925d_track_types);
		expandIntent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", "Podcast_1589122413_8e5849925d_playlist.json");
		expandIntent.putExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		expandRefreshAction();
	}

	/**
	 * Creates the adapter on first use and only swaps data afterwards. Pending autoplay runs only
	 * if the service is stopped, or paused on a different list; either way the request is consumed.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter (this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast_1589122413_8e5849925d));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCache != null) {
					adapter.setCacheManager(audioCache);
				}
			}
		}
		// Scrolls back to the saved first visible row after each data change.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) { // auto play requested
				boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
				// Starts the track only if nothing is playing or the service is paused on another
				// list, so a paused track of this list is not restarted. For example, a service
				// paused on this list with autoPlayTrack 3 stays paused and the request is
				// dropped.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Returns SEQUENTIAL, because mode holds that constant before the null check.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the
	 * playlist's playback state name and current index, into this activity's own preferences.
	 * commit writes synchronously, so the values exist before a refresh or the next restore reads
	 * them.
	 */
	private void saveListPosition () {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads back the row saved by saveListPosition, or 0 when none was saved.
	 */
	private void restoreListPosition () {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1589122413_8e5849925d_activity_title);

		// The list view must exist before refreshAdapter or any connection callback runs, since
		// they all read recyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultTitleResId == -1) {
			defaultTitleResId = AppUtils.getDefaultSourceId(this);
		}
		boolean gettingLastTrackInfo = false;
		// Restores the values written by onSaveInstanceState under the same keys. A pending track
		// info fetch is noted for the max age choice below.
		if (savedInstanceState != null) {
			boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				gettingLastTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Reapplies the last error text to the title view.
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Track to start once playback is possible, or -1 when the launcher didn't ask for
			// one.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// A load or expand is already running, so none is started here, and the result arrives
		// through the receiver registered in onStart. On a fresh start the expandable flag is
		// computed; after recreation the saved flags are kept. An expand in progress shows the
		// refresh progress again.
		if (Podcast_1589122413_8e5849925d_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589122413_8e5849925d_track_types, R.array.Podcast_1589122413_8e5849925d_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast_1589122413_8e5849925d_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		} else {
			// The manager is idle. An expandable list is loaded from its saved file, with
			// expansion on a miss; otherwise the list is built at once from the resource arrays.
			playlistExpandable = Playlist.isExpandable (this, R.array.Podcast_1589122413_8e5849925d_track_types, R.array.Podcast_1589122413_8e5849925d_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A max age of 0 ms is passed when track info was showing or being fetched.
				// Otherwise it is one day.
				long maxAge = (trackInfoShowing || gettingLastTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylistFile (maxAge);
			} else {
				// The list is built synchronously. refreshAdapter runs while audioService is still
				// null, so any autoplay waits for playerConnection.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast_1589122413_8e5849925d/podcast_playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources (this, R.array.Podcast_1589122413_8e5849925d_track_files, R.array.Podcast_1589122413_8e5849925d_track_titles, R.array.Podcast_1589122413_8e5849925d_track_descriptions, R.array.Podcast_1589122413_8e5849925d_track_types);
				resourceBuilder.expandSource = Playlist.ExpandSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClass = "co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is pinned to the action bar when shareMenuVisible is true, and removed
		// otherwise.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refreshNeeded is true, and its reference is stored
		// for expand and collapse. A refresh started before the menu existed is applied here
		// through refreshProgress.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgress) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only when the service holds a list with the same source
		// and this list has a current track.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean foundCurrentTrack = false;
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.hasSameSource(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isSamePlaylist && currentIndex != -1) {
					foundCurrentTrack = true;
				}
			}
			item.setVisible(foundCurrentTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean result = false;
		Intent intent;
		switch (item.getItemId()) {
			// Opens the current episode screen, passing the list through the manager's static
			// current playlist and the index as TRACK_INDEX. CLEAR_TOP reuses an episode screen
			// already in the back stack. With no current track a toast is shown instead, and the
			// item still counts as handled.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isSamePlaylist = playlist.hasSameSource(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isSamePlaylist && currentIndex != -1) {
						Intent current = new Intent(Podcast_1589122413_8e5849925d.this, Podcast_1589122413_8e5849925d_Episode.class);
						current.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						current.putExtra("TRACK_INDEX", currentIndex);
						Podcast_1589122413_8e5849925d_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(current);
						result = true;
						break;
					}
				}
				Toast.makeText(Podcast_1589122413_8e5849925d.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				result = true;
				break;
			// Each repeat item applies only when a playlist exists; otherwise result stays false
			// and super handles the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.share: {
				// The share text is the service's now-playing text and uri when the service is
				// active, else the playlist's current track, else the default source name.
				String sendThis = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						sendThis = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (sendThis.length() > 0) {sendThis += " ";}
						sendThis += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sendThis = describeTrack (playlist.getCurrentItem());
				}
				if (sendThis.length() == 0) {
					sendThis = getString(R.string.listening_to, AppUtils.getSourceName(this, defaultTitleResId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sendThis);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.refresh:
				// The list position is saved first so the rebuilt list returns to the same row.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast_1589122413_8e5849925d");
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as a service command to the AudioService class rather than
					// called through the binder.
					startService(new Intent(audioService.getStopAction(), null, Podcast_1589122413_8e5849925d.this, audioService.getClass()));
				}
				result = true;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the track info dialog state and refresh flags that onCreate reads back. The
		// dialog's scroll offset is captured only while the dialog shows; otherwise no key is
		// written and onCreate falls back to 0.
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing) {
			if (trackInfoView != null) {
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null) {
					int scrollY = scroller.getScrollY();
					trackInfoScrollY = scrollY;
					outState.putInt("TrackInfoScrollY", scrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog (int dialogId) {
		Dialog dialog;
		ProgressDialog progressDialog;
		// These are managed dialogs. Dialog 2 is the track info dialog, whose inflated view is
		// kept in trackInfoView for onPrepareDialog to fill. Dialog 3 is the indeterminate
		// progress shown while info is fetched. OK or cancel on dialog 2 clears trackInfoShowing,
		// so later prepares and the saved state treat it as closed.
		switch (dialogId) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.track_info_dialog_title);
				dialogBuilder.setView(trackInfoView);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						trackInfoShowing = false;
					}
				});
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener () {
					@Override
					public void onCancel (DialogInterface dialog) {
						trackInfoShowing = false;
					}
				});
				dialog = dialogBuilder.create();
				break;
			case 3:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress cancels the fetch and removes dialog 3, so the next
				// showDialog(3) builds it again. With no task running, nothing is cleared.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Runs each time a managed dialog is shown. For dialog 2 it fills the view from the
		// trackInfo fields; for dialog 3 it starts the fetch for gettingTrackInfo, and the task's
		// listener finishes it.
		super.onPrepareDialog(dialogId, dialog);
		View view;
		View hr;
		TextView textView;
		if (dialogId == 2) {
			if (!trackInfoShowing) {
				return;
			} else if (trackInfoView != null) {
				view = trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					textView = (TextView) view;
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Artist, album, year, stream status and description each show their heading,
				// divider and text only when non-empty. Otherwise all three views are GONE.
				hr = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				hr = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				hr = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				hr = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				hr = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, so it runs
						// after the current pass, once the new text is in place.
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				return;
			} else {
				return;
			}
		} else if (dialogId == 3) {
			// Picks the fetch by item kind: live streams query stream status, assets read tags
			// from the packaged file, and any other item reads tags over its uri. Each task's
			// listener gets this activity and the item.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// A stream whose uri equals lastHtml skips the query, and a fallback runnable
					// is posted instead.
					if (isNewHtml(item.uri)) {
						gettingTrackInfo = item;
						PlaybackCallbacks.ResultListener callback = new Podcast_1589122413_8e5849925d_StreamStatusListener(this, item);
						ShoutcastInfoTask fetcher = new ShoutcastInfoTask(callback);
						trackInfoTask = fetcher;
						fetcher.execute(new String[]{item.uri});
						return;
					}
					handler.post(new Podcast_1589122413_8e5849925d_ItemInfoFallback(this, item));
					return;
				}
				gettingTrackInfo = item;
				TrackInfoCallback callback = new Podcast_1589122413_8e5849925d_TagsListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try {
						String path = item.uri;
						String folder = playlist.folder;
						// Asset paths are joined to the playlist folder. Folder "audio" and uri
						// "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder uses the uri
						// alone.
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// Opening the asset failed, so the fetch state is cleared and a no-info
						// toast is posted.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Podcast_1589122413_8e5849925d_NoInfoToast(this));
						}
						return;
					}
				}
				TrackStreamTask streamTask = new TrackStreamTask(callback);
				trackInfoTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}
			// No item to fetch, so dialog 3 is removed in a posted runnable after this show
			// returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Clears the fetch state at once, then on the main thread closes the progress dialog, fills
	 * the track info fields and shows dialog 2. For example, a status with stream title "Song" on
	 * item "Radio" gives the title "Radio", two line separators, then "Song". The status block
	 * lists online state, listeners, peak, maximum and bitrate. Artist, album and year are emptied
	 * and the scroll offset is reset.
	 */
	void showTrackInfoAfterLoad (final AudioItem item, final StreamStatus info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// An info identical to StreamStatus.empty() counts as no info: the title is used
					// alone and the listener section is left empty.
					boolean gotTrackInfo = info != null && info != StreamStatus.empty();
					if (gotTrackInfo) {
						String separator = System.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title+separator+separator+info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
										getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
										getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Null never counts as new. With lastHtml null, any non-null uri does.
	 */
	private boolean isNewHtml(String newHtml) {
		return newHtml != null && !newHtml.equals(lastHtml);
	}

	@Override
	public void onClick (View view) {
		Intent intent;
		if (view != null) {
			switch (view.getId()) {
				// Hands this list to the service and plays its current index, or index 0 when
				// there is no list.
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						intent = new Intent(audioService.getPlayAction(), null, Podcast_1589122413_8e5849925d.this, audioService.getClass());
						intent.putExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast", "Play", "Podcast_1589122413_8e5849925d");
					}
					return;
				}
				case R.id.pause: {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, Podcast_1589122413_8e5849925d.this, audioService.getClass()));
					}
					return;
				}
				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, Podcast_1589122413_8e5849925d.this, audioService.getClass()));
					}
					return;
				}
				// When the service plays this list, the service moves itself. Otherwise only the
				// local current index moves and the rows redraw; with no list a toast is shown.
				case R.id.prev: {
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null, Podcast_1589122413_8e5849925d.this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast_1589122413_8e5849925d.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					return;
				}
				case R.id.next: {
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, Podcast_1589122413_8e5849925d.this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.next (Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast_1589122413_8e5849925d.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					return;
				}
				case R.id.indicator_shuffle: {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
					} else {
						Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
						getString(R.string.audio_shuffle_is_off);
					}
					return;
				}
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a message for
				// each step. Without a list the mode counts as OFF, so the first press sets
				// ONE_TRACK.
				case R.id.indicator_repeat: {
					Playlist.RepeatMode oldMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					Playlist.RepeatMode newMode;
					switch (oldMode) {
						case OFF:
							newMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode (newMode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							newMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode (newMode, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							newMode = Playlist.RepeatMode.OFF;
							setRepeatMode (newMode, getString(R.string.repeat_is_off));
							break;
					}
					return;
				}
			}
		}
	}

	/**
	 * The time view is looked up once and then cached.
	 */
	private void setTimeText (String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the current index, then reads the item through the adapter; without an adapter or an
	 * item, nothing is sent. Otherwise the service gets this list and a PLAY intent for that
	 * index, with SEEK_TO set to the cache's stored progress when that value is 0 or more; for
	 * example, 42000 stored gives SEEK_TO 42000. If the service is not yet bound, the same intent
	 * binds it.
	 */
	private void playTrack (int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PLAYLIST;
				audioService.setUseCache(true);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast_1589122413_8e5849925d.this, audioService.getClass());
				playIntent.putExtra("co.velledex.sinhalamp3songs.extra.TRACK_INDEX", index);
				if (audioCache != null) {
					int seekTo = audioCache.getDownloadProgress(item.uri);
					if (seekTo >= 0) {
						playIntent.putExtra("co.velledex.sinhalamp3songs.extra.SEEK_TO", seekTo);
					}
				}
				startService(playIntent);
				// Makes setStatusText look up the title view again.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Reconciles a newly loaded list with the service. If the service's list differs from the
	 * loaded one and has another source, nothing is handed over. For the same source, the current
	 * index is carried over: the service's index while its item still matches the service's
	 * current item, else that item's position in the new list by identity, then by uri. For
	 * example, a playing uri that moved from position 3 to 5 gives 5, and an invalid result leaves
	 * the index alone. The service's playback state is then copied and the list handed over.
	 */
	private void applyLoadedPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.hasSameSource(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = playlist.indexOfItem(current);
							if (index == -1) {
								index = playlist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
		}
	}

	/**
	 * Main-thread receiver for playback broadcasts. Every broadcast is ignored unless the service
	 * plays this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("co.velledex.sinhalamp3songs.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("co.velledex.sinhalamp3songs.extra.STATE");
				intent.getIntExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", 0);
				// A state change redraws the rows so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("co.velledex.sinhalamp3songs.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// The position extra defaults to 0.
					int seekPosition = intent.getIntExtra("co.velledex.sinhalamp3songs.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setTimeText(TimeFormat.formatMillis (seekPosition));
				}
			} else if ("co.velledex.sinhalamp3songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("co.velledex.sinhalamp3songs.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("co.velledex.sinhalamp3songs.broadcast.ERROR".equals(action)) {
				// Service errors go to the title view and into statusText, so they survive
				// recreation.
				String errorText = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setStatusText(errorText);
				}
			}
		}
	}

	/**
	 * Receiver for cache broadcasts. A status change redraws the rows, a cache file load re-runs
	 * the sync and redraws, deleting a file of this list shows a toast, and errors with text are
	 * shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			RecyclerView.Adapter rvAdapter;
			if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				rvAdapter = recyclerView.getAdapter();
				if (rvAdapter != null) {
					rvAdapter.notifyDataSetChanged();
				}
			} else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.DOWNLOADED".equals(action) || "co.velledex.sinhalamp3songs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromPath = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromPath);
				}
			} else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.DELETED".equals(action)) {
				String fromPath = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0) {
					if (playlist != null) {
						int position = playlist.indexOfUri(fromPath);
						if (position != -1) {
							Toast.makeText(Podcast_1589122413_8e5849925d.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.FILENAME");
				if (filename != null) {
					// Only the two files this activity loads trigger a sync.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1589122413_8e5849925d_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						rvAdapter = recyclerView.getAdapter();
						if (rvAdapter != null) {
							rvAdapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("co.velledex.sinhalamp3songs.AudioCache.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("co.velledex.sinhalamp3songs.extra.ERROR_MESSAGE");
				if (errorText != null && errorText.length() > 0) {
					Toast.makeText(Podcast_1589122413_8e5849925d.this, errorText, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("co.velledex.sinhalamp3songs.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("co.velledex.sinhalamp3songs.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receiver for playlist manager results. Both LOADED and EXPANDED adopt the manager's current
	 * list with repeat OFF and the current shuffle mode, reconcile it with the service and redraw.
	 * Only LOADED saves the list, while EXPANDED also hides the refresh progress. NOT_LOADED falls
	 * back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old list before the field is replaced: true when the service
				// has no list or one with the same source.
				boolean isPlayingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Podcast_1589122413_8e5849925d_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast_1589122413_8e5849925d.this.playlist = playlist;
					Podcast_1589122413_8e5849925d.this.playlist.repeatMode = repeatMode;
					Podcast_1589122413_8e5849925d.this.playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist (Podcast_1589122413_8e5849925d.this.playlist);
					refreshAdapter();
					savePlaylistFile();
					if (isPlayingThisList) {
						audioService.setPlaylist(Podcast_1589122413_8e5849925d.this.playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Podcast_1589122413_8e5849925d_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast_1589122413_8e5849925d.this.playlist = playlist;
					Podcast_1589122413_8e5849925d.this.playlist.repeatMode = repeatMode;
					Podcast_1589122413_8e5849925d.this.playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist (Podcast_1589122413_8e5849925d.this.playlist);
					refreshAdapter();
					if (isPlayingThisList) {
						audioService.setPlaylist(Podcast_1589122413_8e5849925d.this.playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
					supportInvalidateOptionsMenu();
				}
				collapseRefreshAction();
			} else if ("co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("co.velledex.sinhalamp3songs.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING stops the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live track
	 * and, for ringtones only, a phone radio. The first failed check shows its toast. On success
	 * SetRingtoneService is started with the item, the playlist folder and the type. For example,
	 * a device with no phone type that asks for a notification sound still proceeds, but a
	 * ringtone gets the wifi toast.
	 */
	private void setRingtone (int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString (R.string.unable_to_set_live_stream, getRingtoneTypeName (type)), Toast.LENGTH_LONG).show();
					} else if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("co.velledex.sinhalamp3songs.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("co.velledex.sinhalamp3songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("co.velledex.sinhalamp3songs.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only media does not.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean isPhoneAvailable() {
		TelephonyManager manager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws.
	 */
	private String getRingtoneTypeName (int type) {
		String text;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				text = getString (R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				text = getString (R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				text = getString (R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return text;
	}

	private boolean canWriteSettings () {
		boolean granted = false;
		// Settings.System.canWrite exists from API 23, and earlier versions are treated as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		} else {
			granted = true;
		}
		return granted;
	}

	/**
	 * Stores the request, then asks whether to open the system write-settings screen for this
	 * package. Yes starts that screen for REQUEST_WRITE_SETTINGS; no or cancel clears the pending
	 * values.
	 */
	private void requestSettingsPermission (int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:co.velledex.sinhalamp3songs"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale (message, clickListener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by which.
	 */
	private void showPermissionRationale (String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Podcast_1589122413_8e5849925d.this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.yes, clickListener);
		builder.setNegativeButton(android.R.string.no, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen. If writing is now allowed and a request is pending,
		// it continues to the storage permission check; otherwise the pending values are cleared.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						downloadWithPermissionCheck(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked, as each request asks for one permission. The
		// pending track is read before the reset at the end, and that reset also runs for codes
		// handled by super.
		switch (requestCode) {
			case RINGTONE_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * The menu item id is the list position and the group id selects the action. The group ids
	 * must match those added in onItemContextMenu. An id of -1 goes to super.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		int menuItemId = item.getItemId();
		if (menuItemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent;
		switch (groupId) {
			// Dialog 3's onPrepareDialog starts the fetch for the item stored here.
			case 6: {		// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemId);
					if (audioItem != null) {
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case RINGTONE_REQUEST: {
				// Write-settings access is checked before the storage permission. Without it the
				// settings request runs first, and onActivityResult resumes from there.
				if (ringtonePermitted) {
					if (canWriteSettings()) {
						downloadWithPermissionCheck(RINGTONE_REQUEST, menuItemId);
					} else {requestSettingsPermission(RINGTONE_REQUEST, menuItemId);}
				}
				break;
			}
			case NOTIFICATION_REQUEST: {
				if (notificationPermitted) {
					if (canWriteSettings()) {
						downloadWithPermissionCheck(NOTIFICATION_REQUEST, menuItemId);
					} else {
						requestSettingsPermission(NOTIFICATION_REQUEST, menuItemId);
					}
				}
				break;
			}
			case ALARM_REQUEST: {
				if (alarmPermitted) {
					if (canWriteSettings()) {
						downloadWithPermissionCheck(ALARM_REQUEST, menuItemId);
					} else {
						requestSettingsPermission(ALARM_REQUEST, menuItemId);
					}
				}
				break;
			}
			case 4: {		// share
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null) {
							String sendThis = describeTrack(audioItem);
							if (sendThis.length() == 0) {
								sendThis = getString(R.string.listening_to, AppUtils.getSourceName(this, defaultTitleResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sendThis);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Applies only to remote, non-live items. A fresh request code keeps this play
			// PendingIntent apart from earlier ones. It goes to the cache as the autoplay intent,
			// directly when the cache is bound, or through a DOWNLOAD service intent otherwise.
			case 11: {		// download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						int requestCode = IdGenerator.nextId();
						PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, menuItemId, audioItem.title, requestCode);
						if (pendingIntent != null) {
							if (audioCache != null) {
								audioCache.startDownload (audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("co.velledex.sinhalamp3songs.extra.AUTOPLAY", true);
								downloadIntent.putExtra("co.velledex.sinhalamp3songs.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Podcast", "Play", "Podcast_1589122413_8e5849925d");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Plain download without autoplay, with the same fallback to a service intent when the
			// cache is not bound.
			case 12: {		// download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						if (audioCache != null) {
							audioCache.downloadFile(audioItem.uri, false);
						} else {
							intent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", audioItem.uri);
							intent.putExtra("co.velledex.sinhalamp3songs.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache; without it nothing happens.
			case 13: {		// cancel download
				if (playlist != null) {
					if (audioCache != null) {
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null) {
							audioCache.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			// Stream and play both go through playTrack.
			case 14:		// stream
			case 15:		// play
				playTrack(menuItemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast_1589122413_8e5849925d");
				break;
			case 16: {		// pause
				// Pause and stop apply only to the service's current track of this list.
				if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setUseCache(true);
					intent = new Intent(audioService.getPauseAction(), null, Podcast_1589122413_8e5849925d.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {		// stop
				if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setUseCache(true);
					intent = new Intent(audioService.getStopAction(), null, Podcast_1589122413_8e5849925d.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// On the playing track, the service seeks to 0 and the stored progress is reset. On
			// any other track only the stored progress is reset, which needs the bound cache. The
			// rows redraw when anything changed.
			case 18: {		// rewind
				if (audioService != null && playlist != null) {
					boolean update = false;
					if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						if (audioCache != null) {
							audioCache.setDownloadProgress(playlist.getUri(menuItemId), 0);
						}
						update = true;
					} else if (audioCache != null) {
						audioCache.setDownloadProgress(playlist.getUri(menuItemId), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy directly, or through a DELETE intent when the cache is not
			// bound.
			case 19: {		// delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemId);
					if (audioItem != null) {
						if (audioCache != null) {
							audioCache.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("co.velledex.sinhalamp3songs.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group consumes the item.
		return true;
	}

	/**
	 * True when the service holds a list with the same source as this one.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		// Binds without starting the service; the START intent is used here only for binding.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("co.velledex.sinhalamp3songs.audio.action.START", null, Podcast_1589122413_8e5849925d.this, AudioService.class);
			startIntent.putExtra("co.velledex.sinhalamp3songs.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			if (!audioCacheStarting) {
				audioCacheStarting = true;
				// The cache service is both started and bound, so unbinding in onStop does not by
				// itself end it. When it is already bound, the cache files are switched and merged
				// again instead.
				Intent startIntent = new Intent("co.velledex.sinhalamp3songs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(startIntent);
				bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		} else if (audioCache != null) {
			audioCache.switchFile ("audio_cache.dat");
			audioCache.loadAndMerge ("Podcast_1589122413_8e5849925d_cache.dat");
		}

		// Each receiver is registered only while its field is null. onStop unregisters the
		// receivers and nulls the fields, so every start registers one fresh set.
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheIntentFilter = new IntentFilter("co.velledex.sinhalamp3songs.AudioCache.broadcast.DOWNLOADED");
			audioCacheIntentFilter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheIntentFilter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheIntentFilter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.DELETED");
			audioCacheIntentFilter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.LOADED");
			audioCacheIntentFilter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.CANCELLED");
			audioCacheIntentFilter.addAction("co.velledex.sinhalamp3songs.AudioCache.broadcast.ERROR");
			audioCacheIntentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("co.velledex.sinhalamp3songs.broadcast.STATE_CHANGED");
			filter.addAction("co.velledex.sinhalamp3songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("co.velledex.sinhalamp3songs.broadcast.POSITION_CHANGED");
			filter.addAction("co.velledex.sinhalamp3songs.broadcast.TRACK_CHANGED");
			filter.addAction ("co.velledex.sinhalamp3songs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("co.velledex.sinhalamp3songs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("co.velledex.sinhalamp3songs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		// Saves an expandable list unless the manager is already saving or expanding, stops the
		// sync task, unbinds both services and unregisters the receivers. The cache save is
		// requested before unbinding, while audioCache is still set.
		super.onStop();
		if (playlistExpandable && !Podcast_1589122413_8e5849925d_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile ();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel (true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService (playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheManager(null);
		}
		AudioCacheService.requestSaveCache(this, audioCache);
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarting = false;
			audioCache = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		progressBar = null;
		collapseRefreshAction();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list row each time the screen loses focus.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// For a manager-backed list, the saved status decides the refresh. EXPANDED re-runs the
		// expansion, SAVED reloads the file with a one-day max age, and any other status leaves
		// the list as it is.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast_1589122413_8e5849925d_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// cancel(true) keeps the info task's onPostExecute from running once the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(int position) {
		// Opens the episode screen for the tapped row after an interstitial ad, with the list
		// passed through the manager's static current playlist. Negative positions are ignored.
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast_1589122413_8e5849925d_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast_1589122413_8e5849925d_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	// Reconciles the cached download states with the playlist and the player state. The fields are
	// read once, at the start, so onStop clearing them can't reach a pass.
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {}

		@Override
		protected Object doInBackground(Object[] args) {
			// Returns true when any cache state changed, so onPostExecute knows to redraw.
			Playlist playlist = Podcast_1589122413_8e5849925d.this.playlist;
			AudioCacheService audioCache = Podcast_1589122413_8e5849925d.this.audioCache;
			AudioService audioService = Podcast_1589122413_8e5849925d.this.audioService;
			boolean didSomething = false;
			int size;
			int index;
			String uri;
			CacheItem item;
			if (playlist != null && audioCache != null) {
				// Both flags come from the same storage check.
				boolean persistCache = Utils.isStorageAvailable();
				boolean autoDownload = Utils.isStorageAvailable();
				if (audioService != null) {
					boolean isServicePlaylist = playlist.hasSameSource(audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() is the comparison
					// item.
					AudioItem servicePlayingItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					size = playlist.size();
					for (index = 0; index < size && !isCancelled(); ++ index) {
						AudioItem listItem = playlist.getItem(index);
						if (listItem == null) {
							continue;
						}
						uri = listItem.uri;
						boolean isPlayingTrack = listItem.matches(servicePlayingItem);
						if (audioCache.isDownloaded(uri)) {
							item = audioCache.getItem(uri);
							// A kept file loses its keep flag when persistence is off or the file
							// is gone from disk.
							if (item.downloaded) {		// check if still want to keep downloaded file
								boolean needNotify = !persistCache || !isCachedFile (item.fileName);
								if (needNotify) {
									audioCache.setKeepFlag (uri, false);
									didSomething = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (persistCache && isCachedFile (item.fileName)) {
									audioCache.setKeepFlag(uri, true);
								} else {
									audioCache.setStatus(uri, CacheItem.CacheState.NONE);
								}
								didSomething = true;
							}
							CacheItem.CacheState status = item.state;
							// Queued items that are remote and not live start downloading.
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								boolean streamable = listItem.isRemote() && !listItem.trackType.isLiveStream();
								if (streamable) {
									audioCache.downloadFile (listItem.uri, false);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isPlayingTrack)) {
								audioCache.setStatus(uri, CacheItem.CacheState.STOPPED);
								didSomething = true;
							}
						}
						// The playing track mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED when paused. In any other state it is left alone. This
						// step runs whether or not the track is in the cache.
						if (isServicePlaylist && isPlayingTrack) {
							CacheItem.CacheState status;
							if (audioService.isPlaying()) {
								status = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else if (audioService.isPaused()) {
								status = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							audioCache.setStatus(uri, status);
							didSomething = true;
						}
					}
				} else {
					// Without a service, only the keep flags are reconciled.
					size = playlist.size();
					for (index = 0; index < size && !isCancelled(); ++ index) {
						AudioItem listItem = playlist.getItem(index);
						if (listItem == null) {
							continue;
						}
						uri = listItem.uri;
						if (audioCache.isDownloaded(uri)) {
							item = audioCache.getItem(uri);
							if (item.downloaded) {		// check if still want to keep downloaded file
								boolean needNotify = !(persistCache && isCachedFile (item.fileName));
								if (needNotify) {
									audioCache.setKeepFlag (uri, false);
								} else {
									continue;
								}
								didSomething = true;
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (persistCache && isCachedFile (item.fileName)) {
									audioCache.setKeepFlag(uri, true);
								} else {
									audioCache.setStatus(uri, CacheItem.CacheState.NONE);
								}
								didSomething = true;
							} else {
								continue;
							}
						}
					}
				}
			}
			return didSomething;
		}

		/**
		 * False for a null cache, a null or empty name, or a file missing at the cache's path.
		 */
		private boolean isCachedFile (String fileName) {
			boolean value = false;
			AudioCacheService audioCache = Podcast_1589122413_8e5849925d.this.audioCache;
			if (audioCache != null) {
				if (fileName != null && fileName.length() > 0) {
					File file = new File (audioCache.getFilePath(fileName));
					if (file.exists()) {
						value = true;
					}
				}
			}
			return value;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean didSomething = (Boolean) result;
			// Redraws only when a pass changed something and was not cancelled.
			if (!isCancelled() && didSomething) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		// An invalid position gets no entries.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle (item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCache != null) {
			boolean isCurrentIndex;
			if (item != null && item.isRemote() && !item.isLocalFile() && !audioCache.hasFile(item.uri)) {
				if (showDownloadOptions) {
					CacheItem.CacheState status = audioCache.getStatus(item.uri);
					boolean canDownload = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
					if (canDownload) {
						// Download and play is left out while the item is streaming.
						if (audioCache.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				if (audioCache.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState status = audioCache.getStatus(item.uri);
				boolean canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
				if (canStream) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				isCurrentIndex = audioService != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isCurrentIndex && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentIndex && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCache.getDownloadProgress(item.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				isCurrentIndex = audioService != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				// This branch reads the playlist's own playback state rather than asking the
				// service.
				AudioService.PlaybackState playbackState = playlist.playbackState;
				if (!isCurrentIndex || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentIndex) {
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCache.getDownloadProgress(item.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				if (item != null && audioCache.hasFile(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		menu.add(6, position, 0, R.string.track_info_dialog_title);
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private void setStatusText (String statusText) {
		// The text is kept in statusText so onSaveInstanceState can restore it. The view is looked
		// up lazily and is reset in playTrack and onStop.
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText (statusText);
		}
	}

	private void savePlaylistFile() {
		Intent saveIntent = new Intent("co.velledex.sinhalamp3songs.Podcast_1589122413_8e5849925d.PlaylistManager.action.SAVE", null, Podcast_1589122413_8e5849925d.this, Podcast_1589122413_8e5849925d_PlaylistManager.class);
		saveIntent.putExtra ("co.velledex.sinhalamp3songs.PlaylistManager.extra.FILENAME", "Podcast_1589122413_8e5849925d_playlist.json");
		// The list is set as the manager's current playlist before the SAVE request, which names
		// the JSON file.
		Podcast_1589122413_8e5849925d_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {}

	private void expandRefreshAction() {
		// Expands the refresh item's action view.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgress = false;
		} else {
			refreshProgress = true;		// applied once the menu item exists
		}
	}

	private void collapseRefreshAction () {
		// Collapses the action view and also drops any pending expand.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgress = false;
	}

	/**
	 * The mode is written to the preferences file named
	 * co.velledex.sinhalamp3songs.SoundBoardActivity under REPEAT_MODE, not to this activity's
	 * getPreferences file. Null or empty messages are not shown.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String message) {
		// The service, the playlist and the saved preference are updated in that order, and a null
		// service or list is skipped.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("co.velledex.sinhalamp3songs.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage (message);
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one showing.
	 */
	private void showMessage (String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
