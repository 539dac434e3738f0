/*
 * Shows one episode of a podcast playlist and controls its playback, download, cache and sharing
 * through two bound services, AudioService and AudioCacheService. trackIndex selects the episode
 * in a playlist that comes from Podcast26248_PlaylistManager or is adopted from the audio service,
 * and showTrack draws it. onStart binds both services and registers three broadcast receivers.
 * onStop saves the cache file, unbinds the services and unregisters the receivers, so the service
 * fields are null whenever a connection is absent. Clicks and menu commands either call the
 * services directly or send them intents, and the receivers feed status, position and download
 * progress back into the views and menus.
 */
package com.mivorio.dev245803.app671607;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev245803.app671607.AudioService.PlaybackState;
import com.mivorio.dev245803.app671607.CacheItem.CacheState;

import java.util.Date;

public class Podcast26248_Episode extends MivorioActivity {
    private SeekBar seekBar;
    private TextView statusView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private int toolbarColor;
    /**
     * Index of the shown episode in playlist; -1 means none. showTrack sets it only after
     * playlist.getItem returns an item. onCreate also reads it back from the saved bundle, and
     * onStart then displays it once the playlist is loaded.
     */
    private int trackIndex = -1;
    /**
     * Either the manager's current playlist or the audio service's own instance, which replaces it
     * when the two match. Adopting the service's instance means current index and state are read
     * from the object the service changes.
     */
    private Playlist playlist;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. The DELETED handler uses it to restore the real status after a delay.
     */
    final private Handler handler = new Handler();
    
