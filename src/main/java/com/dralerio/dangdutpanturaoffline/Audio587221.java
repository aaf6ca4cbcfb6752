package com.dralerio.dangdutpanturaoffline;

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
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own listener for playlist row clicks and row
 * context menus. That way the buttons, adapter rows and context menu all land in onClick,
 * onItemClick and onCreateContextMenu here. Menu selections then arrive in onContextItemSelected
 * with the row position carried as the item id.
 */
@SuppressWarnings("all")
public class Audio587221 
  extends AndromoActivity
  implements View.OnClickListener
           , PlaylistAdapter.ItemClickListener
           , PlaylistAdapter.ContextMenuListener

{

  //---------------------------------------------------------------------------
  
  private static boolean defaultEnabled = true;

  //---------------------------------------------------------------------------
  // Themes
  
  private static AndromoActivity.ThemeChecker
    themeChecker = new AndromoActivity.ThemeChecker();
 
  /**
   * The value -1 means no colour has been chosen yet; onCreate replaces it with
   * AppInfo.defaultColor. It is passed to AppInfo.getAppTitle when share text falls back to the
   * app title.
   */
  int
    themeColor = -1;

  //---------------------------------------------------------------------------
  // Members
  
   
  private PlayerType
    playerType = PlayerType.STREAM;
  
  /**
   * These fields hold a sound-setting request while a permission dialog, rationale dialog or
   * system settings screen is open. The type is one of the ID_SET_* group ids, and -1 in either
   * field means nothing is pending. Every outcome path (granted, denied, cancelled, finished)
   * resets both fields to -1.
   */
  private int
    pendingRingtoneType = -1,
    pendingItemIndex = -1;

  /**
   * pendingPlayFirst asks for track 0 to be played once both the list and the service are ready.
   * playlistExpandable is true when the bundled resources contain tracks, so the playlist manager
   * owns the list. startProgressWhenReady remembers a refresh-spinner request that came before the
   * menu existed. needRefresh keeps the refresh menu item. All except retaining are saved across
   * recreation.
   */
  private boolean
    pendingPlayFirst,
    playlistExpandable,
    retaining,
    startProgressWhenReady,
    needRefresh;

  /**
   * True while the track-info dialog is up; it is cleared by the dialog's OK and cancel handlers.
   * onPrepareDialog fills the dialog only when this is true, and the flag is saved and restored
   * across recreation.
   */
  boolean
    showingTrackInfo;

  /**
   * Holds the last text given to setTrackTitle, even when no title view exists. Several paths
   * compare it with the no_track string to decide whether a title may be overwritten or cleared.
   */
  String
    statusText;

  /**
   * The vertical scroll offset of the track-info scroll view. onSaveInstanceState captures it from
   * the live view, onPrepareDialog restores it, and showTrackInfo and prepareTrackInfoDialog reset
   * it to 0.
   */
  int
    trackInfoScrollY;
  
  /**
   * The texts behind the track-info dialog, saved and restored as a set. showTrackInfo fills
   * title, the stream statistics (trackInfoShoutcast) and description, and sets artist, album and
   * year to empty strings. As a result those three sections stay hidden for a freshly fetched
   * track.
   */
  String
    trackInfoTitle,
    trackInfoAlbum,
    trackInfoArtist,
    trackInfoYear,
    trackInfoShoutcast,
    trackInfoDescription;
  
  /**
   * The track whose details are being fetched. It is saved as a Parcelable, so after recreation
   * the progress dialog's onPrepareDialog can start the fetch again. showTrackInfo and the cancel
   * paths clear it.
   */
  AudioItem
    pendingTrackItem;
  
  /**
   * The background info task currently running, if any. It is cancelled when the progress dialog
   * is cancelled and in onDestroy, and set to null once a result or a cancellation is handled.
   */
  TrackInfoTask
    trackInfoTask;
  
  /**
   * The URI of the last live stream for which no info could be read; differsFromLastBadHtml
   * compares against it. It is volatile because the listeners that lead to writes may run off the
   * main thread, and the value is kept in the saved instance state.
   */
  volatile String
    lastBadHtml;
  
  /**
   * Inflated once in onCreateDialog. It is then reused by onPrepareDialog, refreshTrackInfoViews
   * and onSaveInstanceState, and stays null until the track-info dialog is first created.
   */
  private View
    trackInfoView;

  /**
   * Local broadcasts reach only receivers registered in this process. All three receivers below
   * are registered here in onStart.
   */
  private LocalBroadcastManager
    broadcastManager;

  /**
   * The playlist rows. onCreate must set this before anything calls getAdapter on it, because
   * playTrack and the receivers use it without a null check.
   */
  protected RecyclerView
    recyclerView;
  
  /**
   * Used to scroll to a saved position or to the current track, and to read the first fully
   * visible row when the position is saved.
   */
  protected LinearLayoutManager
    layoutManager;  
  
  /**
   * The list this screen shows and edits. It is replaced whenever the manager reports a loaded or
   * expanded list. onServiceConnected may also swap it for the service's own instance when both
   * describe the same playlist, so that later changes affect one shared object.
   */
  private Playlist
    playlist;
  
  private CacheHandle
    cacheHandle;
    
  //---------------------------------------------------------------------------
  // Local widgets
    
  private Toast
    toast  = null;
  
  /**
   * Points at the refresh action only while needRefresh keeps that item in the menu, and it is
   * null before onCreateOptionsMenu runs. The spinner helpers check it and otherwise defer through
   * startProgressWhenReady.
   */
  private MenuItem
    refreshItem;
  
  /**
   * Looked up lazily on first use. updatePlayPauseButtons makes exactly one of the two visible at
   * a time.
   */
  private ImageButton
    playButton,
    pauseButton;
  
  /**
   * Looked up again on every updateNowPlayingUi call and set to null in onStop, so code outside
   * those paths must tolerate null.
   */
  private SeekBar
    seekBar;
  
  /**
   * Cached views for the panel. setCurrentTime, setTotalTime and setTrackTitle look each one up
   * lazily. playTrack and onStop clear titleView to force a fresh lookup.
   */
  private TextView
    currentTimeView,
    totalTimeView,
    titleView;
  
  //---------------------------------------------------------------------------
  // Styles. Set in applyToolbarColors().
  
  private int
    activeColor   = -1 & 0xdfffffff,
    inactiveColor = -1 & 0xdfffffff;

  /**
   * Switches for the context menu entries; the handlers in onContextItemSelected check them again
   * before acting.
   */
  private boolean
    ringtoneEnabled = true,
    notificationEnabled = true,
    alarmEnabled = true,
    shareEnabled    = true;

  /**
   * shareMenuVisible decides whether the share action stays in the options menu. blinkVisible is
   * the next visibility the blinker applies to the current-time view, and it is flipped on every
   * tick.
   */
  private boolean
    shareMenuVisible = true,
    blinkVisible = false;

  //---------------------------------------------------------------------------
  // AudioService
  
  private boolean
    serviceBound;
  
  /**
   * Filled from the local binder in onServiceConnected and left null until then; onDestroy clears
   * it. Most callers test it for null before use, because binding is asynchronous.
   */
  private AudioService
    audioService;

  /**
   * Filled when the cache service connects. While it is null, cachedFileExists returns false and
   * download actions fall back to starting AudioCacheService with an intent.
   */
  private AudioCacheService
    cacheService;
  
  /**
   * The background colour of the control panel, taken from the toolbar swatch when one is
   * reported.
   */
  private int
    swatchColor;
  
  /**
   * A non-null value means the receiver is registered: onStart creates and registers it, and
   * onStop unregisters it and sets the field back to null. The two fields below follow the same
   * rule.
   */
  private AudioServiceReceiver
    audioServiceReceiver;
  
  private SetRingtoneReceiver
    ringtoneReceiver;
  
  private PlaylistManagerReceiver
    playlistReceiver;

  /**
   * The cache reconciliation task started on each cache-service connection. onStop cancels it so
   * that it does not report into a stopped activity.
   */
  private CacheSyncTask
    cacheTask;
  
  /**
   * Created while the activity is constructed, so posted runnables run on that thread. Background
   * info listeners use it to reach dialog and field updates.
   */
  private final Handler
    handler = new Handler();
  
  /**
   * The track index asked for by the launching intent, or -1 for none. Whichever of refreshList
   * and onServiceConnected runs with both list and service ready consumes it once and resets it to
   * -1.
   */
  private int
    autoPlayIndex = -1;
  
  //---------------------------------------------------------------------------
  // Screen rotation handling
  
  private int
    displayRotation = -1;
  
  //---------------------------------------------------------------------------
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Saved state is read back in onCreate instead, so nothing more happens here.
    super.onRestoreInstanceState(savedInstanceState);
  }


  /**
   * The menu is prepared each time it opens, so the radio entries of the shuffle and repeat
   * submenus are checked from the current modes. Those modes come first from preferences, through
   * getShuffleMode and getRepeatMode.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    
    MenuItem
      item;
    
    SubMenu
      subMenu;
    
    int
      id;
    
   // Update checked item.
    
    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        // SEQUENTIAL checks the "off" entry; any other mode, such as SHUFFLE, checks the "on"
        // entry.
        id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off 
                                                                 : R.id.shuffle_mode_on;
        item = subMenu.findItem(id);
        if (item != null) item.setChecked(true);
      }
    }
    
    // Update checked item.
    
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {       
        // OFF and any unlisted mode fall through to the "off" entry; ONE_TRACK and ALL_TRACKS pick
        // their own entries.
        id = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:  id = R.id.repeat_mode_single; break;          
          case ALL_TRACKS: id = R.id.repeat_mode_all;  break;          
          default:         break;
        }
        item = subMenu.findItem(id);
        if (item != null) item.setChecked(true);        
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
    
  }

  
  /**
   * Builds share text for one item and wraps it in the listening_to string. With a title the
   * result is "title (artist, album, year)", including only the non-empty parts. The URI is
   * appended after a space when the item is shareable. Without a title, only the URI is used, and
   * shareability is not checked. A null item gives listening_to with an empty argument.
   */
  private String describeTrack(AudioItem item) {
    
    String
      result;
    
    result = "";
    
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        result = title;
        String artist = item.artist;
        String album  = item.album;
        String year   = item.year;
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasAlbum  = ((album != null) && (album.length() > 0));
        boolean hasYear   = ((year != null) && (year.length() > 0));
        // Example: title "Song", artist empty, album "Best", year "1999" gives "Song (Best,
        // 1999)". With nothing but the title, no parentheses are added.
        if (hasArtist || hasAlbum || hasYear) {
          result += " (";
          if (hasArtist) {
            result += artist;
            if (hasAlbum) {
              result += ", " + album;
            }
            if (hasYear) {
              result += ((", ") + year);
            }
          }
          else if (hasAlbum) {
            result += album;
            if (hasYear) {
              result += ((", ") + year);
            }
          }
          else if (hasYear) {
            result += year;
          }
          result += ")";
        }
        // Example: with "Song (A)" and a shareable item, the result becomes "Song (A) " followed
        // by item.uri.
        if (item.isShareable()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += item.uri;
        }
      }
      else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          result = uri;
        }
      }
    }

    return getString(R.string.listening_to, result);
    
  }
  
  
  /**
   * Second step of setting a sound; it runs after write-settings access is known to be there. The
   * request is recorded first, because both dialogs and the permission result read it back later.
   * When storage write permission is already granted, the sound is set at once and the pending
   * fields are cleared.
   */
  private void setSoundWithPermission(int requestType, int index) {
    
    pendingRingtoneType = requestType;
    pendingItemIndex = index;
    
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // The system asks for an explanation here because the user declined before. OK then requests
      // the permission, and Cancel, or dismissing the dialog, drops the request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        DialogInterface.OnClickListener listener = 

          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int button) {

              switch (button) {
                
                case DialogInterface.BUTTON_POSITIVE:
                  // The permission request code is the pending group id, read when the button is
                  // pressed. onRequestPermissionsResult switches on that code to pick the sound
                  // type.
                  ActivityCompat.requestPermissions(
                    Audio587221.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                    pendingRingtoneType);
                  break;
                  
                // Also reached for the neutral button, which showConfirmDialog does not add.
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRingtoneType = -1;
                  pendingItemIndex = -1;
                  break;
                  
              }
              
            }
            
          };

        DialogInterface.OnCancelListener cancelListener = 

          new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

              pendingRingtoneType = -1;
              pendingItemIndex = -1;

            }

          };

        // The rest happens in the dialog listeners, so nothing below runs now.
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
        return;
        
      }

      // The answer arrives in onRequestPermissionsResult, keyed by requestType, which is 1, 2 or
      // 3.
      ActivityCompat.requestPermissions(this, 
        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
        requestType);
      
      // Wait for response via onRequestPermissionsResult
      return;
      
    }

    // A request type other than the three sound groups does nothing here but still clears the
    // pending fields.
    switch (requestType) {
      case ID_SET_RINGTONE:
        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        break;        
      case ID_SET_NOTIFICATION:
        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;        
      case ID_SET_ALARM:
        setAsSound(index, RingtoneManager.TYPE_ALARM);
        break;        
    }
    pendingRingtoneType = -1;
    pendingItemIndex = -1;
    
  }


  /**
   * First step when Settings.System.canWrite is false. The user must grant write-settings access
   * on the system screen for this package. The pending request is recorded so onActivityResult can
   * continue with setSoundWithPermission when the user comes back.
   */
  private void setSoundWithWriteSettings(int requestType, int index) {

    pendingRingtoneType = requestType;
    pendingItemIndex = index;

    DialogInterface.OnClickListener listener = 

      new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int button) {

          switch (button) {
            
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // A package: URI opens the settings page of this one app instead of the list of all
              // apps.
              intent.setData(Uri.parse("package:com.dralerio.dangdutpanturaoffline"));
              // REQUEST_WRITE_SETTINGS lets onActivityResult recognise the return from this
              // screen; the screen's result code is not used, only canWriteSettings.
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;
              
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRingtoneType = -1;
              pendingItemIndex = -1;
              break;
              
          }
          
        }
        
      };

    DialogInterface.OnCancelListener cancelListener = 

      new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {

          pendingRingtoneType = -1;
          pendingItemIndex = -1;

        }

      };

    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);

  }


  /**
   * On return from the write-settings screen, access is checked again. If access was granted and a
   * request is still pending, the storage-permission step runs with the saved type and index;
   * otherwise the request is dropped. Every result is also passed to the base class.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
          setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
        }
      }
      else {
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);

  }


  /**
   * Request codes 1 to 3 are the ID_SET_* groups that setSoundWithPermission used. An empty
   * grantResults array, which happens when the request is interrupted, counts as denied. Other
   * codes go to the base class, and in all cases the pending fields are cleared afterwards.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    switch (requestCode) {

      case ID_SET_RINGTONE:

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);       
        }
        break;

      case ID_SET_NOTIFICATION:

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case ID_SET_ALARM:

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRingtoneType = -1;
    pendingItemIndex = -1;
  }

  /**
   * Both buttons share one click listener, which switches on the button that was pressed. Back or
   * a tap outside goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog confirm =

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

    confirm.show();
  }
    
    
    
  /**
   * Asks the playlist manager service to read the saved playlist file. maxAge is in milliseconds;
   * onCreate passes 86,400,000 (24 × 60 × 60 × 1000), and onRestart passes the same value. The
   * answer comes back as AUDIO_PLAYLIST_LOADED or AUDIO_PLAYLIST_NOT_LOADED to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge) {
    
    Intent
      intent;

    intent = new Intent(PM_ACTION_LOAD, null, this, Audio587221_PlaylistManager.class);
    intent.putExtra(PM_EXTRA_FILENAME, FILENAME);
    intent.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, maxAge);

    startService(intent);
    
  }


  /**
   * Called by the info listeners and failure runnables when a fetch ends. The task and pending
   * item are cleared at once, so a later cancel of the progress dialog does nothing and
   * onSaveInstanceState no longer saves the item. The dialog work itself is posted to the handler.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result) {

    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {

          String
            shoutcast;

          Audio587221.this.removeDialog(DIALOG_GETTING_RESULT);           

          // No result, or the shared empty result (compared by identity), shows only the title
          // with no stream statistics.
          if ((result == null) || (result == DownloadResult.empty())) {             

            trackInfoTitle = item.title;
            shoutcast = "";
          }
          else {

            // The platform line separator builds the multi-line statistics text.
            String lineSep = System.getProperty("line.separator");

            trackInfoTitle = item.title;                

            // A non-empty message from the result is placed under the title after one blank line.
            if ((result.getMessage().length() > 0)) {
              trackInfoTitle += lineSep + lineSep + result.getMessage();
            }

            // A non-zero online value picks the "online" label. Each following line formats one
            // statistic into its localized string.
            shoutcast = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;                

            shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep;

            shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;

            shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;

            shoutcast += getString(R.string.metadata_bitrate, result.bitrate); 
          }

          trackInfoShoutcast = shoutcast;

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // The scroll offset is reset and showingTrackInfo is set before showDialog, because
          // onPrepareDialog fills the views only while that flag is true.
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          // A live stream whose info could not be read is not asked again.
          if (item.source.isLive() && ((result == null) || (result == DownloadResult.empty())) && differsFromLastBadHtml(item.uri)) {
            // Once recorded, differsFromLastBadHtml returns false for this URI. onPrepareDialog
            // then skips the network task and shows the empty result directly.
            lastBadHtml = item.uri;
          }
        }
      });
    }

  }


  /**
   * Empties the track-info fields before the next track's info is filled in.
   */
  void clearTrackInfo() {
    trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
  }


  /**
   * The next track-info dialog opens scrolled to the top.
   */
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }


  /**
   * Puts the fields into the track-info view when it exists; each section shows only with a
   * value. showDialog does the same through onPrepareDialog.
   */
  void refreshTrackInfoViews() {
    // Before the track-info dialog has been created there is nothing to update.
    if (trackInfoView == null) return;
    TextView title = trackInfoView.findViewById(R.id.title_text);
    if (title != null) {
      title.setText(((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle);
    }
    String[] values = { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription };
    // The ids come in threes (heading, divider line, text) in the same order as values. Entry i
    // therefore uses ids[i*3] to ids[i*3+2]; for example, album at i = 1 uses indexes 3, 4 and 5,
    // and its text view is ids[5].
    int[] ids = { R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.album_line, R.id.album_text,
                  R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                  R.id.description_heading, R.id.description_line, R.id.description_text };
    for (int i = 0; i < values.length; i++) {
      boolean shown = (values[i] != null) && (values[i].length() > 0);
      for (int j = 0; j < 3; j++) {
        View view = trackInfoView.findViewById(ids[i * 3 + j]);
        if (view != null) view.setVisibility(shown ? View.VISIBLE : View.GONE);
      }
      TextView text = trackInfoView.findViewById(ids[i * 3 + 2]);
      if (shown && (text != null)) text.setText(values[i]);
    }
  }


  /**
   * Shows whether shuffle is on. SEQUENTIAL, and any other mode except SHUFFLE, resets the icon
   * and uses the inactive tint. SHUFFLE changes only the tint to activeColor and keeps the current
   * drawable.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

    ImageButton button = findViewById(R.id.indicator_shuffle);

    if (button != null) {

      switch (mode) {

        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

      }

    }

  }
    
    
  /**
   * Applies the mode to the activity's playlist and to the service's playlist, which may be a
   * different object. It then updates the indicator and stores the mode with a synchronous commit.
   * A toast appears only for a non-empty message; the options menu passes null.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

    Playlist servicePlaylist;
    
    servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (playlist != null) { playlist.shuffleMode = mode; if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle(); }
    // The service's list is reshuffled on its own only when there is no activity list or
    // matchesTracks reports that the two lists differ. Otherwise only the activity's list is
    // shuffled.
    if (servicePlaylist != null) { servicePlaylist.shuffleMode = mode; if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.matchesTracks(playlist))) servicePlaylist.shuffle(); }

    updateShuffleIndicator(mode);

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {

      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {

        // The enum name is stored, and loadShuffleMode reads it back with valueOf. Renaming a
        // ShuffleMode constant would make valueOf throw on an older stored value.
        editor.putString(PREF_PLAYLIST_MODE, mode.name());
        editor.commit();

      }

    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }

  }


  /**
   * ONE_TRACK gets the repeat-one icon; ALL_TRACKS and ONE_TRACK get activeColor, and OFF and
   * unknown modes get inactiveColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {

    ImageView image = findViewById(R.id.indicator_repeat);

    if (image != null) {

      switch (mode) {

        case OFF:        
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
          image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:  
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); 
          image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS: 
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // The colorPrimary filter set here is replaced at once by the activeColor filter on the
          // next line, since each setColorFilter call replaces the previous one.
          image.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
          image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

      }

    }

  }


  /**
   * When no mode is stored, the default OFF is used, so null comes back only if the preferences
   * object itself is null. A stored name that is not a RepeatMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    
    SharedPreferences preferences = getAudioPreferences();

    return (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                                 : null;
    
  }
  

  /**
   * Same rules as loadRepeatMode, with SEQUENTIAL as the default and PREF_PLAYLIST_MODE as the
   * key.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    
    SharedPreferences preferences = getAudioPreferences();
    
    return (preferences != null) ? Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                                 : null;
    
  }
  
  
  /**
   * The service receives the mode through its setter, while the activity's list has its field set
   * directly. Then the indicator is updated and the mode is committed under PREF_REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
           
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    
    updateRepeatIndicator(mode);

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {

      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, mode.name());
        editor.commit();
      }

    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }

  }
  

  /**
   * Rebuilds the playlist from the four bundled string arrays in the manager service. First an
   * empty playlist carrying the current cache key, modes and id is published as the manager's
   * current playlist. The resource ids then follow in the intent, and the manager is told to save
   * after expanding. The spinner started here stops on AUDIO_PLAYLIST_EXPANDED or on an
   * ERROR_EXPANDING status.
   */
  private void expandPlaylist() {

    Intent
      intent;
    
    Playlist.PlaylistExpander
      px;
    
    intent = new Intent(PM_ACTION_EXPAND, null, getApplicationContext(), Audio587221_PlaylistManager.class);

    px = new Playlist.PlaylistExpander(this);

    px.cacheKey = CACHE_KEY;
    px.expandMode = Playlist.ExpandMode.AUTOMATIC;
    px.shuffleMode = getShuffleMode();
    px.repeatMode = getRepeatMode();
    // The class name is the playlist id, the same id the non-expandable path in onCreate uses.
    px.playlistId = this.getClass().getName();

    Audio587221_PlaylistManager.setCurrentPlaylist(px.build());
    
    intent.putExtra(PM_EXTRA_FILES_RES_ID, R.array.Audio587221_track_files);
    intent.putExtra(PM_EXTRA_TITLES_RES_ID, R.array.Audio587221_track_titles);
    intent.putExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio587221_track_descriptions);
    intent.putExtra(PM_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio587221_track_types);
    intent.putExtra(PM_EXTRA_FILENAME, FILENAME);
    intent.putExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, true);   

    startService(intent);

    startRefreshAnimation();

  }
 

  /**
   * A single Toast instance is created on first use and afterwards gets only its text replaced and
   * shown again. Null or empty text shows nothing.
   */
  private void showToast(String text) {

    if ((text != null) && (text.length() > 0)) {

      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(text);
        toast.show();
      }

    }

  }


  /**
   * Returns false while the cache service is not bound, even if the file exists. CacheSyncTask
   * calls this from its background thread.
   */
  private boolean cachedFileExists(String path) {
    return ((cacheService != null) && (path != null) && (path.length() > 0) && new File(path).exists());
  }

  
  /**
   * A null URI returns false, so onPrepareDialog treats a live item without a URI as already known
   * to have no info.
   */
  private boolean differsFromLastBadHtml(String uri) {
    return ((uri != null) && !uri.equals(lastBadHtml));
  }
  
  
  /**
   * color -1 means "derive from the toolbar theme". If the theme attribute is missing in that
   * case, activeColor keeps its previous value. inactiveColor is derived from activeColor through
   * the theme, or equals it when there is no toolbar theme. Controls and texts get activeColor,
   * while the shuffle and repeat indicators start with inactiveColor until their update methods
   * recolour them.
   */
  private void applyToolbarColors(int color) {
    
    ImageView
      image;
      
    TextView
      title;
    
    int
      themeResId;
    
    if (color == -1) {
      themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        activeColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemeContext(this, themeResId));
      }
    }
    else {
      activeColor = color;
    }
    
    inactiveColor = activeColor;
    themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemeContext(this, themeResId), activeColor);
    }

    image = findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    image = findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    
    title = findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(activeColor);
    }

    title = findViewById(R.id.time_current);
    if (title != null) {
      title.setTextColor(activeColor);
    }

    image = findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    image = findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    image = findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    image = findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    title = findViewById(R.id.time_total);
    if (title != null) {
      title.setTextColor(activeColor);
    }
    
  }
  

  /**
   * A named preferences file holds the shuffle and repeat modes. It is separate from
   * getPreferences(MODE_PRIVATE), which holds the list position.
   */
  private SharedPreferences getAudioPreferences() {
    
    return getSharedPreferences("com.dralerio.dangdutpanturaoffline.AudioActivity", MODE_PRIVATE);
    
  }
  

  
  /**
   * Final step of setting a sound, reached only after permissions are settled. The checks run in
   * this order: external storage mounted, a playlist present, a valid index, not a live stream,
   * and a phone radio for ringtones. Each failure shows its own toast. On success
   * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
   */
  private void setAsSound(int listIndex, int type) {
    
    AudioItem
      item;
    
    Intent
      intent;
       
    if (isExternalStorageReady()) {
      
      if (playlist != null) {
 
        item = playlist.isValidIndex(listIndex) ? playlist.itemAt(listIndex) 
                                                : null;
        if (item != null) {
          
          // A live stream has no file that could be copied, so each sound type is refused with the
          // type name in the message.
          if (item.source.isLive()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
            intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
            intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
  
            startService(intent);
            
          }  
  
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
  
      }
      else {
        
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();        
        
      }
      
    }
    else {
      Toast.makeText(this,                    
                     getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                     Toast.LENGTH_LONG).show();
    }
      
  }
  

  /**
   * Looks the view up lazily and ignores the text when the layout has no total-time view.
   */
  private void setTotalTime(String text) {
  
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
     
  }
  
  
  /**
   * Starts playback of one row. The activity's list takes the index, and the row's item is read
   * through the adapter. The whole list is then handed to the service, followed by a play action
   * carrying the position. Nothing happens without an item or without a connected service.
   */
  private void playTrack(int position) {
    
    RecyclerView.Adapter<?>
      adapter;
    
    Intent
      intent;
    
    AudioItem
      item;
    
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    
    // recyclerView is set in onCreate; the adapter is assumed to be a PlaylistAdapter.
    adapter = recyclerView.getAdapter();
    
    item = (adapter != null) ? ((PlaylistAdapter)adapter).getItem(position) 
                             : null;
    
    if (item != null) {
      
      if (audioService != null) {
        
        audioService.setPlaylist(playlist);
        
        audioService.trackIndex = 0;
        audioService.setFresh(false);
        
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, position);
        
        startService(intent);
        
        // Clearing titleView makes updateNowPlayingUi's title check pass, so the new track's title
        // is written even though statusText already holds an older one.
        titleView = null;
    
        // If the service object is known but not bound, a bind is requested. bindRequested keeps
        // onStart from binding again and makes onStop unbind.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateNowPlayingUi();
        }
        
      }
      
    }
    
  }  
  

  private void setCurrentTime(String text) {
    
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
    
  }
  
  
  private static String getEventName() {

    return "audio_event";

  }
  
  
  /**
   * Maps a RingtoneManager type to its localized label for the error toasts. Any other type
   * throws, and the callers here pass only the three supported types.
   */
  private String getSoundTypeName(int type) {
    
    int
      id;
    
    switch (type) {
      
      case RingtoneManager.TYPE_RINGTONE:     id = R.string.ringtone; break;
      case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
      case RingtoneManager.TYPE_ALARM:        id = R.string.alarm_sound; break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      
    }
    
    return getString(id);
    
  }
  

  /**
   * statusText is set even when no title view exists, so onSaveInstanceState still saves the text
   * and onCreate can put it back.
   */
  private void setTrackTitle(String title) {
    
    statusText = title;
    
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    
    if (titleView != null) {
      titleView.setText(title);
    }
    
  }
  
  
  /**
   * Preferences win. Because loadShuffleMode returns SEQUENTIAL when nothing is stored, the
   * fallbacks to the playlist, then the service, then SEQUENTIAL are used only when the
   * preferences object is null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    
    Playlist.ShuffleMode
      mode;
    
    mode = loadShuffleMode();
    if (mode == null) {      
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    
    return mode;
    
  }


  /**
   * Same order as getShuffleMode: preferences first, then the playlist, the service, and finally
   * OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {

    Playlist.RepeatMode mode;

    mode = loadRepeatMode();
    if (mode == null) {      
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;

  }


  /**
   * False until the service is connected and a list is present, and false while the service plays
   * another playlist. Receivers and panel updates use it to ignore the service's activity on other
   * lists.
   */
  private boolean isPlayingThisPlaylist() {
    
    return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    
  }
  

  /**
   * Settings.System.canWrite exists from API 23 on; earlier versions are treated as allowed, so
   * setSoundWithWriteSettings is reached only on 23 and later.
   */
  private boolean canWriteSettings() {
    
    if (android.os.Build.VERSION.SDK_INT >= 23) {
      return android.provider.Settings.System.canWrite(this);      
    }
    else {
      return true;
    }
          
  }
  
  
  /**
   * A device with no telephony manager counts as having a radio. Only PHONE_TYPE_NONE, as on a
   * device without cellular hardware, returns false.
   */
  private boolean hasPhoneRadio() {
    
    TelephonyManager
      tm;
    
    tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    
    return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    
  }


  /**
   * The intent carries only the file name, so the Playlist itself goes through the manager's
   * static slot. That is why setCurrentPlaylist must run before startService. Completion is
   * reported as AUDIO_PLAYLIST_SAVED, which the receiver ignores.
   */
  private void savePlaylist() {
    
    Intent
      intent;
    
    intent = new Intent(PM_ACTION_SAVE, null, this, Audio587221_PlaylistManager.class);
    
    intent.putExtra(PM_EXTRA_FILENAME, FILENAME);
    Audio587221_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
    
  }
  
  
  /**
   * Scrolls to the row stored by saveListPosition, or to row 0 when nothing was stored.
   */
  private void restoreListPosition() {
    
    SharedPreferences
      preferences;
    
    int 
      index;
    
    preferences = getPreferences(MODE_PRIVATE);
    
    if (preferences != null) {
      
      index = preferences.getInt("listIndex", 0);
      
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
      
    }
    
  }
  
  
  /**
   * Stores the first fully visible row for restoreListPosition, using 0 when
   * RecyclerView.NO_POSITION (-1) comes back, for example for an empty list. The playback state
   * name and current index are stored beside it when a list exists.
   */
  private void saveListPosition() {

    int
      index;
    
    SharedPreferences
      preferences;

    SharedPreferences.Editor
      editor;

    if (layoutManager != null) {

      index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {

        editor = preferences.edit();         
        if (editor != null) {
          
          editor.putInt("listIndex", index);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }
         
          editor.commit();

        }

      }

    }

  }


  /**
   * Expands the refresh action view when the menu item exists. Otherwise the request is
   * remembered, and onCreateOptionsMenu replays it when the item appears.
   */
  private void startRefreshAnimation() {

    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }

  }


  /**
   * The pending flag is cleared even when there is no item, so a spinner that was asked for
   * earlier is not started later.
   */
  private void stopRefreshAnimation() {

    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    startProgressWhenReady = false;

  }


  /**
   * Creates the PlaylistAdapter once and later only swaps its playlist, then scrolls back to the
   * saved row. A pending auto-play runs only when the service is started, or paused on a different
   * playlist. Example: with autoPlayIndex 3 and the service paused on this same list, nothing
   * plays, and the index is still reset to -1.
   */
  private void refreshList() {

    RecyclerView.Adapter<?>
      adapter;

    if (recyclerView != null) {

      if (recyclerView.getAdapter() == null) {
        adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587221);
        recyclerView.setAdapter(adapter);
      }
      else {
        adapter = recyclerView.getAdapter();
        if (adapter != null) {         
          ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }
      }

      restoreListPosition();

      if ((playlist != null) && (audioService != null)) {

        if (autoPlayIndex >= 0) {
          // A service paused on this list keeps its own position instead of jumping to the
          // requested track.
          if (audioService.isStarted() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayIndex);
          }
          autoPlayIndex = -1;
          pendingPlayFirst = false;
        }
        else if (pendingPlayFirst) {
          if (audioService.isStarted() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(0);
          }
          pendingPlayFirst = false;
        }

      }

    }

  }


  /**
   *  Hands a freshly loaded or expanded playlist over to the AudioService,
   *  keeping the current track selected when the service plays the same list.
   */

  private void syncServicePlaylist(Playlist newPlaylist) {

    if ((audioService != null) && (newPlaylist != null)) {

      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {

        Playlist.normalize();

        // Both callers pass the playlist field itself, so this compares the service's list with
        // the new one. When they already match, no index transfer is needed.
        if (!servicePlaylist.matches(playlist)) {

          // A service playing another playlist keeps it: the method returns before setPlaylist.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The service's index is applied to newPlaylist as it stands, and is checked only by
          // isValidIndex. If that index no longer points at the service's current item, the item
          // is looked up in the new list, first by equality and then by URI.
          int index = servicePlaylist.currentIndex();
          if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              index = -1;
            }
          }

          // An index of -1 or out of range leaves newPlaylist's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);

        }

        // The adapter shows each row's state from the list, so the service's current state is
        // copied onto the new list.
        newPlaylist.playbackState = audioService.getPlaybackState();

      }

      // Reached for any non-null service list that was not rejected above, and also when the
      // service had no list.
      audioService.setPlaylist(newPlaylist);
      audioService.trackIndex = 0;

    }

  }

  
  //---------------------------------------------------------------------------
  // AudioService
  
  private boolean bindRequested;
  
  /**
   * Each tick flips the current-time view between visible and invisible, which makes the time
   * blink while playback is paused. stopBlinking stops it and leaves the view visible.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {          
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  // Define callbacks from the service.
  
  private ServiceConnection audioConnection = new ServiceConnection() {

    // Runs after bindService, either from onStart or from playTrack. The panel is refreshed and,
    // when paused on this list, blinking starts. The two playlists are then reconciled. Pending
    // auto-play runs here without the started/paused condition that refreshList applies. Finally
    // the indicators are redrawn from the current modes.
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

      // Now we have some concrete object to talk to.

      audioService = (AudioService)((LocalBinder)binder).service.get();
      serviceBound = true;
      
      updateNowPlayingUi();
      
      if (audioService != null) {
        if (isPlayingThisPlaylist()) {          
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            } 
          }
        }
      }

      if ((playlist != null) && (audioService != null)) {
        
        Playlist p = audioService.getPlaylist();
        // A service with no tracks adopts the activity's list.
        if ((p == null) || (p.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setFresh(false);
        }
        else if (playlist.isSamePlaylist(p)) {
          // For the same playlist, the activity switches to the service's instance so both work on
          // one object, and the adapter is pointed at it.
          playlist = p;
          audioService.trackIndex = 0;
          audioService.setFresh(false);
          
          RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
          if (adapter != null) {         
            ((PlaylistAdapter)adapter).setPlaylist(p);
          }
     
        }
        
        if (autoPlayIndex >= 0) {
          playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          pendingPlayFirst = false;
        }
        else if (pendingPlayFirst) {
          playTrack(0);
          pendingPlayFirst = false;
        }
      
      }
      
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());    
      
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {

      // Only the bound flag drops; audioService keeps its last reference until onDestroy.
      serviceBound = false;

    }

  };

  
  //---------------------------------------------------------------------------
  // AudioCacheService
  
  private boolean cacheBound;
  
  /**
   * On connect, the cache index file is selected and the contents of Audio587221_cache.dat are
   * loaded (the file is deleted as part of that call). Then a new CacheSyncTask reconciles the
   * entries with storage. The task is started only after these two calls.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

      // Now we have some concrete object to talk to.

      cacheService = (AudioCacheService)((LocalBinder)binder).service.get();
      cacheBound = true;

      cacheService.selectFile(INDEX_FILENAME);
      cacheService.loadAndDelete("Audio587221_cache.dat");

      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio587221.this;
      cacheTask.execute();
      
    }
    
    @Override
    public void onServiceDisconnected(ComponentName className) {

      cacheBound = false;
      // cacheService is not cleared here, so code that checks it for null can still reach the last
      // instance.
      cacheHandle = null;

    }

  };

  
  //---------------------------------------------------------------------------
  // BroadcastReceivers
  
  /**
   *  Receive state change callbacks from the AudioService.
   */
  
  public class AudioServiceReceiver 
    extends BroadcastReceiver {
    
    /**
     * Only broadcasts about this screen's playlist update the panel; all others are dropped by the
     * first check. State changes also redraw the rows, so each row's state shows the new state.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      
      String
        action,
        state;
      
      AudioService.PlaybackState
        playbackState;
      
      action = intent.getAction();
      
      if (!isPlayingThisPlaylist()) return;       
      
      if (BROADCAST_STATE_CHANGED.equals(action)) {
        
        state = intent.getStringExtra(EXTRA_STATE);
        
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        
        // EXTRA_STATE must hold the name of a PlaybackState constant; a missing or unknown name
        // makes valueOf throw.
        playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          
          // While a track is preparing, the pause button is shown, blinking stops and the progress
          // resets to 0:00.
          case Preparing:

            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());            
            }

            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
            
          case Stopped:
            // The seek bar may have been dropped in onStop, so it is looked up again before the
            // reset.
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is blanked unless it already reads no_track.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
            
          case Playing:
            // updateNowPlayingUi reloads title and times and schedules the progress updater while
            // the track plays.
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
            
          case Paused:
            updatePlayPauseButtons(false);

            if (blinker != null) {
              blinker.start();
            }
            break;

          default:
            break;
            
        }

        RecyclerView.Adapter<?>
          adapter;
       
        adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        
      }
      else if (BROADCAST_POSITION_CHANGED.equals(action)) {
        
        if (seekBar != null) {
          // The position is in milliseconds, the same unit as the seek bar max set from
          // getDuration.
          int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormat.format(pos));
        }
        
      }
      else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        // Empty text shows no_track. When the service is stopped, the title is blanked instead,
        // unless no_track is showing. Example: stopped service, statusText "Song", new text "Next"
        // results in "".
        String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) { 
          if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if (BROADCAST_TRACK_CHANGED.equals(action)) {
      }
      else if (BROADCAST_ERROR.equals(action)) {
        
        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if (error != null) {
          // An error message replaces the track title; a null message leaves it.
          setTrackTitle(error);
        }
        
      }
      
    }
    
  }
  
  /**
   *  Receive callbacks from the PlaylistManager.
   */
  
  public class PlaylistManagerReceiver 
    extends BroadcastReceiver {
    
    /**
     * Adopts lists reported by the playlist manager. samePlaylist is computed against the old list
     * before the field is replaced. The stored modes are put on the incoming list, which is then
     * synced into the service and shown. A loaded list is saved again at once, while an expanded
     * list is not.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;
      
      String
        action;
      
      boolean samePlaylist;

      Playlist loaded;
      
      action = intent.getAction();
      
      if (AUDIO_PLAYLIST_LOADED.equals(action)) {

        // True only with a connected service whose list is absent or is the same playlist as the
        // old field. That is why audioService is non-null whenever it is used at 1694.
        samePlaylist = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        
        loaded = Audio587221_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {

          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          
          refreshList();
          
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          
          updateNowPlayingUi();
          
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {          
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start();
                } 
              }
            }
          }
        
        }
                
      }    
      else if (AUDIO_PLAYLIST_NOT_LOADED.equals(action)) {
        
        // No saved list could be loaded, so the list is rebuilt from the bundled resources; the
        // answer comes back as AUDIO_PLAYLIST_EXPANDED.
        expandPlaylist();
        
      }
      else if (AUDIO_PLAYLIST_EXPANDED.equals(action)) {
      
        samePlaylist = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        
        loaded = Audio587221_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {

          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          
          refreshList();
  
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          
        }
        
        // The spinner stops even when the manager offered no list.
        stopRefreshAnimation();
        
      }
      else if (AUDIO_PLAYLIST_SAVED.equals(action)) {
      }
      else if (AUDIO_ERROR.equals(action)) {
        
        String statusName = intent.getStringExtra(PM_EXTRA_STATUS);
        if (statusName != null) {

          // A status name that is not a PlaylistStatus constant makes valueOf throw. Only
          // ERROR_EXPANDING has an effect, stopping the spinner started by expandPlaylist.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);          
             
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
          
        }
        
      }
    }

  }

  /**
   *  Receive callbacks from the AudioCacheService.
   */

  public class AudioCacheServiceReceiver 
    extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }

  }
  
  
  /**
   *  Receive callbacks from the SetRingtoneService.
   */
  
  public class SetRingtoneReceiver 
    extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      
      String
        action;
      
      action = intent.getAction();
      
      if (RINGTONE_SET.equals(action)) {
      }
      else if (RINGTONE_ERROR.equals(action)) {
      }

    }

  }
  
  
  //---------------------------------------------------------------------------
  // Misc. helpers

  private static boolean isExternalStorageReady() {

    // Only a mounted, writable volume counts; MEDIA_MOUNTED_READ_ONLY fails the test.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

  }

  /**
   * Redraws the panel from the service. When the service plays this list, the seek bar is enabled
   * and its max, progress, times and title come from the service, and the progress updater is
   * scheduled while playing. Otherwise everything resets to the idle state and no_track. A new
   * seek listener is attached on each call.
   */
  private void updateNowPlayingUi() {
    
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {        
      if ((audioService != null) && isPlayingThisPlaylist()) {      
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          String time;
          int millis = 0;
          seekBar.setMax(audioService.getDuration());
          // The service title is written only when no title view is cached, nothing was shown yet,
          // or no_track is showing, so a custom status such as an error message survives.
          if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }
          millis = audioService.getPosition();
          // getPosition and getDuration return -1 when unknown, which is shown as 0:00.
          if (millis != -1) {
            seekBar.setProgress(millis);
            time = TimeFormat.format(millis);
          }
          else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);        
          millis = audioService.getDuration();        
          time = (millis != -1) ? TimeFormat.format(millis) : "0:00";
          setTotalTime(time);
          if (audioService.isPlaying()) {
            // SEC is 1000 ms, so the progress updater first runs one second later and then reposts
            // itself.
            seekBar.postDelayed(progressUpdater, SEC);
          }
        }
        else {      
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            // Only user drags seek, and only on this list; programmatic setProgress calls pass
            // fromTouch false and are ignored.
            if (fromTouch && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) { /* Ignore */ }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) { /* Ignore */ }
        });
        
        updatePlayPauseButtons(audioService.isPlaying());
       
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();      
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
   
  } 


  /**
   * Does nothing while the time view is unknown; otherwise the blinker stops and the view ends
   * visible, whatever phase it was in.
   */
  private void stopBlinking() {

    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      } 
    }
  }

  /**
   * The pause button shows only when playing on this playlist; otherwise play shows. Example: the
   * service plays another list, so isPlaying true still shows the play button.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    
    boolean showPause = isPlaying && isPlayingThisPlaylist();
    
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) playButton.setVisibility(View.GONE);
      else       playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) pauseButton.setVisibility(View.VISIBLE);
      else       pauseButton.setVisibility(View.GONE);
    }
    
  }
  
  /**
   * Reads the position once a second while the service plays and stops rescheduling once it stops.
   * It also stops when the seek bar or service is gone.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          }
          else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, SEC);
          }
        }
      }
    }
  };

  
  //---------------------------------------------------------------------------
  // PlaylistAdapter.ItemClickListener 
  
  @Override
  public final void onItemClick(int position) {
    
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) return;
    
    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
    
  }
  
  
  /**
   * Each entry uses the action as group id and the row position as item id; onContextItemSelected
   * reads both back. Track info is offered only for a non-null item.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {

    AudioItem
      item;
       
    if ((playlist == null) || !playlist.isValidIndex(position)) return;        
    
    item = playlist.itemAt(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);    
      menu.add(ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry is offered only where hasPhoneRadio is true.
    if (ringtoneEnabled) {
      if (hasPhoneRadio()) menu.add(ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) menu.add(ID_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmEnabled)        menu.add(ID_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    if (shareEnabled)        menu.add(ID_SHARE, position, 0, R.string.audio_context_menu_share);

  }
  
  
  //---------------------------------------------------------------------------
  // OnClickListener
  
  @Override
  public void onClick(View v) {
    
    if (v == null) return;
    
    switch (v.getId()) {
      
      case R.id.play:

        if (audioService != null) {
          // Play always hands the activity's list to the service and starts at the list's current
          // index, or 0 without a list.
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.currentIndex() : 0);
          intent.putExtra(EXTRA_PLAYER_TYPE, 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }

        break;
        
      case R.id.pause:
        
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
          
        break;
      
      case R.id.stop:
        
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      
      break;
      
      case R.id.prev: 
        
        // When the service plays this list it changes track itself. Otherwise only the selection
        // in the activity's list moves, with no playback, and the rows are redrawn.
        if (isPlayingThisPlaylist()) {        
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      case R.id.next:
        
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
        
      case R.id.indicator_shuffle:
        
        // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode in a toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        
        break;
        
      case R.id.indicator_repeat:
        
        Playlist.RepeatMode mode = getRepeatMode();

        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
        switch (mode) {
          case OFF: 
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK: 
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS: 
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;

        }

        break;

      }
    
  }
  

  //---------------------------------------------------------------------------
  // Menus

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int itemId = item.getItemId();
    
    boolean consumed = true;

    Playlist.ShuffleMode shuffleMode;
    
    switch (itemId) {
      
      case R.id.goto_current_track:
        
        // The index comes from the service's list when it plays this playlist, otherwise from the
        // activity's list. In both cases it is checked against the activity's list before
        // scrolling.
        int current = isPlayingThisPlaylist() ? audioService.getPlaylist().currentIndex()
            : (playlist != null) ? playlist.currentIndex() : -1;
        if ((playlist != null) && playlist.isValidIndex(current) && (layoutManager != null)) {
          layoutManager.scrollToPosition(current);
        }
        else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
          
        break;
            
      case R.id.refresh:
        
        // The position is saved first, so the refreshList call that follows the expansion scrolls
        // back to the same rows.
        saveListPosition();
        expandPlaylist();
        
        getEventName();
        getActivityTitleForAnalytics();
        
        break;
        
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        // Returning false lets the base class see the selection too after the mode is applied.
        consumed = false;
        break;
   
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        consumed = false;
        break;
      
      // Turn off repeat
      case R.id.repeat_mode_off:
        // The repeat entries act only when a list exists; otherwise the item falls through to the
        // base class.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          consumed = false;
        }
        break;
      // Repeat on one track
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          consumed = false;
        }
        break;
      // Repeat on all track
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          consumed = false;
        }
        break;

      case R.id.stop:
        
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());  
          startService(intent);
        }
        
        break;
      
      case R.id.share:
        
        String shareText = "";
        
        // The service's current track is preferred whenever it has one, whichever playlist it
        // plays. The listening_to title and the shareable URI are combined the same way
        // describeTrack does.
        if ((audioService != null) && audioService.hasTrack()) {
          String text = audioService.getTrackTitle();
          if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, text);
          }
          AudioItem track = audioService.getCurrentItem();
          if ((track != null) && track.isShareable()) {
            if (shareText.length() > 0) shareText += " ";
            shareText += track.uri;
          }
        }
        else if ((playlist != null) && (playlist.currentIndex() != -1)) {
          shareText = describeTrack(playlist.currentItem());
        }
        
        // Nothing to describe falls back to "listening to" followed by the app title.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppTitle(this, themeColor));
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        
        break;
        
      default: consumed = false;
      
    }

    // Handled items return true without reaching the base class.
    return consumed || super.onOptionsItemSelected(item);

  }
  
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    Intent
      intent;
    
    int 
      playIndex;
    
    boolean
      consumed;
    
    consumed = true;
    
    // The item id carries the row position set in onCreateContextMenu; -1 marks an item from
    // another source and goes to the base class.
    playIndex = item.getItemId();
    
    if (playIndex == -1) {
      return super.onContextItemSelected(item);
    }
    
    switch (item.getGroupId()) {

      // NB: Selection index of clicked item is in playIndex.

      case ID_TRACK_INFO:
        
        // Only the item is recorded here; showing the progress dialog runs onPrepareDialog, which
        // starts the fetch.
        if (playlist != null) {
          AudioItem trackItem = playlist.itemAt(playIndex);
          if (trackItem != null) {
            pendingTrackItem = trackItem;
            showDialog(DIALOG_GETTING_RESULT);
          }
        } 
          
        break;
        
      case ID_SET_RINGTONE:
        
        if (ringtoneEnabled) {
          // Without write-settings access, the system settings screen is visited first.
          // onActivityResult then continues with the storage-permission step.
          if (canWriteSettings()) {
            setSoundWithPermission(ID_SET_RINGTONE, playIndex);
          }
          else {
            setSoundWithWriteSettings(ID_SET_RINGTONE, playIndex);
          }
        }
        break;
      
      case ID_SET_NOTIFICATION:
        
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(ID_SET_NOTIFICATION, playIndex);
          }
          else {
            setSoundWithWriteSettings(ID_SET_NOTIFICATION, playIndex);
          }
        }
        break;        
      
      case ID_SET_ALARM:
        
        if (alarmEnabled) {
          if (canWriteSettings()) {          
            setSoundWithPermission(ID_SET_ALARM, playIndex);            
          }
          else {            
            setSoundWithWriteSettings(ID_SET_ALARM, playIndex);
          }
        }
        break;
        
      case ID_SHARE:
        
        String
          shareText = "";

        intent = null;
        if (shareEnabled) {
          if (playlist != null) {

            AudioItem shareItem = playlist.itemAt(playIndex);
            if (shareItem != null) {

              // describeTrack always returns the listening_to text, so the app-title fallback
              // below depends on how that string formats.
              shareText = describeTrack(shareItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppTitle(this, themeColor));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }

        }
        break;
      
      case ID_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem trackItem = playlist.itemAt(playIndex);
          if ((trackItem != null) && trackItem.isRemote() && !trackItem.source.isLive()) {              
            // Two separate request codes keep the play PendingIntent and the playlist-load
            // PendingIntent apart. PendingIntents for the same target with the same request code
            // would otherwise be treated as one.
            int code = RequestCodes.nextRequestCode();
            String title = trackItem.title;
            
            // The play intent carries what the service needs to rebuild this playlist and start
            // the row after the download completes. That includes the index, the playlist id, the
            // manager's key prefix, an optional title, and a PendingIntent that reloads the saved
            // playlist.
            Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
            playIntent.putExtra(EXTRA_TRACK_INDEX, playIndex);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            if (playlist != null) {
              playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            }
            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio587221_PlaylistManager.getKeyPrefix());
            if ((title != null) && !title.isEmpty()) {
              playIntent.putExtra(EXTRA_TITLE, title);                  
            }
            Intent loadPlaylistIntent = Audio587221_PlaylistManager.createLoadIntent(this, FILENAME);
            playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadPlaylistIntent, 0));
            
            PendingIntent onComplete = PendingIntent.getService(this, code, playIntent, 0);
            // Without a PendingIntent the download is not started at all.
            if (onComplete == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show(); 
              break;
            }

            // A bound cache service takes the request directly. Otherwise AudioCacheService is
            // started with the URI, the autoplay flag and the completion intent.
            if (cacheService != null) {
              cacheService.download(trackItem.uri, false, true, onComplete);
            }
            else {
              intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
              intent.putExtra(EXTRA_AUTOPLAY, true);
              intent.putExtra(EXTRA_AUTOPLAY_INTENT, onComplete);                                
              startService(intent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

      case ID_DOWNLOAD:
        if (playlist != null) {
          AudioItem trackItem = playlist.itemAt(playIndex);
          // Only remote, non-live items can be downloaded; for the rest the entry does nothing.
          if ((trackItem != null) && trackItem.isRemote() && !trackItem.source.isLive()) {              
            if (cacheService == null) {
              intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
              intent.putExtra(EXTRA_AUTOPLAY, false);
              startService(intent);
            }
            else {
              cacheService.queueDownload(trackItem.uri);
            }
          }
        }
        break;

      case ID_CANCEL_DOWNLOAD:
        if (playlist != null) {
          // Cancelling needs the bound cache service; otherwise the request is dropped.
          if (cacheService != null) {
            AudioItem trackItem = playlist.itemAt(playIndex);
            if ((trackItem != null)) {
              cacheService.cancelDownload(trackItem.uri);
            }
          }
        }
        break;
    
      case ID_LIST_ITEM_PLAY:
      case ID_LIST_ITEM_SELECTED:
        playTrack(playIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
        
      case ID_LIST_ITEM_PAUSE:
        // Pause and stop apply only to the row that is current in this playlist, and only while
        // the service plays it.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
          if (playlist.isCurrentTrack(playIndex)) {
            audioService.trackIndex = 0;
            audioService.setFresh(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());   
            startService(intent);
          }
        }
        break;

      case ID_LIST_ITEM_STOP:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
          if (playlist.isCurrentTrack(playIndex)) {
            audioService.trackIndex = 0;
            audioService.setFresh(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
        
      case ID_LIST_ITEM_SEEK_TO_START:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          // For the current row of the playing list, the service seeks to 0 and the cache value is
          // reset. For any other row, only the stored cache value is reset, which needs the cache
          // service. The rows are redrawn only if something changed.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(playIndex)) {
            audioService.trackIndex = 0;
            audioService.setFresh(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemValue(playlist.uriAt(playIndex), 0);
            }
            changed = true;
          }
          else if (cacheService != null) {
            cacheService.setItemValue(playlist.uriAt(playIndex), 0);
            changed = true;
          }
          
          if (changed) {
            RecyclerView.Adapter<?>
              adapter;
           
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case ID_DOWNLOADED_FILES_DELETE:
        if (playlist != null) {
          AudioItem trackItem = playlist.itemAt(playIndex);
          if (trackItem != null) {
            // Deletion goes through an intent when the cache service is not bound, otherwise
            // through a direct call.
            if (cacheService == null) {
              intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra(EXTRA_FROM_URI, trackItem.uri);                              
              startService(intent);
            }
            else {
              cacheService.deleteFile(trackItem.uri);
            }
          }
        }
        break;
        
      default:
        
        consumed = false;
        
    }
    
    return consumed || super.onContextItemSelected(item);
    
  }
  
 
  /**
   * Runs on every showDialog for a managed dialog. DIALOG_TRACK_INFO copies the saved fields into
   * the reused view, with each section shown only when its value is non-empty.
   * DIALOG_GETTING_RESULT starts the info fetch for pendingTrackItem. This means recreating the
   * activity with a saved pending item starts the fetch again.
   */
  @Override
  @SuppressWarnings("deprecation")
  protected void onPrepareDialog(int id, Dialog dialog) {
    
    super.onPrepareDialog(id, dialog);
    
    AudioItem 
      item;
    
    String 
      value;  
    
    View
      headingView,
      line,
      view;
    
    
    switch(id) {
    
      case DIALOG_TRACK_INFO:

        if (showingTrackInfo && (trackInfoView != null)) {

          TextView title = trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            value = trackInfoTitle;
            if ((value == null) || (value.length() == 0)) {
              value = getString(R.string.track_has_no_title);
            }
            title.setText(value);
          }

          headingView = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          view = trackInfoView.findViewById(R.id.artist_text);
          value = trackInfoArtist;
          if ((value != null) && (value.length() > 0)) {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (view != null) {
              ((TextView)view).setText(value);
              view.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (view != null) view.setVisibility(View.GONE);
          }

          headingView = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          view = trackInfoView.findViewById(R.id.album_text);
          value = trackInfoAlbum;
          if ((value != null) && (value.length() > 0)) {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (view != null) {
              ((TextView)view).setText(value);
              view.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (view != null) view.setVisibility(View.GONE);
          }

          headingView = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          view = trackInfoView.findViewById(R.id.year_text);
          value = trackInfoYear;
          if ((value != null) && (value.length() > 0)) {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (view != null) {
              ((TextView)view).setText(value);
              view.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (view != null) view.setVisibility(View.GONE);
          }

          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          view = trackInfoView.findViewById(R.id.shoutcast_text);
          value = trackInfoShoutcast;
          if ((value != null) && (value.length() > 0)) {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (view != null) {
              ((TextView)view).setText(value);
              view.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (view != null) view.setVisibility(View.GONE);
          }

          headingView = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          view = trackInfoView.findViewById(R.id.description_text);
          value = trackInfoDescription;
          if ((value != null) && (value.length() > 0)) {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (view != null) {
              ((TextView)view).setText(value);
              view.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the new texts have been laid out; otherwise
              // the offset could exceed the content height at that moment.
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() { 
                  @Override
                  public void run() { 
                    scrollView.scrollTo(0, trackInfoScrollY); 
                  }
                });
              }
            }
          }
          else {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (view != null) view.setVisibility(View.GONE);
          }
        }
        break;
        
      case DIALOG_GETTING_RESULT:
        
        item = pendingTrackItem;        
        if (item != null) {
          // A live stream goes to StreamInfoTask unless its URI was recorded as having no info; in
          // that case the empty result is shown at once.
          if (item.source.isLive()) {

            if (differsFromLastBadHtml(item.uri)) {
              this.pendingTrackItem = item;

              StreamInfoListener listener = new StreamInfoListener(this, item);
              StreamInfoTask task = new StreamInfoTask(listener);

              this.trackInfoTask = task;

              task.execute(new String[] { item.uri } );
            }
            else {
              showTrackInfo(item, DownloadResult.empty());
            }         
          }
          else {

            this.pendingTrackItem = item;

            RemoteInfoListener listener = new RemoteInfoListener(this, item);

            if (item.isAsset()) {

              AssetInfoTask task = new AssetInfoTask(listener);
              this.trackInfoTask = task;
              try {

                String uri = item.uri;
                String folder = playlist.folder;
                // A non-empty playlist folder is prefixed; for example, folder "music" and uri
                // "a.mp3" give "music/a.mp3".
                if ((folder != null) && !"".equals(folder)) {
                  uri = folder + "/" + uri;
                }

                // openFd throws IOException when the asset cannot be opened, for example when it
                // does not exist.
                task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) } );
              } 
              catch (IOException e) {
                e.printStackTrace();
                // On failure the fetch state is cleared, and a posted runnable closes the progress
                // dialog and shows the title-only info.
                this.trackInfoTask = null;
                this.pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new AssetFailureRunnable(this, item));
                }
              } 
            }
            else {

              RemoteInfoTask task = new RemoteInfoTask(listener);

              this.trackInfoTask = task;

              task.execute(new String[] { item.uri } );
            }
          }
        } 
        else {
          // With no pending item, the progress dialog is only closed again.
          if (handler != null) {
            handler.post(new NoTrackInfoRunnable(this));
          }
        }
        break;
        
    }
    
  }

  
  /**
   * Managed dialogs are created once per id and kept by the activity, which is why trackInfoView
   * is inflated here and later filled in onPrepareDialog. Both OK and cancel clear
   * showingTrackInfo so the dialog is not reopened after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    
    Dialog 
      dialog;
    
    switch (id) {
      
      case DIALOG_TRACK_INFO: 
        
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {                          
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {                                 
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {                          
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
          
        break;
        
      case DIALOG_GETTING_RESULT:
        
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;        
        progress.setMessage(getString(R.string.getting_track_info));        
        progress.setIndeterminate(true);
        progress.setOnCancelListener(
          new DialogInterface.OnCancelListener() {            
            @Override
            public void onCancel(DialogInterface dialog) { 
              // Cancelling during a fetch stops the task and removes the dialog, so the next
              // request creates it afresh.
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true); 
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(DIALOG_GETTING_RESULT);
              }
            }
          }
        );
        break;

      default:
        
        dialog = super.onCreateDialog(id);
        
    }
    
    return dialog;
    
  }
  
  
  //---------------------------------------------------------------------------
  // Menus
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater;
    
    inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    // The share action is shown as an icon in the app bar; when shareMenuVisible is false it is
    // removed.
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    
    // The refresh item exists only for an expandable playlist. A spinner requested before the menu
    // existed is started now that the item is there.
    if (needRefresh) {            
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
    
  }

  //------------------------------------------------------------------
  // Activity lifecycle
  
  @Override
  protected boolean isParentReachable() {

    return themeChecker.check(this, "material");

  }

  @Override
  protected boolean isToolbarEnabled() {

    return true;

  }


  @Override
  protected boolean getHandleCustomWindowColor() {

    return false; 

  }


  @Override
  protected String getActivityTitleForAnalytics() {

    return getString(R.string.Audio587221_activity_title);

  }


  @Override
  protected String getActivityTypeForAnalytics() {

    return "Audio";

  }


  @Override
  protected boolean isDetailActivity() {

    return false;

  }


  @Override
  public String [] getParentClassNamesArray() {

    return getResources().getStringArray(R.array.activity_000_classes);

  }
  

  @Override
  protected void setContentView() {

    setContentView(R.layout.audio_main);

  }

  
  /**
   * Sets up the screen and then decides where the playlist comes from. Saved state is restored
   * first, and any auto-play index is read from the intent. If the manager is not busy, either a
   * load is requested or the list is built directly; if it is busy, the answer arrives later
   * through PlaylistManagerReceiver. Colours, ads and the volume stream are configured last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    LinearLayout
      contentAdLayout;

    ViewStub
      viewStub;

    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio587221_activity_title);

    viewStub = findViewById(R.id.music_controls);
    if (viewStub != null) {
      // The music controls come from their own layout. If the stub cannot be inflated, it is
      // hidden.
      viewStub.setLayoutResource(R.layout.music_controls);
      // The inflated controls keep the id from their own layout.
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);     
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);      
    }

    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);

    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);

    ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

    ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);   
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppInfo.defaultColor(this);
    }

    boolean isWaitingForTrack = false;

    if (savedInstanceState != null) {

      showingTrackInfo  = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Each key here must match the key written in onSaveInstanceState.
      lastBadHtml       = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem  = savedInstanceState.getParcelable("GettingTrackInfo");
      isWaitingForTrack = pendingTrackItem != null;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The saved title is put back at once, so the panel shows it before the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no auto-play was requested.
      autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra(NOTIFICATION_ARG, false);
    }

    pendingPlayFirst = false;

    if (!Audio587221_PlaylistManager.isLoadingOrExpanding(this)) {

      // The bundled track arrays decide the path: tracks present means the manager loads or
      // expands and saves the list, while no tracks means the list is built here from the same
      // resources.
      playlistExpandable = Playlist.hasBundledTracks(this, R.array.Audio587221_track_types
                                                       , R.array.Audio587221_track_files);

      if (playlistExpandable) {

        needRefresh = true;               

        // A normal start passes 86,400,000 ms (one day). When the track-info dialog or a pending
        // fetch is being restored, 0 is passed.
        boolean refresh = !showingTrackInfo && !isWaitingForTrack;  
        loadPlaylist(refresh ? 24L * 60 * 60 * 1000 : 0);

      }
      else {

        Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
        
        px.cacheKey = CACHE_KEY;
        px = px.withResources(this, R.array.Audio587221_track_files
                                  , R.array.Audio587221_track_titles
                                  , R.array.Audio587221_track_descriptions
                                  , R.array.Audio587221_track_types);
        px.expandMode = Playlist.ExpandMode.AUTOMATIC;
        px.shuffleMode = getShuffleMode();
        px.repeatMode = getRepeatMode();
        px.playlistId = this.getClass().getName();

        // audioService is still null in onCreate, so refreshList only shows the rows; auto-play
        // waits for onServiceConnected.
        playlist = px.build();
        
        refreshList();
        
      }

    }
    else {
      // While the manager is busy, the flags are computed only on a fresh start; after recreation
      // they keep their restored values.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasBundledTracks(this, R.array.Audio587221_track_types, R.array.Audio587221_track_files);
        needRefresh = playlistExpandable;    
      }
      if (Audio587221_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);  

    contentAdLayout = findViewById(R.id.contentAdLayout);             
    AdLoader.load(this, contentAdLayout);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

    Display display = wm.getDefaultDisplay(); 
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarColors derive the colours from the toolbar theme until
    // onToolbarSwatchReady supplies real ones.
    applyToolbarColors(-1);
  }


  @Override
  protected void onToolbarSwatchReady(int swatch, int themeResId) {

    LinearLayout panel;

    // A swatch of -1 means none, so the panel keeps its background; the text colours are applied
    // in any case.
    if (swatch != -1) {

      swatchColor = swatch;

      panel = findViewById(R.id.music_controls);
      if (panel != null) {
        panel.setBackgroundColor(swatchColor);
      }
    }

    applyToolbarColors(ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemeContext(this, themeResId)));

  }
  

  @Override
  public void onDelayedAdLoad() {

    LinearLayout
      contentAdLayout;
    
    super.onDelayedAdLoad();

    contentAdLayout = findViewById(R.id.contentAdLayout);     
    AdLoader.load(this, contentAdLayout);

  }


  /**
   * When coming back to an expandable list, the manager's last status decides what happens.
   * EXPANDED expands again from the resources, and SAVED reloads the file with a one-day maximum
   * age of 86,400,000 ms.
   */
  @Override
  protected void onRestart() {

    super.onRestart();

    if (playlistExpandable) {
      AdLoader.resume();
      PlaylistStatus status = Audio587221_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24L * 60 * 60 * 1000);
      }
    }

  }

  
  @Override
  public void onPause() {

    super.onPause();
    
    // The list position is saved on every pause, so restoreListPosition can return to it after a
    // reload or refresh.
    saveListPosition();
    
    retaining = false;

  }
 
  
  @Override
  public void onResume() {

    super.onResume();

  }


  @Override
  public void onBackPressed() {

    super.onBackPressed();
    
  }


  @Override
  protected void onUserLeaveHint() {

    return;

  }


  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    // Marks that the activity is being kept across a configuration change; onPause clears the
    // mark.
    retaining = true;

    return super.onRetainCustomNonConfigurationInstance();

  }
  
  
  /**
   * Saves the dialog, fetch and title state that onCreate reads back. The scroll offset is taken
   * from the live scroll view only while the track-info dialog is showing; otherwise the previous
   * value is kept but not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {

    View
      scrollView;
    
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
      
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);

  }

  
  /**
   * Binds AudioService with ACTION_START unless it is already bound or a bind is requested. It
   * binds AudioCacheService whenever it is not bound, registers the three receivers, and redraws
   * the panel. Binding is asynchronous, so the panel shows the idle state until onServiceConnected
   * redraws it.
   */
  @Override
  public void onStart() {

    super.onStart();     
    
    Intent intent;
    IntentFilter intentFilter;
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    if (!serviceBound) {
      
      if (!bindRequested) {
        
        bindRequested = true;        
        intent = new Intent(ACTION_START, null, this, AudioService.class);
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);       
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);        
        
      }
      
    }
    
    if (!cacheBound) {
      bindService(new Intent(ACTION_CACHE_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    
    if (audioServiceReceiver == null) {
    
      intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
      intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      intentFilter.addAction(BROADCAST_POSITION_CHANGED);
      intentFilter.addAction(BROADCAST_TRACK_CHANGED);
      intentFilter.addAction(BROADCAST_ERROR);      
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
  
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
      
    }    
    
    if (ringtoneReceiver == null) {
    
      intentFilter = new IntentFilter(RINGTONE_SET);
      intentFilter.addAction(RINGTONE_ERROR);      
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
  
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
      
    }
    
    if (playlistReceiver == null) {

      intentFilter = new IntentFilter(AUDIO_PLAYLIST_LOADED);
      intentFilter.addAction(AUDIO_PLAYLIST_NOT_LOADED);
      intentFilter.addAction(AUDIO_PLAYLIST_SAVED);
      intentFilter.addAction(AUDIO_PLAYLIST_EXPANDED);
      intentFilter.addAction(AUDIO_ERROR);      
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }

    }
    
    updateNowPlayingUi();

  }
  
  
  /**
   * Saves an expandable list unless the manager is already saving or expanding it. It then cancels
   * the cache sync, releases both bindings, unregisters the receivers and drops the cached views,
   * which later code looks up again.
   */
  @Override
  public void onStop() {

    super.onStop();
    
    if (playlistExpandable) {      
      if (!Audio587221_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    
    // A requested binding is released too, connected or not (yet, or again).
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);      
      serviceBound = false;
      bindRequested = false;
    }
    
    // onStart binds the cache service whenever it is not connected, so its binding always stands.
    unbindService(cacheConnection);
    cacheBound = false;
    
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    titleView = null;
    seekBar   = null;
    
    stopRefreshAnimation();

  }

  
  @Override
  public void onDestroy() {
    
    // A fetch still running is cancelled so its result is not delivered to a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true); 
      trackInfoTask = null;
    }
    
    pendingTrackItem = null;
   
    audioService = null;
    
    super.onDestroy();
    
  }


  //---------------------------------------------------------------------------
  // Cache state synchronisation

  /**
   *  Brings the cache entries of the playlist tracks in line with the files
   *  on storage and with the current playback state.
   */

  final class CacheSyncTask
    extends AsyncTask {

    /**
     * Must be set before execute, since doInBackground reads the playlist and both services
     * through it.
     */
    Audio587221 activity;

    /**
     * Walks the playlist on a background thread and brings each known cache entry in line with
     * storage. Downloaded flags follow whether the file exists. With the service connected, queued
     * downloads are resumed while online, stale playing or streaming states become STOPPED, and
     * the current track's state follows the service. The loop stops early when the task is
     * cancelled.
     */
    @Override
    protected final Object doInBackground(Object[] params) {

      Playlist list = activity.playlist;
      boolean changed = false;

      if ((list != null) && (activity.cacheService != null)) {

        boolean storageReadable = DeviceState.isStorageReadable();
        boolean networkConnected = DeviceState.isNetworkConnected();

        if (activity.audioService != null) {

          boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist plays, AudioItem.empty() is compared instead of a real current
          // item.
          AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;

          for (int index = 0; (index < size) && !isCancelled(); index++) {
            AudioItem track = activity.playlist.itemAt(index);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrent = track.matches(current);
              if (activity.cacheService.isItemKnown(uri)) {
                CacheItem entry = activity.cacheService.getItem(uri);
                if (entry.downloaded) {
                  // A download flag without a readable file is cleared.
                  if (!(storageReadable && activity.cachedFileExists(entry.filePath))) {
                    activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                  // State DOWNLOADED without the flag becomes flagged when the file exists, or
                  // falls back to NONE when it does not.
                  if (storageReadable && activity.cachedFileExists(entry.filePath)) {
                    activity.cacheService.setItemFlag(uri, true);
                  }
                  else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = entry.state;
                // Queued remote, non-live tracks are queued again only while the network is
                // connected.
                if (networkConnected && (state == CacheItem.CacheState.QUEUED)) {
                  if (track.isRemote() && !track.source.isLive()) {
                    activity.cacheService.queueDownload(track.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingThis || !isCurrent)) {
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (playingThis && isCurrent) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                                 : CacheItem.CacheState.PLAYING;
                }
                else {
                  // The current track is left unchanged unless the service is playing or paused.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemState(uri, newState);
                changed = true;
              }
            }
          }

        }
        else {

          int size = activity.playlist.size();
          changed = false;

          for (int index = 0; (index < size) && !isCancelled(); index++) {
            AudioItem track = activity.playlist.itemAt(index);
            if (track != null) {
              String uri = track.uri;
              if (activity.cacheService.isItemKnown(uri)) {
                CacheItem entry = activity.cacheService.getItem(uri);
                if (entry.downloaded) {
                  if (storageReadable && activity.cachedFileExists(entry.filePath)) {
                    // In this branch an entry that is already consistent is skipped and does not
                    // count as a change.
                    continue;
                  }
                  activity.cacheService.setItemFlag(uri, false);
                }
                else {
                  if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReadable && activity.cachedFileExists(entry.filePath)) {
                    activity.cacheService.setItemFlag(uri, true);
                  }
                  else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }

        }

      }

      // The Boolean reaches onPostExecute, which redraws the rows only when something changed.
      return changed;

    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {

      Boolean changed = (Boolean)result;

      // The result is checked against cancellation again, since the task may have been cancelled
      // after doInBackground returned.
      if (!isCancelled() && changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }

  }


  //---------------------------------------------------------------------------
  // Static inner classes
  
  
  public static class RemoteInfoListener
    implements RemoteInfoTask.Listener {
  
    private Audio587221 activity;
    private AudioItem item;
  
    /**
     * Holds the activity and the item so results can be shown for the right track.
     */
    public RemoteInfoListener(Audio587221 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
  
    /**
     * Cancellation is handled on the activity's handler: the progress dialog is removed and the
     * task reference cleared.
     */
    public void onCancelled() {
      if (activity.handler != null) {
        activity.handler.post(new Runnable() { 
          @Override
          public void run() {
            activity.removeDialog(Audio587221.DIALOG_GETTING_RESULT);           
            activity.trackInfoTask = null;
          }
        });
      }
    }
  
    public void onResult(DownloadResult result) {      
      // showTrackInfo posts its own work to the handler, so this can be called from any thread.
      activity.showTrackInfo(item, result);           
    }
    
  }
  
  
  /**
   * Posted when an asset cannot be opened: it closes the progress dialog and shows the track info
   * with the empty result, that is, the title and description only.
   */
  public static class AssetFailureRunnable 
    implements Runnable {
    
    private Audio587221 activity;
    private AudioItem item;

    public AssetFailureRunnable(Audio587221 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public void run() {      
      activity.removeDialog(Audio587221.DIALOG_GETTING_RESULT); 
      activity.showTrackInfo(item, DownloadResult.empty());  
    }
    
  }

  
  /**
   * Posted when the progress dialog has no pending item: it only removes the dialog.
   */
  public static class NoTrackInfoRunnable 
    implements Runnable {
  
    private Audio587221 activity;
  
    public NoTrackInfoRunnable(Audio587221 activity) {
      this.activity = activity;
    }
    
    @Override
    public void run() {      
      activity.removeDialog(Audio587221.DIALOG_GETTING_RESULT);           
    }
    
  }
  
  
  /**
   * The listener for live-stream info. It works like RemoteInfoListener: cancellation closes the
   * progress dialog on the handler, and a result goes to showTrackInfo.
   */
  public static class StreamInfoListener
    implements StreamInfoTask.Listener {
  
    private Audio587221 activity;
    private AudioItem item;
  
    public StreamInfoListener(Audio587221 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
  
    public void onCancelled() {
      if (activity.handler != null) {
        activity.handler.post(new Runnable() { 
          @Override
          public void run() {
            activity.removeDialog(DIALOG_GETTING_RESULT);           
            activity.trackInfoTask = null;
          }
        });
      }
    }
  
    public void onResult(DownloadResult result) {      
      activity.showTrackInfo(item, result);           
    }
    
  }



  //---------------------------------------------------------------------------
  // Constants
  
  private static final String
    AUDIO_PLAYLIST_LOADED     = "com.dralerio.dangdutpanturaoffline.Audio587221.PlaylistManager.broadcast.PLAYLIST_LOADED",
    AUDIO_PLAYLIST_NOT_LOADED = "com.dralerio.dangdutpanturaoffline.Audio587221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
    AUDIO_PLAYLIST_SAVED      = "com.dralerio.dangdutpanturaoffline.Audio587221.PlaylistManager.broadcast.PLAYLIST_SAVED",
    AUDIO_PLAYLIST_EXPANDED   = "com.dralerio.dangdutpanturaoffline.Audio587221.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
    AUDIO_ERROR               = "com.dralerio.dangdutpanturaoffline.Audio587221.PlaylistManager.broadcast.ERROR";

  /**
   * Actions and extras understood by Audio587221_PlaylistManager. The broadcasts above are the
   * manager's answers, and both sets must stay in step with it.
   */
  private static final String
    PM_ACTION_LOAD                = "com.dralerio.dangdutpanturaoffline.Audio587221.PlaylistManager.action.LOAD",
    PM_ACTION_EXPAND              = "com.dralerio.dangdutpanturaoffline.Audio587221.PlaylistManager.action.EXPAND",
    PM_ACTION_SAVE                = "com.dralerio.dangdutpanturaoffline.Audio587221.PlaylistManager.action.SAVE",
    PM_EXTRA_FILENAME             = "com.dralerio.dangdutpanturaoffline.PlaylistManager.extra.FILENAME",
    PM_EXTRA_MAX_AGE_MILLISECS    = "com.dralerio.dangdutpanturaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
    PM_EXTRA_FILES_RES_ID         = "com.dralerio.dangdutpanturaoffline.PlaylistManager.extra.FILES_RES_ID",
    PM_EXTRA_TITLES_RES_ID        = "com.dralerio.dangdutpanturaoffline.PlaylistManager.extra.TITLES_RES_ID",
    PM_EXTRA_DESCRIPTIONS_RES_ID  = "com.dralerio.dangdutpanturaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    PM_EXTRA_TRACK_TYPES_RES_ID   = "com.dralerio.dangdutpanturaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    PM_EXTRA_SAVE_AFTER_EXPANDING = "com.dralerio.dangdutpanturaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    PM_EXTRA_STATUS               = "com.dralerio.dangdutpanturaoffline.PlaylistManager.extra.STATUS";

  /**
   * Actions, extras and broadcast names exchanged with AudioService; the receiver's IntentFilter
   * in onStart lists the broadcast names.
   */
  private static final String
    ACTION_PLAY                        = "com.dralerio.dangdutpanturaoffline.audio.action.PLAY",
    ACTION_START                       = "com.dralerio.dangdutpanturaoffline.audio.action.START",
    EXTRA_TRACK_INDEX                  = "com.dralerio.dangdutpanturaoffline.extra.TRACK_INDEX",
    EXTRA_PLAYER_TYPE                  = "com.dralerio.dangdutpanturaoffline.extra.PLAYER_TYPE",
    EXTRA_PLAYLIST_ID                  = "com.dralerio.dangdutpanturaoffline.extra.PLAYLIST_ID",
    EXTRA_PLAYLIST_MANAGER_PREFIX      = "com.dralerio.dangdutpanturaoffline.extra.PLAYLIST_MANAGER_PREFIX",
    EXTRA_TITLE                        = "com.dralerio.dangdutpanturaoffline.extra.TITLE",
    EXTRA_PLAYLIST_LOAD_INTENT         = "com.dralerio.dangdutpanturaoffline.extra.PLAYLIST_LOAD_INTENT",
    EXTRA_STATE                        = "com.dralerio.dangdutpanturaoffline.extra.STATE",
    EXTRA_SEEK_POSITION                = "com.dralerio.dangdutpanturaoffline.extra.SEEK_POSITION",
    EXTRA_NOW_PLAYING_TEXT             = "com.dralerio.dangdutpanturaoffline.extra.NOW_PLAYING_TEXT",
    EXTRA_ERROR_MESSAGE                = "com.dralerio.dangdutpanturaoffline.extra.ERROR_MESSAGE",
    BROADCAST_STATE_CHANGED            = "com.dralerio.dangdutpanturaoffline.broadcast.STATE_CHANGED",
    BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dralerio.dangdutpanturaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED",
    BROADCAST_POSITION_CHANGED         = "com.dralerio.dangdutpanturaoffline.broadcast.POSITION_CHANGED",
    BROADCAST_TRACK_CHANGED            = "com.dralerio.dangdutpanturaoffline.broadcast.TRACK_CHANGED",
    BROADCAST_ERROR                    = "com.dralerio.dangdutpanturaoffline.broadcast.ERROR";

  /**
   * Actions and extras for AudioCacheService, used only when the service is not bound.
   */
  private static final String
    ACTION_CACHE_START    = "com.example.dangdutpanturaoffline.AudioCache.action.START",
    ACTION_CACHE_DOWNLOAD = "com.example.dangdutpanturaoffline.AudioCache.action.DOWNLOAD",
    ACTION_CACHE_DELETE   = "com.example.dangdutpanturaoffline.AudioCache.action.DELETE",
    EXTRA_FROM_URI        = "com.example.dangdutpanturaoffline.extra.FROM_URI",
    EXTRA_AUTOPLAY        = "com.example.dangdutpanturaoffline.extra.AUTOPLAY",
    EXTRA_AUTOPLAY_INTENT = "com.example.dangdutpanturaoffline.extra.AUTOPLAY_INTENT";

  /**
   * Extras sent to SetRingtoneService, and its result broadcasts that SetRingtoneReceiver listens
   * for.
   */
  private static final String
    RINGTONE_SET                 = "com.dralerio.dangdutpanturaoffline.SetRingtoneService.RINGTONE_SET",
    RINGTONE_ERROR               = "com.dralerio.dangdutpanturaoffline.SetRingtoneService.ERROR",
    RINGTONE_EXTRA_AUDIO_ITEM    = "com.dralerio.dangdutpanturaoffline.SetRingtoneService.AUDIO_ITEM",
    RINGTONE_EXTRA_AUDIO_FOLDER  = "com.dralerio.dangdutpanturaoffline.SetRingtoneService.AUDIO_FOLDER",
    RINGTONE_EXTRA_RINGTONE_TYPE = "com.dralerio.dangdutpanturaoffline.SetRingtoneService.RINGTONE_TYPE";

  /**
   * Keys in the file from getAudioPreferences; each holds an enum constant name.
   */
  private static final String
    PREF_PLAYLIST_MODE = "PLAYLIST_MODE",
    PREF_REPEAT_MODE   = "REPEAT_MODE";

  /**
   * The cache index file that the cache service selects on connect.
   */
  public static final String
    INDEX_FILENAME = "audio_cache.dat";
    
  /**
   * CACHE_KEY goes into every PlaylistExpander built here, and FILENAME is the saved playlist file
   * the manager loads and saves.
   */
  private static final String  
    CACHE_KEY = "Audio587221/playlist_1",
    FILENAME  = "Audio587221_playlist.json";
  
  protected static final String
    NOTIFICATION_ARG = "fromNotification";
   
  /**
   * The intent extra with the row to auto-play; onCreate reads it with -1 as default.
   */
  private static final String
    EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

  // Context menu groups; the sound-setting groups double as permission request codes.

  private static final int
    ID_SET_RINGTONE            = 1,
    ID_SET_NOTIFICATION        = 2,
    ID_SET_ALARM               = 3,
    ID_SHARE                   = 4,
    ID_TRACK_INFO              = 6,
    ID_DOWNLOAD_AND_PLAY       = 11,
    ID_DOWNLOAD                = 12,
    ID_CANCEL_DOWNLOAD         = 13,
    ID_LIST_ITEM_PLAY          = 14,
    ID_LIST_ITEM_SELECTED      = 15,
    ID_LIST_ITEM_PAUSE         = 16,
    ID_LIST_ITEM_STOP          = 17,
    ID_LIST_ITEM_SEEK_TO_START = 18,
    ID_DOWNLOADED_FILES_DELETE = 19;

  /**
   * Identifies the return from the write-settings screen in onActivityResult; it lies outside the
   * group ids 1 to 3 used as permission request codes.
   */
  private static final int
    REQUEST_WRITE_SETTINGS = 50;

  /**
   * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog; the static
   * listeners use them to remove the progress dialog.
   */
  static final int
    DIALOG_TRACK_INFO      = 2,
    DIALOG_GETTING_RESULT  = 3;

  /**
   * Milliseconds per second, used as the delay of the progress updater.
   */
  private static final int
    SEC = 1000;

}
