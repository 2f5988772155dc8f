/*
 * Binds AudioCacheService on create and keeps the binder's API in audioCache, which stays null
 * until the connection is made; until then, tapping a remote track plays its URL directly. Each
 * resume registers a playlist listener and asks the playlist manager to load the playlist file. A
 * loaded playlist is shown in TrackAdapter, and a missing or stale one is expanded from resource
 * arrays. A tap resolves the track through the cache to a local file or a download request, then
 * starts AudioService. A long press reads tags on a worker thread and hands them to a listener on
 * the UI thread. Subclasses override the small hook methods to use their own manager and fields.
 */
package com.alvaza.scporiginalvoice.donate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the tracks of its playlist, plays a track when it is tapped and shows
 * its info when it is long-pressed. Audioplayer_1600078182_908368e0c0 is the same screen with its
 * own playlist manager, listeners and dialog text.
 */
public class AudioPlayerActivity extends Activity
{
	/**
	 * The extra that carries the track URL in the autoplay intent; playCached looks it up in the
	 * cache.
	 */
	static final String EXTRA_PLAY_PATH = "com.alvaza.scporiginalvoice.donate.extra.PLAY_PATH";
	static final String CACHE_NAME = "audio_cache";

	String lastErrorId;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoPath;
	boolean trackInfoShown;
	/**
	 * Dialog 2, which shows the info fields; refreshTrackUi refreshes its text.
	 */
	AlertDialog infoDialog;
	/**
	 * The track last tapped. It is passed to the result listener on resume, so the matching track
	 * in the reloaded playlist can take its place.
	 */
	AudioItem currentItem;
	AudioCacheApi audioCache;
	private PlaylistListenerHolder playlistListener;
	private final TrackAdapter adapter = new TrackAdapter();
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cache is selected before playCached so that the lookup uses this screen's cache.
			// This call also handles an intent that arrived before the bind completed.
			audioCache = ((ServiceBinder<AudioCacheApi>) service).getService();
			audioCache.selectCache(CACHE_NAME);
			playCached(getIntent());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCache = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		RecyclerView list = findViewById(R.id.track_list);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(adapter);
		// BIND_AUTO_CREATE starts the service if it is not running; the binding is released in
		// onDestroy.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy()
	{
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A new listener is built on each resume and captures currentItem as it stands then. The
		// load is requested again so the screen shows the latest saved playlist.
		playlistListener = new PlaylistListenerHolder(playlistPrefix(), statusExtra(), resultListener(currentItem));
		playlistListener.register(this);
		startService(loadIntent());
	}

	@Override
	protected void onPause()
	{
		// Unregistered on pause, so results that arrive while the screen is hidden are not
		// handled; the next resume loads again.
		playlistListener.unregister(this);
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		playCached(intent);
	}

	/**
	 * The cache sends the autoplay intent back here once a requested track is downloaded; a screen
	 * it creates plays the track once the cache is bound.
	 */
	void playCached(Intent intent)
	{
		String path = intent.getStringExtra(EXTRA_PLAY_PATH);
		// Does nothing until the cache is bound; onServiceConnected calls this again with the
		// launch intent.
		if(path != null && audioCache != null && audioCache.isCachedFile(path))
			play(audioCache.getCachedFilePath(path), path);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.audio_player, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.open_market)
		{
			new GooglePlayLauncher().runIntent(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 3 is the progress dialog shown while tags are read.
		if(id == 3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			return dialog;
		}
		// The activity keeps the dialog it creates. Its text is set here from infoText, and later
		// changes go through refreshTrackUi.
		if(id == 2)
			return infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText())
					.setPositiveButton(android.R.string.ok, null).create();
		return super.onCreateDialog(id);
	}

	// What each screen has of its own: its playlist manager, listeners, dialog text and error.

	String playlistFile()
	{
		return "Audioplayer_1600078097_803bc4aa7d.playlist";
	}

	String playlistPrefix()
	{
		return PlaylistManager.getActionPrefix();
	}

	String statusExtra()
	{
		return PlaylistManager.EXTRA_STATUS;
	}