    /**
     * Plays the shown episode in playerMode, the preference-based mode read in onStart. The
     * context menu's stream item forces STREAM instead.
     */
    private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			playFromMode(playerMode);
		}
    }
    
    /**
     * Delegates to pausePlayback, which does nothing unless the service is on this exact track.
     */
    private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			pausePlayback();
		}
    }

    /**
     * Default tint for the player controls and labels, kept until applyToolbarColor resolves a
     * theme or swatch color.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * These four items are cached by onCreateOptionsMenu and stay null until the menu is inflated,
     * so each updater checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
	/**
	 * STREAM is only the starting value; onStart overwrites it with
	 * PodcastPreferences.getDefaultPlayMode each time the activity starts.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * While this is false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * The single listener instances let updatePlayButtons swap the click target of buttonsView
	 * without allocating new objects.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Inflates the options menu and caches the items whose visibility onPrepareOptionsMenu,
	 * updateDownloadMenuItems and updateGotoTrackItem change later. Because these fields are
	 * assigned here, those methods treat a null item as a menu that is not built yet.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.podcast_episode_options_menu, menu);
	    gotoTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);
	    if (shareEnabled) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		    if (shareItem != null) {
    				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		        shareItem.setIcon(R.drawable.ic_share_black_24dp);
    		    }
    		}
	    }
	    else {
	    	menu.removeItem(R.id.share);
	    }

	    return super.onCreateOptionsMenu(mi, menu, true);
	};

	/**
	 * Finishes this activity directly, then lets the base class handle the press as well.
	 */
	@Override
    public void onBackPressed() {
		finish();
		super.onBackPressed();
	};

	/**
	 * Handles the options menu. Download and delete call the cache service directly when it is
	 * bound, and otherwise start it with an intent that carries the episode URI. Stop and rewind
	 * act only when the audio service holds this playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.share: {
				// Builds the share text from the current episode's metadata. Example: title "Ep
				// 5", artist "A", album "B" and a parsable date give "Ep 5 (A, B, <short date>)
				// <uri>". With no metadata the message is "Ep 5 <uri>". With no playlist it is
				// just the activity title.
				String subject = "";
				String title = getTitle().toString();
		        String message = "";

		        if (playlist == null) {
		        	message = title;
		        }
				else {
		        	AudioItem item2 = playlist.getItem(trackIndex);
		        	if (item2 != null) {
			        	title = item2.title;
			        	String artist = item2.artist;
			    		String album = item2.album;
			    		String date = item2.date;
			    		boolean hasArtist = artist != null && artist.length() > 0;
			    		boolean hasAlbum = album != null && album.length() > 0;
			    		boolean hasDate = date != null && date.length() > 0;
			    		// The subject starts from the first non-empty field among artist, album
			    		// and date, and appends the later ones after commas. A date that
			    		// DateParser cannot parse is left out.
			    		if (hasArtist == true || hasAlbum == true || hasDate == true) {
			    			subject = title + " (";
			    			if (hasArtist) {
			    				subject += artist;
			    				if (hasAlbum) {
			    					subject += ", " + album;
			    				}
			    				if (hasDate) {
				    				Date dateObject = DateParser.parse(date);
				    				if (dateObject != null) {
				    					subject += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				    				}
			    				}
			    			}
			    			else if (hasAlbum) {
		    					subject += album;
			    				if (hasDate) {
				    				Date dateObject = DateParser.parse(date);
				    				if (dateObject != null) {
				    					subject += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				    				}
			    				}
			    			}
			    			else if (hasDate) {
			    				Date dateObject = DateParser.parse(date);
			    				if (dateObject != null) {
			    					subject += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    				}
			    			}
			    			title = subject + ")";
			    		}

			    		message = title + " " + item2.uri;
		        	}
		        }
		        	
		        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		        sharingIntent.setType("text/plain");
		        // The message fills the format argument of R.string.listening_to, and the chooser
		        // is left to the system's ACTION_SEND handling.
		        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
		        startActivity(sharingIntent);
				return true;
	        }
	        case R.id.preferences: {
	        	startActivity(new Intent(this, PodcastPreferences.class));
				return true;
	        }
	        
            // Stop goes through a started STOP intent rather than a direct call. It is sent only
            // when the service's playlist matches this one.
            case R.id.stop: {
				if (isPlayingThisPlaylist() == true) {
					Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
                return true;
            }

            // With the service bound, download(uri, false, false) is called directly. Otherwise
            // the DOWNLOAD intent carries the same URI with AUTOPLAY false, so either path
            // downloads without playing afterwards.
            case R.id.download: {
            	if (audioCacheService != null) {
            		audioCacheService.download(currentUri(), false, false);
            	}
            	else {
        			Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        			intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", currentUri());
        	    	intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
        			startService(intent);
            	}
                return true;
            }

            // Cancel has no intent fallback; when the cache service is not bound the command is
            // silently ignored.
            case R.id.cancel_download: {
            	if (audioCacheService != null) {
            		audioCacheService.cancelDownload(currentUri());
            	}
                return true;
            }
            
            case R.id.delete: {
            	if (audioCacheService != null) {
            		audioCacheService.deleteFile(currentUri());
            	}
            	else {
        			Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        			intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", currentUri());
        			startService(intent);
            	}
                return true;
            }

            // Seeks the service to 0 and clears the stored position of the playlist's current
            // item. That item is the one the service is on, which may differ from the shown track.
            // The seek bar and time label are reset only when the shown track is the playing one.
            case R.id.rewind: {
				if (isPlayingThisPlaylist() == true) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
				    		audioCacheService.setPercent(currentItem.uri, 0);
				    	}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrack() == true) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
                return true;
            }
            
            // Jumps the screen to the playlist's current index. A toast explains when there is no
            // current track or no playlist.
            case R.id.goto_current_track: {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    };

	/**
	 * Adds the item only if no item with that id exists yet, so building the context menu twice
	 * does not add duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, final int id, final int string) {
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null) {
			menu.add(ContextMenu.NONE, id, ContextMenu.NONE, string);
		}
	};

	/**
	 * Handles the context menu built in onCreateContextMenu. These commands mirror the options
	 * menu, except that download-and-play sends AUTOPLAY true. With that flag set, a DOWNLOADED or
	 * ALREADY_IN_CACHE broadcast makes AudioCacheServiceReceiver start playback.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ID_DOWNLOAD_AND_PLAY: {
				if (audioCacheService != null) {
					audioCacheService.download(currentUri(), false, true);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", currentUri());
					intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", true);
					startService(intent);
				}
				return true;
			}

			case ID_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.download(currentUri(), false, false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", currentUri());
					intent.putExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case ID_CANCEL_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(currentUri());
				}
				return true;
			}

			// Forces streaming regardless of the preferred playerMode.
			case ID_STREAM: {
				playFromMode(PlayerMode.STREAM);
				return true;
			}

			case ID_PLAY: {
				playFromMode(playerMode);
				return true;
			}

			// Pause is ignored unless the service is on the shown track.
			case ID_PAUSE: {
				if (isCurrentTrack() == true) {
					pausePlayback();
				}
				return true;
			}

			case ID_STOP: {
				if (isPlayingThisPlaylist() == true) {
					Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			// Same as the options-menu rewind, with an extra playlist null check before the
			// current item is read.
			case ID_REWIND: {
				if (isPlayingThisPlaylist() == true) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setPercent(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrack() == true) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}

			case ID_DELETE: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(currentUri());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app671607.extra.FROM_URI", currentUri());
					startService(intent);
				}
				return true;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Builds the context menu for the play, pause and button views, and only when the cache
	 * service is bound and a playlist is set. Downloadable episodes that are not cached get
	 * download, cancel, stream, pause and stop entries depending on state. The other branches
	 * offer play, pause and stop. Rewind appears once the seek bar is past 0, and delete appears
	 * when the file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// hasFile excludes already cached episodes, so download entries are offered
					// only for files not yet on disk.
					if (item != null && item.isDownloadable() && !audioCacheService.hasFile(currentUri())) {
						// The download entries also need downloadsEnabled and a cache status for
						// which canDownload returns true.
						if (downloadsEnabled == true && canDownload(currentUri()) == true) {
							addMenuItem(menu, ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, ID_DOWNLOAD, R.string.audio_context_menu_download);
						}
						if (isQueuedOrDownloading(currentUri()) == true) {
							addMenuItem(menu, ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
						}
						// Streaming is offered unless the cache status shows the file already
						// streaming, downloading, downloaded, playing or paused. For example, a
						// status of QUEUED still allows stream.
						boolean enableStream;
						{
							enableStream = true;
							String uri = currentUri();
							if (audioCacheService != null) {
								CacheState status = audioCacheService.getStatus(uri); 
								if (status == CacheState.STREAMING || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED || status == CacheState.PLAYING || status == CacheState.PAUSED) {
									enableStream = false;
								}
							}
						}
						if (enableStream == true) {
							addMenuItem(menu, ID_STREAM, R.string.audio_context_menu_stream);
						}
						if (isCurrentTrack() == true && audioService.isPlaying() == true) {
							addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrack() == true && (audioService.isPlaying() == true || audioService.isPaused() == true)) {
							addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
						}					
					}
					else if (audioService != null) {
						if (isCurrentTrack() == false || audioService.isPlaying() == false) {
							addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
						}
						if (isCurrentTrack() == true && audioService.isPlaying() == true) {
							addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrack() == true && (audioService.isPlaying() == true || audioService.isPaused() == true)) {
							addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
						}					
					}
					else if (isCurrentTrack() == false || audioService.isPlaying() == false) {
						addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
					}
					// Rewind is useful only once playback has moved, so progress 0 hides it.
					if (seekBar != null) {
						int progress = seekBar.getProgress();
						if (progress > 0) {
							addMenuItem(menu, ID_REWIND, R.string.audio_context_menu_rewind);
						}
					}
					if (audioCacheService.hasFile(currentUri())) {
						addMenuItem(menu, ID_DELETE, R.string.audio_context_menu_delete);
					}
				}
			}
		}
	};

	/**
	 * Looked up once in onCreate while still -1, and read by showTrack through
	 * ActivityIdLookup.getName.
	 */
	int activityId = -1;
	/**
	 * Static, so it is shared by every instance. While false, the options-menu download, cancel
	 * and delete items stay hidden, and the context menu leaves out the two download entries.
	 */
	private static boolean downloadsEnabled = false;
	/**
	 * Returns 0 when the seek bar view is absent. The result is sent as SEEK_TO and stored in the
	 * cache, so it must be in the seek bar's units.
	 */
	private int getSeekPosition() {
    	int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	};

	/**
	 * Shared across instances; isParentReachable asks it about the "material" target.
	 */
	private static ActionBarHelper helper = new ActionBarHelper();

	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Parent activity classes come from the string array resource activity_000_classes.
	 */
	@Override
	public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	/**
	 * Wires the play and pause buttons and the button container to click listeners and to the
	 * context menu. It also resolves the activity id and restores trackIndex from saved state. The
	 * playlist itself is loaded in onStart, which then shows the restored track.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast26248_activity_title);
		
		// The null checks make this safe to repeat, since updatePlayButtons performs the same lazy
		// lookups.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (activityId == -1) {
			activityId = ActivityIdLookup.getId(this, "com.mivorio.dev245803.app671607.Podcast26248");
		}

		// "Track" is the key written in onSaveInstanceState; a bundle without it yields 0 from
		// getInt.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
	        if (intent != null) {
	        	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        		playlist = Podcast26248_PlaylistManager.getCurrentPlaylist();
	        	showTrack(trackIndex);
	        }
		}
	    AdManager.loadBanner(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// -1 tells applyToolbarColor to take the tint from the theme's toolbar_theme attribute
			// until a swatch arrives.
			applyToolbarColor(-1);
	};

	/**
	 * Recomputes menu visibility before each display. Goto-track shows when the service holds this
	 * playlist and its current index is set but differs from the shown track. Download, cancel and
	 * delete additionally need downloadsEnabled, the cache service and a playlist; without them
	 * all three are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistMatch = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistMatch == true && currentIndex != -1 && currentIndex != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled == true && audioCacheService != null && playlist != null) {
			String uri = currentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// An episode counts as downloadable only if its item allows it and the cache does not
			// already hold the file.
			boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.hasFile(uri);
			
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(uri) == true);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri) == true);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.hasFile(currentUri()) == true);
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under "Track" so onCreate can restore which episode was shown.
		outState.putInt("Track", trackIndex);
	};

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	};

	@Override
    protected void onPause() {
		super.onPause();
	};

	@Override
    protected void onDestroy() {
		super.onDestroy();
	};
	
	@Override
    protected void onResume() {
		super.onResume();
	};

	/**
	 * Handles a relaunch into the existing instance. The manager's playlist replaces the current
	 * one only when it is non-null. A TRACK_INDEX of -1, or a missing one, keeps the shown track.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
        	setIntent(intent);
        	Playlist test = Podcast26248_PlaylistManager.getCurrentPlaylist();
        	if (test != null) {
        		playlist = test;
        	}
        	int index = intent.getIntExtra("TRACK_INDEX", -1);
        	if (index != -1) {
        		showTrack(index);
        	}
        }
    };

    /**
     * Persists the cache under "Podcast26248_cache.dat", the same name requested on connect and
     * matched in the LOADED broadcast. It then releases services and receivers in the reverse of
     * onStart's setup. statusView and seekBar are cleared so later lookups find fresh views.
     */
    @Override
    protected void onStop() {
		super.onStop();
		if (audioCacheService != null) {
    		audioCacheService.saveCache("Podcast26248" + "_cache.dat");
    	}
    	else {
			Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", "Podcast26248" + "_cache.dat");
			startService(intent);
    	}
		// A pending binding is unbound too, because bindService was already called with this
		// connection. The flags are reset so onStart binds again.
		if (audioBound == true || audioBinding == true) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if (cacheBound == true || cacheBinding == true) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		
		// Each receiver is nulled after unregistering, so onStart's null checks register a fresh
		// one.
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusView = null;
		seekBar = null;
	}

    /**
     * Loads the playlist if needed and shows either the saved trackIndex or the intent's
     * TRACK_INDEX. It then reads the play mode, binds both services, registers the receivers and
     * refreshes progress. Service-dependent views drawn here are refreshed again by the connection
     * callbacks once binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
    	if (playlist == null) {
    		playlist = Podcast26248_PlaylistManager.getCurrentPlaylist();
    		playlist = Podcast26248_PlaylistManager.getCurrentPlaylist();
    	}
    	if (playlist != null) {
	        if (trackIndex != -1) {
				showTrack(trackIndex);
	        }
	        else {
				Intent intent = getIntent();
		        if (intent != null) {
		        	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		        	if (trackIndex != -1) {
		        		showTrack(trackIndex);
		        	}
		        }
	        }
    	}
    	playerMode = PodcastPreferences.getDefaultPlayMode(this);
    	// Setting audioBinding before bindService stops a later onStart, or startAudioService,
    	// from binding a second time while the first bind is pending.
    	if (audioBound == false && audioBinding == false) {
            audioBinding = true;
    		Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.START", null, getApplicationContext(), AudioService.class);
    		// Player type 2 is the value this screen also hands to the service in playFromMode and
    		// requires in STATE_CHANGED broadcasts.
    		intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
    		bindService(intent, audioConnection, BIND_AUTO_CREATE);
    	}
    	if (cacheBound == false && cacheBinding == false) {
            cacheBinding = true;
    		Intent intent = new Intent("com.mivorio.dev245803.app671607.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		bindService(intent, cacheConnection, BIND_AUTO_CREATE);
    	}
		// Listens for playback state, position, track and error broadcasts from the audio service;
		// NOW_PLAYING_TEXT_CHANGED is accepted but ignored.
		if (audioReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	        	registerReceiver(audioReceiver, intentFilter);
	        }
		}
		if (downloadReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app671607.FileDownloader.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloadReceiver = new FileDownloaderReceiver();
	        if (downloadReceiver != null) {
	        	registerReceiver(downloadReceiver, intentFilter);
	        }
		}
		if (cacheReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null) {
	        	registerReceiver(cacheReceiver, intentFilter);
	        }
		}
		// Until the audio service connects, this only looks up the seek bar; audioConnection calls
		// it again after connecting.
		updateProgress();
    };

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	};

	// toggles the current-time label on every tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// blinkVisible starts false, so the first tick hides the label and sets the flag. The next
		// tick shows it again, alternating for as long as the timer runs.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible == true) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * The label is made visible immediately so the blink starts from a shown state, whatever the
	 * last tick left.
	 */
	private void startBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * STOPPED and READY clear the status line; other states show their label from
	 * CacheState.getLabel.
	 */
	private void setStatus(final CacheState status) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Prefers the cache service's view of the URI and falls back to the given state when the
	 * service is unbound or reports NONE. Example: cache says STREAMING and the fallback is
	 * PLAYING, so STREAMING is shown. Cache says NONE, so PLAYING is shown.
	 */
	private CacheState resolveState(String uri, CacheState state) {
		CacheState testState = CacheState.NONE;
		if (audioCacheService != null) {
			testState = audioCacheService.getStatus(uri);
		}
		if (testState == CacheState.NONE) {
			testState = state;
		}
		return testState;
	}
	private AudioCacheService audioCacheService;
	/**
	 * cacheBound becomes true on connection; cacheBinding marks a bindService call made in
	 * onStart. onStop checks both to decide whether to unbind.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
    /**
     * On connection, asks the cache to load this screen's cache file, then refreshes the shown
     * episode's status and download menu items. Saved progress is restored only when the audio
     * service is not on this same track. When it is, updateProgress and the position broadcasts
     * supply the live position instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; if get() returns null,
			// audioCacheService stays null and nothing else runs.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
            if (audioCacheService != null) {
            	audioCacheService.requestFile("Podcast26248" + "_cache.dat");
		        if (playlist != null)
		        {
		        	AudioItem item = playlist.getItem(trackIndex);
		        	if (item != null) {
		        		updateStatus(item.uri);
		        		boolean sameFile = false;
	                	if (audioService != null) {
	                		sameFile = playlist.matches(audioService.getPlaylist());
	                		if (sameFile == true) {
		   	        			sameFile = (audioService.trackIndex == trackIndex);
	                		}
	                	}
	                	if (sameFile == false) {
	                		restoreProgress(item.uri);
	                	}
		        	}
		        	updateDownloadMenuItems();
        		}
            }
        }

        // Only the reference and bound flag are cleared; onStop still unbinds if cacheBinding is
        // set.
        @Override
        public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
        }
    };

	private void updateStatus(String uri) {
    	if (audioCacheService != null) {
			setStatus(audioCacheService.getStatus(uri));
    	}
    }

	/**
	 * The value stored under percent is the same seek bar position that getSeekPosition and the
	 * seek listener save, so it is applied unchanged and formatted as a time. A stored value of 0
	 * or less resets the bar and label.
	 */
	private void restoreProgress(String uri) {
    	if (audioCacheService != null) {
			int percent = audioCacheService.getPercent(uri);
			if (percent > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(percent);
					setCurrentTime(TimeFormatter.formatTime(percent));
				}
			} else {
				resetSeekBar();
			}
    	}
    }
    
	/**
	 * Returns the shown episode's URI, or an empty string when there is no playlist or trackIndex
	 * has no item.
	 */
	private String currentUri() {
	    if (playlist != null) {
	    	AudioItem item = playlist.getItem(trackIndex);
	    	if (item != null) {
	    		return item.uri;
	    	}
	    }
	    return "";
	}

	/**
	 * Shows goto-track when the service holds this playlist and its current index differs from the
	 * shown track. The menu is invalidated only when visibility actually changes, which avoids
	 * redundant rebuilds.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean match = false;

			if (audioService != null) {
				if (trackIndex != -1) {
					if (isPlayingThisPlaylist() == true) {
						if (playlist == null || playlist.getCurrentIndex() != trackIndex) {
							match = true;
						}
					}
				}
			}

			if (visible != match) {
				gotoTrackItem.setVisible(match);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Context-menu item ids added by addMenuItem and matched in onContextItemSelected; they must
	 * stay distinct from each other.
	 */
	private static final int ID_DOWNLOAD_AND_PLAY = 11;
	private static final int ID_DOWNLOAD = 12;
	private static final int ID_CANCEL_DOWNLOAD = 13;
	private static final int ID_STREAM = 14;
	private static final int ID_PLAY = 15;
	private static final int ID_PAUSE = 16;
	private static final int ID_STOP = 17;
	private static final int ID_REWIND = 18;
	private static final int ID_DELETE = 19;

	private AudioService audioService;
    /**
     * Same flag pairing as cacheBound and cacheBinding; startAudioService also sets audioBinding
     * when it binds.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * On connection, reconciles the screen's playlist with the service's. A matching service
     * playlist replaces ours so both share one instance. A service busy with another list
     * (preparing, playing or paused) is left alone. An idle or empty service is given our playlist
     * with player type 2. With no local playlist, the service's list is adopted only for player
     * type 2 and a class name that matches or contains the playlist's recorded class name or
     * fragment.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
            	audioBound = true;
            	updateProgress();

		        if (playlist != null) {
	        		Playlist servicePlaylist = audioService.getPlaylist();
	        		if (servicePlaylist != null && servicePlaylist.size() != 0) {
	        			if (playlist.matches(servicePlaylist)) {
	        				playlist = servicePlaylist;
	        			}
	        			else if (servicePlaylist.state == PlaybackState.Preparing
    		        		 || servicePlaylist.state == PlaybackState.Playing
    		        		 || servicePlaylist.state == PlaybackState.Paused) {
	        			}
    		        	else {
    		                audioService.setPlaylist(playlist);
    		                audioService.playerType = 2;
    		        	}
    		        }
    		        else {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 2;
    		        }
        	        // The goto-track and download items depend on the service, so the menu is
        	        // rebuilt now that it is bound.
        	        supportInvalidateOptionsMenu();
    	        	// When the service is paused on this exact item, blinking stops so the time
    	        	// label stays steady.
    	        	if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
	        			AudioItem item = playlist.getCurrentItem();
	        			if (item != null) {
	        				if (item.isSameAs(audioService.getCurrentItem()) == true) {
	            				stopBlink();
	        				}
	        			}
	        		}
		        }
	        	else {
	        		Playlist servicePlaylist = audioService.getPlaylist();
	        		if (servicePlaylist != null) {
	        			if (servicePlaylist.size() > 0) {
	        				int servicePlayerType = audioService.getPlayerType();
	        				if (servicePlayerType == 2) {
			        			String className2 = getClass().getName();
			        			if (className2.equals(servicePlaylist.className) == true || className2.contains(servicePlaylist.classNameFragment) == true) {
					        		playlist = servicePlaylist;
					                showTrack(playlist.getCurrentIndex());
			        			}
	        				}
	        			}
	        		}
	        	}
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	audioBound = false;
        	audioService = null;
        }
    };

    /**
     * True only for a non-empty name equal to the shown episode's URI.
     */
    private boolean isCurrentlyPlayingFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(currentUri());
    }
	/**
	 * True when the service holds this playlist and its track index equals the shown one; false
	 * while the service is unbound.
	 */
	private boolean isCurrentTrack() {
		if (audioService != null) {
			return playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
		}
		return false;
	}

	/**
	 * Shows exactly one of play and pause. The container's click listener is set to the opposite
	 * action, so a tap on the controls area pauses while playing and plays otherwise.
	 */
	private void updatePlayButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			View.OnClickListener listener = playing ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(listener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The cache is marked PAUSED before the PAUSE intent is sent, so the stored status is updated
	 * even before the service's state broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
    	    if (audioCacheService != null) {
    	    	audioCacheService.setStatus(currentUri(), CacheState.PAUSED);
    	    }
			Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		    startService(intent);
		}
	};

	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Keeps download, cancel and delete visibility in step with the cache, and invalidates the
	 * menu only if something changed. Cancel is shown only while the status is DOWNLOADING. With
	 * no cache service or playlist, all three items are hidden.
	 */
	private void updateDownloadMenuItems() {
		boolean modified = false;
		if (audioCacheService != null && playlist != null) {
			String uri = currentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.hasFile(uri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean match = downloadable && canDownload(uri) == true;
				if (visible != match) {
					downloadItem.setVisible(match);
					modified = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean match = downloadable && audioCacheService.getStatus(uri) == CacheState.DOWNLOADING;
				if (visible != match) {
					cancelDownloadItem.setVisible(match);
					modified = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean match = audioCacheService.hasFile(currentUri()) == true;
				if (visible != match) {
					deleteItem.setVisible(match);
					modified = true;
				}
			}
		}
		else {
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				if (visible == true) {
					downloadItem.setVisible(false);
					modified = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				if (visible == true) {
					cancelDownloadItem.setVisible(false);
					modified = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				if (visible == true) {
					deleteItem.setVisible(false);
					modified = true;
				}
			}
		}
		if (modified == true) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Checks only that the service's playlist matches this one, whatever its playback state or
	 * track.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Used for the cancel entries; both waiting and active downloads can be cancelled.
	 */
	private boolean isQueuedOrDownloading(final String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			final CacheState state = audioCacheService.getStatus(uri); 
			result = state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
		}
		return result;
	}

	/**
	 * The bar hides itself once progress reaches the maximum. Example: 50 of 100 is visible, while
	 * 100 of 100 is gone.
	 */
	private void showDownloadProgress(int progress, int maximum) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(maximum);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < maximum ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the shown episode and chooses a path from the item and the cache. Local or
	 * unavailable items play at the current seek position. For downloadable, non-streamable items,
	 * a cached file plays, STREAM mode streams, and otherwise a download with autoplay is started
	 * when canDownload allows it. Each play path stores the seek position in the cache and sets an
	 * initial status before the service reports back.
	 */
	private void playFromMode(PlayerMode mode) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
		    	// The playlist goes to the service first, so the TRACK_INDEX sent in the intent
		    	// refers to this playlist.
		    	if (audioService != null) {
	                audioService.setPlaylist(playlist);
	                audioService.playerType = 2;
		    		audioService.setAutoPlay(true);
		    	}
		    	AudioItem item = playlist.getItem(trackIndex);
		    	if (item != null) {
		    		if (item.isLocal() || item.isUnavailable()) {
	    				Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    				intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
	    				intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
	    				// SEEK_TO resumes from where the bar stands, and storing it in the cache
	    				// lets restoreProgress show the same spot later.
	    				int seekTo = getSeekPosition();
	    				intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", seekTo);
    	    		    if (audioCacheService != null) {
    	    		    	audioCacheService.setPercent(item.uri, seekTo);
    	    		    }
    	    			setStatus(CacheState.PLAYING);
	    				startAudioService(intent);
		    		}
		    		else if (!item.isStreamable()) {
		    			if (item.isDownloadable()) {
		    	    		if (audioCacheService != null) {
		    	    			boolean haveFile = audioCacheService.hasFile(item.uri);
		    	    			if (haveFile == true) {
		    	    				Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		    	    				intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
		    	    				intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
		    	    				int seekTo = getSeekPosition();
		    	    				intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", seekTo);
		    	    		    	audioCacheService.setPercent(item.uri, seekTo);
		    	    		    	if (audioService != null) {
		    	    		    		// When the service is already on this URI, the status
		    	    		    		// reflects whether it is streaming; otherwise PLAYING is
		    	    		    		// assumed for the cached file.
		    	    		    		if (isCurrentlyPlayingFile(audioService.getCurrentItem().uri) == true) {
				    	    		    	if (audioService.isStreaming()) {
				    	    		    		setStatus(CacheState.STREAMING);
				    	    		    	}
				    	    		    	else {
				    	    		    		setStatus(CacheState.PLAYING);
				    	    		    	}
		    	    		    		}
		    							else {
		    	    	    				setStatus(CacheState.PLAYING);
		    							}
	    	    		    		}
	    	    					else {
	    	    						setStatus(CacheState.PLAYING);
	    	    					}
		    	    				startAudioService(intent);
		    	    			}
		    	    			else if (mode == PlayerMode.STREAM) {
		    	    				Intent intent = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		    						intent.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
		    	    				intent.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
		    	    				int seekTo = getSeekPosition();
		    	    				intent.putExtra("com.mivorio.dev245803.app671607.extra.SEEK_TO", seekTo);
		    	    				audioCacheService.setPercent(item.uri, seekTo);
		    	    				if (audioService != null) {
		    	    		    		if (isCurrentlyPlayingFile(audioService.getCurrentItem().uri)) {
		    	    		    			if (audioService.isCached()) {
				    	    		    		setStatus(CacheState.PLAYING);
				    	    		    	}
				    	    		    	else {
				    	    		    		setStatus(CacheState.STREAMING);
				    	    		    	}
		    	    		    		}
		    	    		    		else {
		    	    	    				setStatus(CacheState.STREAMING);
		    	    		    		}
	    	    		    		}
	    	    					else {
	    	    						setStatus(CacheState.STREAMING);
	    	    					}
		    	    				startAudioService(intent);
		    	    			}
		    	    			else if (canDownload(item.uri)) {
			    	    			String uri = item.uri;
			    	    			if (uri != null && uri.length() > 0) {
			    	    				if (StorageUtils.isExternalAvailable()) {
			    	    			    	audioCacheService.setPercent(item.uri, getSeekPosition());
			    	    					if (audioCacheService.download(uri, false, true) == false) {
					    						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
			    	    					}
			    	    				}
			    	    				else {
				    						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			    	    				}
			    	    			}
		    	    			}
		    				}
		    				else {
		    					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		    				}
		    			}
		    		}
		    	}
			}
		}
	};

	/**
	 * Allows a new download unless the cache already has the URI queued, downloading, downloaded
	 * or playing. Example: NONE, PAUSED or CANCELLED returns true. The result is false whenever
	 * the cache service is unbound.
	 */
	private boolean canDownload(final String uri) {
		boolean result = false;
		if (audioCacheService != null)
		{
			CacheState state = audioCacheService.getStatus(uri); 
			result =	state != CacheState.QUEUED &&
						state != CacheState.DOWNLOADING &&
						state != CacheState.DOWNLOADED &&
						state != CacheState.PLAYING;
		}
		return result;
	}

	/**
	 * Draws the episode at index and makes it current. An index with no item returns early and
	 * leaves trackIndex and the views on the previous episode. After the text fields, it restores
	 * status and saved progress, then applies the service's live state if this is the playing
	 * track.
	 */
	private void showTrack(final int index) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		trackIndex = index;
    	String title = item.title;
    	String description = item.description;
    	String date = "";
    	// A parsable date becomes a relative string such as "2 days ago". An unparsable one is
    	// shown as the raw text.
    	if (item.date != null && item.date.length() > 0) {
    		date = item.date;
    		Date dObj = DateParser.parse(date); 
    		Date now = new Date();
    		if (dObj != null) {
    			date = DateUtils.getRelativeTimeSpanString(dObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    		}
    	}
	    TextView titleView = (TextView)findViewById(R.id.title_text);
	    if (titleView != null) {
	    	titleView.setText(title);
	    }
	    TextView trackView = (TextView)findViewById(R.id.track_text);
	    if (trackIndex != -1 && playlist != null) {
	    	// Display is one-based: index 0 in a 12-item playlist reads as 1 of 12.
	    	String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
	    	if (trackView != null) {
		    	trackView.setText(trackString);
		    	trackView.setVisibility(View.VISIBLE);
	    	}
	    }
	    else if (trackView != null) {
	    	trackView.setVisibility(View.GONE);
	    }
	    
	    TextView dateView = (TextView)findViewById(R.id.date_text);
	    if (date != null && date.length() > 0) {
	    	if (dateView != null) {
	    		dateView.setText(date);
	    		dateView.setVisibility(View.VISIBLE);
	    	}
	    }
	    else if (dateView != null) {
    		dateView.setVisibility(View.GONE);
	    }
	    
	    TextView descriptionView = (TextView)findViewById(R.id.description_text);
	    if (descriptionView != null) {
	    	if (description != null) {
	    		descriptionView.setText(description);
	    	}
	    	else {
	    		descriptionView.setText(getString(R.string.no_description));
	    	}
	    }

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);

		String artist = item.artist;
		boolean hasArtist = artist != null && artist.length() > 0;
	    if (hasArtist) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}

			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
	    }
	    else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		String uri = item.uri;
		// Status and saved progress are applied first; the playback-state branch below may
		// overwrite both for the playing track.
		updateStatus(uri);
    	restoreProgress(uri);

		// The seek bar maximum is duration times 1000, so a duration of 90 gives 90000. A duration
		// of 0 or less leaves the previous total and maximum in place.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if (getSeekBar() != null) {
		    	seekBar.setMax(item.duration * 1000);
			}
		}
		updateGotoTrackItem();
    	updateDownloadMenuItems();

		// Any track other than the playing one shows the play button.
		if (audioService != null && !isCurrentTrack()) {
			updatePlayButtons(false);
		} else if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
			PlaybackState serviceState = audioService.getState();
			if (serviceState == PlaybackState.Playing) {
				updateProgress();
				startBlink();
				uri = currentUri();
				CacheState state = resolveState(uri, CacheState.PLAYING);
				setStatus(state);
			}
			else if (serviceState == PlaybackState.Paused) {
				stopBlink();
				setStatus(CacheState.PAUSED);
			}
			else if (serviceState == PlaybackState.Stopped) {
				resetSeekBar();
				startBlink();
				uri = currentUri();
				CacheState state = resolveState(uri, CacheState.STOPPED);
				setStatus(state);
			}
			else if (serviceState == PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						if (item2.isDownloadable() == true && (audioCacheService == null || audioCacheService.hasFile(item2.uri) == false)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
		String debugTitle = "Podcast";

		debugTitle += " (";
		debugTitle += ActivityIdLookup.getName(this, activityId);
		debugTitle += ")";
	}

	// updates buttons, blinking and status text for a state broadcast by the audio service
	private void applyPlaybackState(PlaybackState state) {
		// Mirrors the state handling at the end of showTrack, but without the isCurrentTrack
		// check, because the caller has already matched the broadcast item to the shown track.
		updatePlayButtons(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing) {
			updateProgress();
			startBlink();
			setStatus(resolveState(currentUri(), CacheState.PLAYING));
		}
		else if (state == PlaybackState.Paused) {
			stopBlink();
			setStatus(CacheState.PAUSED);
		}
		else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			setStatus(resolveState(currentUri(), CacheState.STOPPED));
		}
		else if (state == PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null && item2.isDownloadable() == true && (audioCacheService == null || audioCacheService.hasFile(item2.uri) == false)) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

/**
 * Writes raw text, bypassing setStatus's label mapping and its blank-for-STOPPED rule.
 */
private void setStatusText(String string) {
	if (statusView == null) {
		statusView = (TextView)findViewById(R.id.status_text);
	}
	if (statusView != null) {
		statusView.setText(string);
	}
}

/**
 * Starts the service with the intent, then binds with the same intent if not bound, so later calls
 * can use the binder directly. When already bound, it only refreshes progress.
 */
private void startAudioService(Intent intent) {
	startService(intent);
	if (audioBound == false) {
		audioBinding = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
	}
	else {
		updateProgress();
	}
}

/**
 * Registered in onStart and unregistered and nulled in onStop.
 */
private AudioServiceReceiver audioReceiver;
private FileDownloaderReceiver downloadReceiver;
private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Copies the service position into the seek bar while the service is playing or paused, but
	 * only for the shown track. It reschedules itself one second later only while playing, so
	 * pausing, or onStop clearing seekBar, ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean sameFile = false;
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						sameFile = playlist.matches(servicePlaylist);
						if (sameFile == true) {
							sameFile = (audioService.trackIndex == trackIndex);
						}
					}
					if (sameFile == true) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Looks up the seek bar anew on each call. When the service has loaded the shown track, the
     * bar's range, position and total time come from the service, and a one-second update loop
     * starts while playing. Otherwise the bar shows the position saved in the cache. The seek
     * listener and play buttons are then set again.
     */
    private void updateProgress() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean sameFile = false;
	    	if (playlist != null) {
	    		Playlist servicePlaylist = audioService.getPlaylist();
	    		sameFile = playlist.matches(servicePlaylist);
	    		if (sameFile == true) {
	    			sameFile = audioService.trackIndex == trackIndex;
	    		}
	    	}
	    	if (audioService.isLoaded() && sameFile) {
	    		// Here the maximum comes from the service duration, replacing the one showTrack
	    		// derived from the item.
	    		seekBar.setMax(audioService.getDuration());
	        	int position = audioService.getPosition();
	        	if (position > 0) {
	        		seekBar.setProgress(position);
		        	setCurrentTime(TimeFormatter.formatTime(position));
	        	}
	        	else {
	        		seekBar.setProgress(0);
		        	setCurrentTime("0:00");
	        	}
	        	int duration = audioService.getDuration();
	        	if (duration > 0) {
	        		setTotalTime(TimeFormatter.formatTime(duration));
	        	}
	        	else {
		        	setTotalTime("0:00");
	        	}
	        	if (audioService.isPlaying()) {
	        		seekBar.postDelayed(progressUpdater, 1000);
	        	}
	    	}
	    	else {
	    		AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
	    		if (audioCacheService != null && currentItem != null) {
	    			int percent = audioCacheService.getPercent(currentItem.uri);
	    			if (percent > 0) {
	    				seekBar.setProgress(percent);
	    				setCurrentTime(TimeFormatter.formatTime(percent));
	    			}
	    			else {
	    				seekBar.setProgress(0);
	    				setCurrentTime("0:00");
	    			}
	    		}
	    		else {
	    			seekBar.setProgress(0);
	    		}
	    	}
	    	
	    	// Only user drags act. The service seeks only when it is on the shown track, but the
	    	// position is always saved to the cache, so dragging a non-playing episode sets where
	    	// it will resume.
	    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {	    		
	    		@Override
	    		public final void onStartTrackingTouch(SeekBar seekBar) {
	    		}

	    		@Override
	    		public final void onStopTrackingTouch(SeekBar seekBar) {
	    		}

				@Override
				public void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
					if (fromUser == true && audioService != null) {
						boolean sameFile2 = false;
						if (playlist != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							sameFile2 = playlist.matches(servicePlaylist);
							if (sameFile2 == true) {
				        		sameFile2 = audioService.trackIndex == trackIndex;
							}
						}
			    		if (sameFile2) {
			    			audioService.seekTo(progress);
			    		}
	    		    	setCurrentTime(TimeFormatter.formatTime(progress));
	    	    	    if (audioCacheService != null) {
	    	    	    	audioCacheService.setPercent(currentUri(), progress);
	    	    	    }
	    			}
				}
	    	});
	    	
	    	// Pause shows only when the service is playing the shown track.
	    	updatePlayButtons((audioService.isPlaying() == true  && sameFile == true));
	    }
    }
    
    /**
     * Receives broadcasts from the audio service. STATE_CHANGED is applied only for player type 2
     * when the shown track is the playlist's current one and matches the broadcast item; otherwise
     * the screen is reset to a not-playing look. The STATE extra must name a PlaybackState
     * constant, since valueOf throws on anything else.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			if ("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(action)) {
	 			String state = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
	 			int playerType = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 0);
	 			AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app671607.extra.CURRENT_ITEM");
	 			if (playerType == 2 && playlist != null && item != null
	 					&& playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
	 				applyPlaybackState(PlaybackState.valueOf(state));
					// The goto-track item is rechecked when playback starts, because the current
					// index may have moved.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
	 		    }
	 		    else {
	    			resetSeekBar();
	    			updatePlayButtons(false);
	    			startBlink();
	 		    }
        	}
        	else if ("com.mivorio.dev245803.app671607.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
				// Position updates for other files are ignored; matching ones move the bar and are
				// saved to the cache as the resume point.
				if (isCurrentlyPlayingFile(fileName) == true) {
			 		int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
				    	seekBar.setProgress(seekPosition);
				    	setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
	    	    	if (audioCacheService != null) {
	    	    		audioCacheService.setPercent(fileName, seekPosition);
	    	    	}
				}
        	}
        	else if ("com.mivorio.dev245803.app671607.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update on this screen
			}
        	else if ("com.mivorio.dev245803.app671607.broadcast.TRACK_CHANGED".equals(action)) {
        		// Follows the service to its new track only when it holds this playlist and the
        		// index differs from the shown one.
        		int index = intent.getIntExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", -1);
        		if (index != trackIndex && isPlayingThisPlaylist()) {
        			showTrack(index);
        		}
			}
        	else if ("com.mivorio.dev245803.app671607.broadcast.ERROR".equals(action)) {
        		if (audioService != null) {
        			setStatus(CacheState.ERROR);
        		}
			}
		}
    };
    
    /**
     * Receives cache-service broadcasts and reacts only to those about this screen's cache file or
     * the shown episode's URI, matched against currentUri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.LOADED".equals(action)) {
        		String file = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
        		if (file != null) {
        			// Only the load of this screen's own cache file changes menu state; loads of
        			// other files are ignored.
        			if (file.equals("Podcast26248" + "_cache.dat")) {
        				updateDownloadMenuItems();
        			}
        		}
        	}
        	else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	    			String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
	    			if (uri != null && uri.length() > 0) {
	    				if (uri.equals(currentUri())) {
	    					updateDownloadMenuItems();
	    				}
	    			}
        	}
        	else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DOWNLOADED".equals(action)
        			|| "com.mivorio.dev245803.app671607.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
    			if (uri != null && uri.length() > 0) {
    				if (uri.equals(currentUri())) {
    					hideDownloadProgress();
    					updateDownloadMenuItems();
    					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app671607.extra.AUTOPLAY", false);
    	    			if (autoPlay) {
    						Intent intent2 = new Intent("com.mivorio.dev245803.app671607.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    						setStatus(CacheState.PLAYING);
    						if (uri != null && audioCacheService != null && playlist != null) {
    	    		    		int currentPosition = -1;
    	    		    		if (isCurrentTrack()) {
    	    		    			currentPosition = audioService.getPosition();
    	    		    		}
    			    		    if (currentPosition != -1) {
    			    		    	audioCacheService.setPercentAndStatus(uri, currentPosition, CacheState.PLAYING);
    			    		    }
    			    		    else {
    			    		    	audioCacheService.setStatus(uri, CacheState.PLAYING);
    			    		    }
    						}
    						intent2.putExtra("com.mivorio.dev245803.app671607.extra.TRACK_INDEX", trackIndex);
    			    		intent2.putExtra("com.mivorio.dev245803.app671607.extra.PLAYER_TYPE", 2);
    	    				startAudioService(intent2);
    	    			}
    	        		else {
    	    				setStatus(CacheState.DOWNLOADED);
    						if (uri != null && audioCacheService != null && playlist != null) {
	    	    		    	int currentPosition = -1;
	    	    		    	if (isCurrentTrack()) {
	    	    		    		currentPosition = audioService.getPosition();
	    	    		    	}
	    		    		    if (currentPosition != -1) {
	    		    		    	audioCacheService.setPercentAndStatus(uri, currentPosition, CacheState.DOWNLOADED);
	    		    		    }
	    		    		    else {
	    		    		    	audioCacheService.setStatus(uri, CacheState.DOWNLOADED);
	    		    		    }
    						}
    	    			}
    				}
    	    	}
        	}
        	else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.CANCELLED".equals(action)) {
    			String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
    			if (uri != null && uri.length() > 0) {
    				if (uri.equals(currentUri())) {
	    				setStatus(CacheState.CANCELLED);
	        			updateDownloadMenuItems();
    				}
    	    	}
        	}
        	else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.DELETED".equals(action)) {
    			String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
    			if (uri != null && uri.length() > 0) {
    				if (uri.equals(currentUri())) {
    					// Shows a deleted notice for 4.5 seconds, then replaces it with the status
    					// derived from the audio service's state or the cache, and refreshes the
    					// menu.
    					setStatusText(context.getString(R.string.status_deleted));
	    		    	if (handler != null) {
	    	    			handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatus(CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatus(CacheState.PAUSED);
									}
									else if (audioCacheService != null) {
				        				setStatus(audioCacheService.getStatus(currentUri()));
	    					        }
								}
								else if (audioCacheService != null) {
		        					setStatus(audioCacheService.getStatus(currentUri()));
								}
								updateDownloadMenuItems();
							}
	    	    			}, 4500);
	    				}
	        			Toast.makeText(Podcast26248_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    				}
    	    	}
        	}
        	else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.ERROR".equals(action)) {
    			String uri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
    			if (uri != null && uri.length() > 0) {
    				if (uri.equals(currentUri())) {
    					// A non-empty error message is shown through R.string.error_message;
    					// otherwise the generic ERROR label is used.
    					String message = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
    					if (message != null && message.length() > 0) {
    		        		setStatusText(context.getString(R.string.error_message, message));
    		        	}
    		            else {
    		                setStatus(CacheState.ERROR);
    		        	}
        				updateDownloadMenuItems();
    				}
    	    	}
        	}
        	else if ("com.mivorio.dev245803.app671607.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		String fileName = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILE");
        		if (fileName != null && fileName.length() > 0) {
        			if (fileName.equals(currentUri())) {
        				String state = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATUS");
        				if (state != null) {
        					// STATUS must name a CacheState constant; valueOf throws on anything
        					// else.
        					CacheState status = CacheState.valueOf(state);
        					setStatus(status);
        					updateDownloadMenuItems();
        				}
        			}
        		}
        	}
		}
    }

    /**
     * Receives file-downloader broadcasts for the shown episode only. PROGRESS updates the status
     * text and, when the total size is known, the progress bar. CANCELLED and ERROR hide the bar,
     * and every handled action refreshes the download menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0) {
		    		if (fromUri.equals(currentUri())) {
			    		long progress = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.PROGRESS_BYTES", 0);
			    		long maximum = intent.getLongExtra("com.mivorio.dev245803.app671607.extra.TOTAL_BYTES", 0);
			    		// A total of 0 means the size is unknown, so only the downloaded amount is
			    		// shown and the bar is left as is. Otherwise both byte counts go through
			    		// TimeFormatter.formatBytes into the ints the bar accepts.
			    		if (maximum > 0) {
			    			setStatusText(TimeFormatter.formatProgress(context, progress, maximum, context.getString(R.string.downloading_x_of_y_bytesize)));
			    			showDownloadProgress(TimeFormatter.formatBytes(progress), TimeFormatter.formatBytes(maximum));
			    		}
			    		else {
			    			setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
			    		}
	    		    	updateDownloadMenuItems();
		    		}
    	    	}
        	}
        	else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.CANCELLED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0) {
    				if (fromUri.equals(currentUri())) {
						setStatus(CacheState.CANCELLED);
						if (downloadProgress == null) {
		    				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		    			}
						if (downloadProgress != null) {
		    				downloadProgress.setVisibility(View.GONE);
		    			}
    					updateDownloadMenuItems();
    				}
    	    	}
        	}
        	else if ("com.mivorio.dev245803.app671607.FileDownloader.broadcast.ERROR".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0) {
    				if (fromUri.equals(currentUri())) {
        				String error = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.ERROR_MESSAGE");
        			    if (error != null && error.length() > 0) {
        			    	setStatusText(context.getString(R.string.error_message, error));
        			    }
        			    else {
            		    	setStatus(CacheState.ERROR);
        			    }
        			    if (downloadProgress == null) {
		    				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		    			}
						if (downloadProgress != null) {
		    				downloadProgress.setVisibility(View.GONE);
		    			}
    			    	updateDownloadMenuItems();
    				}
    	    	}
        	}
		}
    };

	/**
	 * Lazily finds the seek bar, since onStop clears the field.
	 */
	private android.widget.SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The time label is reset even when no seek bar view exists.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

    /**
     * A defaultColor of -1 leaves the control backgrounds unchanged. textColor is passed on, and
     * -1 there means the theme tint is used.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int textColor) {
    	if (defaultColor != -1) {
    		toolbarColor = defaultColor;
    		LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
    		if (musicControls != null) {
    			musicControls.setBackgroundColor(toolbarColor);
    		}
    		LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
    		if (episodeHeader != null) {
    			episodeHeader.setBackgroundColor(toolbarColor);
    		}
    	}
    	applyToolbarColor(textColor);
    }

	/**
	 * With -1 the tint comes from the theme's toolbar_theme attribute. If that attribute does not
	 * resolve (0), the previous tintColor is kept. The tint is applied as an SRC_IN filter on the
	 * play and pause icons and as the text color of the time, status, track and date labels.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int resId = ThemeUtils.resolveThemeInt(this, R.attr.toolbar_theme);
			if (resId != 0) {
				tintColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, resId));
			}
		}
		else {
		    tintColor = textColor;
		}
	    ImageView playView = (ImageView) findViewById(R.id.play);
	    if (playView != null) {
	        playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView pauseView = (ImageView) findViewById(R.id.pause);
	    if (pauseView != null) {
	        pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    }
	    TextView currentView = (TextView) findViewById(R.id.time_current);
	    if (currentView != null) {
	        currentView.setTextColor(tintColor);
	    }
	    TextView statusView = (TextView) findViewById(R.id.status_text);
	    if (statusView != null) {
	        statusView.setTextColor(tintColor);
	    }
	    TextView totalView = (TextView) findViewById(R.id.time_total);
	    if (totalView != null) {
	        totalView.setTextColor(tintColor);
	    }
	    TextView trackView = (TextView) findViewById(R.id.track_text);
	    if (trackView != null) {
	        trackView.setTextColor(tintColor);
	    }
	    TextView dateView = (TextView) findViewById(R.id.date_text);
	    if (dateView != null) {
	        dateView.setTextColor(tintColor);
	    }
		
	}

	/**
	 * Starts false; the blink timer's task flips it on each tick.
	 */
	private boolean blinkVisible;
	/**
	 * Supplies the screen layout for the base class to set.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