	Intent loadIntent()
	{
		return PlaylistManager.createLoadIntent(this, playlistFile());
	}

	Playlist currentPlaylist()
	{
		return PlaylistManager.getCurrentPlaylist();
	}

	/**
	 * Gives the manager an empty playlist to expand and expands it from the screen's arrays.
	 */
	void expandPlaylist()
	{
		// The empty playlist is set before the request so the expand service has a target. It is
		// titled with the screen's title.
		PlaylistManager.setCurrentPlaylist(new Playlist(playlistFile(), getTitle().toString()));
		Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class);
		intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, playlistFile());
		// Asks the manager to save the result under playlistFile, the same name that loadIntent
		// reads.
		intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	PlaylistListenerHolder.ResultListener resultListener(AudioItem item)
	{
		return new PlaylistResultListener(this, item);
	}

	TrackInfoListener trackInfoListener(AudioItem item)
	{
		return new TrackInfoLoadedListener(this, item);
	}

	Runnable remoteTrackInfo(AudioItem item)
	{
		return new ShowTrackInfoRunnable(this, item);
	}

	Runnable noTrackInfo()
	{
		return new UnableToGetTrackInfoRunnable(this);
	}

	String playlistError()
	{
		return lastErrorId;
	}

	void resetInfo()
	{
		// Empty strings rather than null, so infoText formats blanks.
		infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoPath = "";
	}

	String infoText()
	{
		// The arguments follow the order of the placeholders in R.string.track_info_text.
		return getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoYear, infoPath);
	}

	// The shared machinery, under the names the listeners call.

	static void resetTrackFields(AudioPlayerActivity owner)
	{
		owner.resetInfo();
	}

	static void refreshTrackUi(AudioPlayerActivity owner)
	{
		// Null until dialog 2 has been created, so before then there is nothing to refresh.
		if(owner.infoDialog != null)
			owner.infoDialog.setMessage(owner.infoText());
	}

	static void stopPlayback(AudioPlayerActivity owner)
	{
		// Stops any track that is playing by stopping AudioService, which releases its player in
		// onDestroy.
		owner.stopService(new Intent(owner, AudioService.class));
	}

	/**
	 * A loaded or expanded playlist is shown; a missing or stale one is expanded from the arrays;
	 * other failures toast the error kept by the result listener.
	 */
	static void handlePlaylistResult(AudioPlayerActivity owner, AudioItem item, PlaylistResult result)
	{
		switch(result.event)
		{
			case PLAYLIST_LOADED:
			case PLAYLIST_EXPANDED:
				// Reads the manager's current playlist rather than a playlist carried in the
				// result.
				Playlist playlist = owner.currentPlaylist();
				if(playlist != null)
				{
					owner.adapter.show(owner, playlist.tracks);
					for(AudioItem track : playlist.tracks)
					{
						// Matching by path lets currentItem point at the freshly loaded instance
						// of the same track; if paths repeat, the last match wins.
						if(item != null && track.path.equals(item.path))
							owner.currentItem = track;
					}
				}
				break;
			case PLAYLIST_NOT_LOADED:
				// NOT_FOUND and STALE lead to an expansion instead of an error message.
				if(result.status == PlaylistStatus.NOT_FOUND || result.status == PlaylistStatus.STALE)
				{
					owner.expandPlaylist();
					break;
				}
				// any other status is a failure, toasted as an ERROR is
			case ERROR:
				Toast.makeText(owner, owner.playlistError(), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}
	}

	static boolean isRemote(String path)
	{
		return path.startsWith("http://") || path.startsWith("https://");
	}

	/**
	 * A local track plays at once; a remote one plays from the cache, or is downloaded first and
	 * played when the cache sends the autoplay intent back. When nothing can be downloaded, the
	 * URL itself plays.
	 */
	void onTrackClicked(AudioItem item)
	{
		currentItem = item;
		String path = item.path;
		// When no cache is bound, a remote URL is streamed directly.
		if(isRemote(path) && audioCache != null)
		{
			if(!audioCache.isCachedFile(path))
			{
				// getClass makes the autoplay return to the subclass screen. With request code 0
				// and FLAG_UPDATE_CURRENT, there is one pending intent per screen class, and its
				// extra is replaced by the latest tap.
				Intent autoplay = new Intent(this, getClass()).putExtra(EXTRA_PLAY_PATH, path);
				// No overwrite, play after download. A true result means playback waits for the
				// autoplay intent; false falls through to playing the URL.
				if(audioCache.requestDownload(path, false, true,
						PendingIntent.getActivity(this, 0, autoplay, PendingIntent.FLAG_UPDATE_CURRENT)))
					return;
			}
			else
				path = audioCache.getCachedFilePath(path);
		}
		// item.path is passed as the track path, so AudioService can find the next track even when
		// path points to a cached file.
		play(path, item.path);
	}

	/**
	 * Plays the file or URL at path; trackPath is the playlist track's own path, so that the next
	 * track follows it.
	 */
	void play(String path, String trackPath)
	{
		startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, path)
				.putExtra(AudioService.EXTRA_TRACK_PATH, trackPath));
	}

	/**
	 * Reads the track's tags on a background thread; a remote track that is not cached has none.
	 */
	void onTrackLongClicked(final AudioItem item)
	{
		// Shown before the thread starts, so the user sees progress while the tags are read.
		showDialog(3);
		// Captured once, so the worker thread uses the cache as it was bound at the time of the
		// press, even if the connection later drops.
		final AudioCacheApi cache = audioCache;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String path = item.path;
				if(isRemote(path))
				{
					// An uncached remote track skips the retriever, so nothing is fetched over the
					// network here.
					if(cache == null || !cache.isCachedFile(path))
					{
						runOnUiThread(remoteTrackInfo(item));
						return;
					}
					path = cache.getCachedFilePath(path);
				}
				try
				{
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(path);
					String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					if(duration != null)
						item.duration = Long.parseLong(duration);
					String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
					String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
					retriever.release();
					// info is null only when none of the four tags exist; otherwise blank fills in
					// just the tags that are missing.
					final TrackInfo info = title == null && artist == null && album == null && year == null
							? null : new TrackInfo(blank(title), blank(artist), blank(album), blank(year));
					// The listener is created on the worker thread but called on the UI thread.
					final TrackInfoListener listener = trackInfoListener(item);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onTrackInfo(info);
						}
					});
				} catch(Exception e)
				{
					// Any failure, such as a bad path or an unreadable file, goes to the no-info
					// runnable on the UI thread.
					runOnUiThread(noTrackInfo());
				}
			}
		}).start();
	}

	/**
	 * A missing tag shows blank, as it does in a file with no tags.
	 */
	static String blank(String tag)
	{
		return tag == null ? "" : tag;
	}

	static final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder>
	{
		/**
		 * Set by show. Until show runs the list is empty, so no holder can call into a null owner.
		 */
		private AudioPlayerActivity owner;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		/**
		 * Copies the list, so later changes to the playlist's own list do not change what is
		 * displayed until the next show.
		 */
		void show(AudioPlayerActivity owner, List<AudioItem> tracks)
		{
			this.owner = owner;
			this.tracks.clear();
			this.tracks.addAll(tracks);
			notifyDataSetChanged();
		}

		@Override
		public Holder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new Holder((TextView) LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_1, parent, false));
		}

		@Override
		public void onBindViewHolder(Holder holder, int position)
		{
			holder.text.setText(tracks.get(position).title);
		}

		@Override
		public int getItemCount()
		{
			return tracks.size();
		}

		final class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
		{
			final TextView text;

			Holder(TextView text)
			{
				super(text);
				this.text = text;
				text.setOnClickListener(this);
				text.setOnLongClickListener(this);
			}

			@Override
			public void onClick(View view)
			{
				// The track is looked up at click time, so a recycled holder acts on the row it
				// shows now.
				owner.onTrackClicked(tracks.get(getAdapterPosition()));
			}

			@Override
			public boolean onLongClick(View view)
			{
				owner.onTrackLongClicked(tracks.get(getAdapterPosition()));
				// Returning true consumes the long press, so a click does not fire as well.
				return true;
			}
		}
	}
}
