/*
 * Shows one playlist of audio tracks with transport controls (play, pause, stop, previous, next,
 * seek bar, shuffle and repeat) and per-row context actions: set as ringtone, notification or
 * alarm sound, share, track info, and cache download, cancel or delete. onStart binds AudioService
 * and AudioCacheService and registers receivers for player, playlist-manager and ringtone
 * broadcasts; onStop undoes all of it. The playlist is either built at once from resource arrays
 * in onCreate or loaded and expanded through Audio283914_PlaylistManager, whose broadcasts replace
 * the playlist field and hand it to the service through syncServicePlaylist. Each player state
 * broadcast for this playlist redraws the list and starts a CacheSyncTask, which mirrors play
 * state and file presence into the cache service off the main thread. Shuffle and repeat modes
 * live in shared preferences and are read back through loadShuffleMode and loadRepeatMode rather
 * than kept in fields.
 */
package com.mivorio.dev676590.app682354;

import android.Manifest;
import android.app.Dialog;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter. Row indexes reported by the adapter are playlist
 * indexes, and they travel on as context menu item ids.
 */
public class Audio283914 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.AdapterClickListener, AudioListAdapter.AdapterContextListener
{
   // region Inner classes

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // This check wraps every action, so state, position, title and error broadcasts are all
         // dropped while the service is bound to no playlist or to a different one. Another
         // activity's playback therefore never moves this seek bar or title.
         if (isPlayingPlaylist())
         {
            if ("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED".equals(action))
            {
               // The broadcast must carry a state name that matches a PlaybackState constant,
               // because Enum.valueOf throws for any other value, null included.
               String stateValue = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.STATE");
               intent.getIntExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
               switch (state)
               {
                  case Stopped:
                  {
                     // onStop sets seekBar to null, so the view is looked up again before the
                     // position can be reset.
                     if (seekBar == null)
                     {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                     }
                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }
                     // A stop rewinds the display to the start: progress 0 and the label "0:00".
                     setCurrentTime("0:00");

                     // Passing false hides the pause button and shows play, whatever
                     // isPlayingPlaylist returns.
                     updatePlayPauseButtons(false);

                     // Stopping the blink timer could leave the label in its invisible phase, so
                     // it is forced visible afterwards. Playing and Preparing do the same below.
                     if (blinkHandler != null && currentTimeView != null)
                     {
                        blinkHandler.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     // Blanks the title after a stop, unless it already reads the no-track text.
                     // The NOW_PLAYING_TEXT_CHANGED branch below follows the same rule.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     {
                        setTitle("");
                     }
                     break;
                  }
                  case Playing:
                  {
                     // updateSeekBar reads the duration and position from the service. It also
                     // starts the one-second progress updater, because the service now reports
                     // that it is playing.
                     updateSeekBar();
                     updatePlayPauseButtons(true);

                     if (blinkHandler != null && currentTimeView != null)
                     {
                        blinkHandler.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  }
                  case Paused:
                  {
                     // Pausing shows the play button and starts blinking the current time label.
                     // The label keeps blinking until a Stopped, Playing or Preparing broadcast
                     // stops the timer.
                     updatePlayPauseButtons(false);
                     if (blinkHandler != null)
                     {
                        blinkHandler.start();
                     }
                     break;
                  }
                  case Preparing:
                  {
                     // While a track is being prepared, the title comes from the service. The
                     // pause button is shown (true), and the position is rewound to zero as with
                     // Stopped.
                     if (audioService != null)
                     {
                        setTitle(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);

                     if (blinkHandler != null && currentTimeView != null)
                     {
                        blinkHandler.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }
                     setCurrentTime("0:00");
                     break;
                  }
                  default:
                  {
                     break;
                  }
               }
               // The list is redrawn after every state broadcast, so rows that show play state or
               // cache state pick up the change.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }

               // Brings the cache states in line with the player, and downloads queued tracks.
               if (cacheTask != null)
               {
                  // Any sync pass still running is cancelled so that only one pass works at a
                  // time. A new task object is needed each time because an AsyncTask instance can
                  // be executed only once.
                  cacheTask.cancel(true);
               }
               cacheTask = new CacheSyncTask();
               // The task reads the playlist, both services and the recycler view through this
               // reference, so it must be set before execute.
               cacheTask.activity = Audio283914.this;
               cacheTask.execute();
            }
            else if ("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  // The position extra defaults to 0 when it is missing. The same value drives the
                  // bar and, formatted by TimeFormatter, the current time label.
                  int position = intent.getIntExtra("com.mivorio.dev676590.app682354.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
            }
            else if ("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String playingText = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.NOW_PLAYING_TEXT");
               // Non-empty text is shown, but it is replaced with "" while the service is stopped
               // and the title is not the no-track text. Null or empty text shows the no-track
               // string instead.
               if (playingText != null && playingText.length() != 0)
               {
                  // Clear the status text while the service is stopped.
                  if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     playingText = "";
                  }
               }
               else
               {
                  playingText = getString(R.string.no_track);
               }
               setTitle(playingText);
            }
            else if ("com.mivorio.dev676590.app682354.broadcast.ERROR".equals(action))
            {
               String errorMessage = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE");
               // A broadcast without a message leaves the current title in place.
               if (errorMessage != null)
               {
                  setTitle(errorMessage);
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Handles the playlist manager's replies. A loaded or expanded playlist is not carried in the
    * intent; it is fetched from the manager's static getPlaylist.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist field is replaced, so it compares the service's list
            // with the old playlist. It is also true when the service holds no playlist, and false
            // while the service is unbound.
            boolean samePlaylist = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            // The modes come from preferences and override whatever the loaded file held, so the
            // user's current choice survives a reload.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            Playlist loadedPlaylist = Audio283914_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Moves the service's current track index and playback state onto the new list,
               // then gives it to the service, unless the service is playing a different playlist.
               syncServicePlaylist(playlist);

               refreshPlaylistView();
               updateShuffleIcon(loadShuffleMode());
               updateRepeatIcon(loadRepeatMode());

               // Only the load path saves here. The expand path below does not call savePlaylist,
               // because expandPlaylist already sends the SAVE_AFTER_EXPANDING extra.
               savePlaylist();

               // samePlaylist can be true only with a bound service, so audioService is not null
               // inside this block.
               if (samePlaylist)
               {
                  // Make sure we replaced the service player with the new one.
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }

               updateSeekBar();
               // After a reload into a paused service on this playlist, the time label starts
               // blinking, as it would on a Paused state broadcast.
               if (audioService != null && isPlayingPlaylist() &&
                     audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (blinkHandler != null)
                  {
                     blinkHandler.start();
                  }
               }
            }
         }
         else if ("com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // When no saved playlist could be loaded, one is built from the resource arrays
            // through the expansion path.
            expandPlaylist();
         }
         else if ("com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean samePlaylist = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            Playlist loadedPlaylist = Audio283914_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();
               updateShuffleIcon(loadShuffleMode());
               updateRepeatIcon(loadRepeatMode());

               if (samePlaylist)
               {
                  // Make sure we replaced the service player with the new one.
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }
            // The spinner stops even when the manager returned no playlist, so a failed expansion
            // does not leave the refresh action spinning.
            stopRefreshSpinner();
         }
         else if ("com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // No response is needed when the playlist is saved.
         }
         else if ("com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusValue = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS");
            // A missing status extra gives null and nothing happens. A status name with no
            // matching PlaylistStatus constant makes valueOf throw.
            PlaylistStatus status = (statusValue != null) ? PlaylistStatus.valueOf(statusValue) : null;
            if (status != null)
            {
               switch (status)
               {
                  // Only an expansion failure needs handling: it stops the spinner that
                  // expandPlaylist started.
                  case ERROR_EXPANDING:
                  {
                     stopRefreshSpinner();
                     break;
                  }
                  default:
                  {
                     break;
                  }
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Background pass over every track in the playlist. For each track it brings the cache
    * service's record in line with file presence and the player's state, and it reports whether
    * the list needs a redraw. The AsyncTask is raw, so the result travels as an Object holding a
    * Boolean.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Set by whoever creates the task, before execute. Both doInBackground and onPostExecute go
       * through it.
       */
      Audio283914 activity;

      @Override
      protected final Object doInBackground(Object[] objects)
      {
         boolean needRefresh;
         // The playlist is read once, so a replacement on the main thread does not affect this pass.
         Playlist playlist = activity.playlist;

         // If the service is in play, mirror its play state into the cache.
         if (playlist != null && activity.cacheService != null)
         {
            // Both cache preferences are read once per pass, so a change made mid-pass takes
            // effect on the next pass.
            boolean preserveCached = CachePreferences.isCachingEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               boolean playingThis = playlist.isSameAs(activity.audioService.getPlaylist());
               // When another playlist is playing, there is no meaningful current item here.
               // isItemOnAir is only acted on together with playingThis, so the AudioItem.empty()
               // value does not mark any row as on air.
               AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int trackCount = playlist.size();
               needRefresh = false;
               // The loop checks isCancelled on each step, so a cancel from onStop or from a newer
               // state broadcast ends the pass early.
               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem trackItem = playlist.getItem(i);
                  if (trackItem != null)
                  {
                     String trackUri = trackItem.uri;
                     boolean isItemOnAir = trackItem.isSameAs(currentItem);
                     if (activity.cacheService.contains(trackUri))
                     {
                        CacheItem currentCacheItem = activity.cacheService.getItem(trackUri);

                        // Reset the cached state if the file went away or cached files are not kept.
                        if (currentCacheItem.downloaded && !(preserveCached && activity.cacheService != null && trackUri != null && trackUri.length() > 0 && new File(activity.cacheService.getPath(trackUri)).exists()))
                        {
                           activity.cacheService.setAvailable(trackUri, false);
                           needRefresh = true;
                        }

                        CacheItem.CacheState cacheState = currentCacheItem.state;
                        // Queued entries start downloading only with auto-download on, and only
                        // for cacheable, non-live tracks. The flags (false, false) match the plain
                        // download of context group 12.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (trackItem.isCacheable() && !trackItem.source.isLiveStream())
                           {
                              activity.cacheService.download(trackItem.uri, false, false);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                              && (!playingThis || !isItemOnAir))
                        {
                           // A row still labelled PLAYING or STREAMING is set to STOPPED unless it
                           // is the on-air track of this playlist. This keeps a single active row.
                           activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                           needRefresh = true;
                        }
                     }
                     // The on-air track takes its label from the service: STREAMING or PLAYING
                     // while playing, PAUSED while paused. Any other service state leaves the
                     // label unchanged.
                     if (playingThis && isItemOnAir)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                              needRefresh = true;
                           }
                           else
                           {
                              activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                              needRefresh = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                           needRefresh = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // No audio service. Only mark tracks as not cached where needed.
               int trackCount = playlist.size();
               needRefresh = false;
               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem cacheItem = playlist.getItem(i);
                  if (cacheItem != null)
                  {
                     String trackUri = cacheItem.uri;
                     if (activity.cacheService.contains(trackUri) && activity.cacheService.getItem(trackUri).downloaded
                           && !(preserveCached && activity.cacheService != null && trackUri != null && trackUri.length() > 0 && new File(activity.cacheService.getPath(trackUri)).exists()))
                     {
                        activity.cacheService.setAvailable(trackUri, false);
                        needRefresh = true;
                     }
                  }
               }
            }
         }
         else
         {
            if (playlist != null)
            {
               AudioCacheService svc = activity.cacheService;
            }
            // Without a bound cache service there is nothing to reconcile, so the pass reports no
            // change.
            needRefresh = false;
         }

         // Boxed because the raw AsyncTask result is an Object. onPostExecute unboxes it with a
         // cast.
         return new Boolean(needRefresh);
      }

      @Override
      protected final void onPostExecute(Object o)
      {
         Boolean needRefresh = (Boolean)o;
         // Redraws only for a pass that changed something and was not cancelled. A cancelled
         // AsyncTask gets onCancelled instead of onPostExecute, so the isCancelled test is a
         // second guard.
         if (!isCancelled() && needRefresh && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled()
      {
      }
   }

   // endregion

   // region Activity override methods

   private void handleStoragePermission(final int requestCode, final int itemIndex)
   {
      pendingType = requestCode;
      pendingItemIndex = itemIndex;
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener onPositiveClick = new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialogInterface, int i)
               {
                  switch (i)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        ActivityCompat.requestPermissions(Audio283914.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingType);
                        break;
                     }
                     default:
                     {
                        // showChoiceDialog wires this listener to both buttons, so every button
                        // other than the positive one is a refusal and clears the pending request.
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                     }
                  }
               }
            };
            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialogInterface)
               {
                  // Dismissing with back or a touch outside also clears the pending request, so a
                  // later result cannot act on a stale row.
                  pendingType = -1;
                  pendingItemIndex = -1;
               }
            };

            showChoiceDialog(message, onPositiveClick, onCancel);
         }
         else
         {
            // The answer comes back in onRequestPermissionsResult with this same requestCode.
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }
      }
      else
      {
         // Perform the needed update.
         switch (requestCode)
         {
            case 1:
            {
               setAsSound(itemIndex, 1);
               break;
            }
            case 2:
            {
               setAsSound(itemIndex, 2);
               break;
            }
            case 3:
            {
               setAsSound(itemIndex, 4);
               break;
            }
            default:
            {
               break;
            }
         }
         // Cleared after use so that a later onActivityResult for code 50 does not repeat the
         // action.
         pendingType = -1;
         pendingItemIndex = -1;
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions, int[] grantResults)
   {
      // The result does not say which row the request was for, so the row comes from
      // pendingItemIndex, stored by handleStoragePermission. Codes 1 to 3 map to sound types 1, 2
      // and 4, as there.
      switch (requestCode)
      {
         case 1:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingItemIndex, 1);
            }
            break;
         }
         case 2:
         {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingItemIndex, 2);
            }
            break;
         }
         case 3:
         {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingItemIndex, 4);
            }
            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }
      // The pending request is cleared whatever the outcome, denial included.
      pendingType = -1;
      pendingItemIndex = -1;
   }

   /**
    * Below API 23 (M) this always returns true, since runtime checks of the write-settings grant
    * exist only from M onward. From M it asks Settings.System.canWrite.
    */
   private boolean canWriteSettings()
   {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         result = Settings.System.canWrite(this);
      }
      return result;
   }

   /**
    * Stores the pending request and shows an explanation. The positive button opens the system
    * write-settings screen with request code 50, and onActivityResult continues from there.
    */
   private void requestWriteSettings(final int requestCode, final int itemIndex)
   {
      pendingType = requestCode;
      pendingItemIndex = itemIndex;

      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener onPositiveClick = new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dialogInterface, int i)
         {
            switch (i)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI opens the write-settings screen for this app's own entry.
                  intent.setData(Uri.parse("package:com.mivorio.dev676590.app682354"));
                  Audio283914.this.startActivityForResult(intent, 50);
                  break;
               }
               default:
               {
                  pendingType = -1;
                  pendingItemIndex = -1;
                  break;
               }
            }
         }
      };
      DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dialogInterface)
         {
            pendingType = -1;
            pendingItemIndex = -1;
         }
      };

      showChoiceDialog(message, onPositiveClick, onCancel);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Code 50 comes from requestWriteSettings. If the grant is now present and a request is
      // pending, the flow continues to the storage permission, so one sound action can need two
      // grants in a row. Otherwise the pending request is dropped.
      switch (requestCode)
      {
         case 50:
         {
            if (canWriteSettings())
            {
               if (pendingType != -1 && pendingItemIndex != -1)
               {
                  handleStoragePermission(pendingType, pendingItemIndex);
               }
            }
            else
            {
               pendingType = -1;
               pendingItemIndex = -1;
            }
            break;
         }
      }
      // super runs for every request code, including 50.
      super.onActivityResult(requestCode, resultCode, data);
   }

   // endregion

   // region Event handlers

   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int viewId = v.getId();
         if (viewId == R.id.play)
         {
            if (audioService != null)
            {
               // Play first gives the service this playlist, so playback switches to it even if
               // the service was playing another list. The retry counter is reset.
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Without a playlist, track index 0 is sent.
               int track = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", track);
               intent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
               startService(intent);
               getAnalyticsEvent();
               getActivityTitleForAnalytics();
            }
         }
         else if (viewId == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.prev)
         {
            // When the service plays this playlist, the service moves to the previous track.
            // Otherwise only the local current index moves and the list redraws, without starting
            // playback. The next button below follows the same rule.
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (viewId == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (viewId == R.id.indicator_shuffle)
         {
            Playlist.ShuffleMode mode = loadShuffleMode();
            // A toggle: SEQUENTIAL becomes SHUFFLE, and any other stored mode becomes SEQUENTIAL.
            // Each branch shows its toast through setPlaylistMode.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (viewId == R.id.indicator_repeat)
         {
            Playlist.RepeatMode mode = loadRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch (mode)
            {
               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               }
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               }
               default:
               {
                  break;
               }
            }
         }
      }
   }

   /**
    * The group id selects the action. The item id is the playlist row index set when the menu was
    * built. Items with id -1 and unknown groups go to super; everything else returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();
      boolean result;
      if (itemId != -1)
      {
         switch (item.getGroupId())
         {
            case 1:
            {
               // Sound actions act only while their feature flag is on. Write-settings access is
               // checked first; when it is missing, the storage step runs later from
               // onActivityResult.
               if (ringtoneEnabled)
               {
                  if (canWriteSettings())
                  {
                     handleStoragePermission(1, itemId);
                  }
                  else
                  {
                     requestWriteSettings(1, itemId);
                  }
               }
               break;
            }
            case 2:
            {
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                  {
                     handleStoragePermission(2, itemId);
                  }
                  else
                  {
                     requestWriteSettings(2, itemId);
                  }
               }
               break;
            }
            case 3:
            {
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                  {
                     handleStoragePermission(3, itemId);
                  }
                  else
                  {
                     requestWriteSettings(3, itemId);
                  }
               }
               break;
            }
            case 4:
            {
               // Shares the describeItem text for the row, or the "listening to" text with the app
               // label when describeItem returns "" (no title and no URI).
               if (shareEnabled)
               {
                  Intent intent;
                  if (playlist != null)
                  {
                     AudioItem trackItem = playlist.getItem(itemId);
                     if (trackItem != null)
                     {
                        String text = describeItem(trackItem);
                        String shareText = text.length() == 0
                              ? getString(R.string.listening_to, AppLabels.getLabel(this, toolbarThemeId)) : text;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     intent = null;
                  }
                  if (intent != null)
                  {
                     startActivity(intent);
                  }
               }
               break;
            }
            case 6:
            {
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(itemId);
                  if (trackItem != null)
                  {
                     trackItem.source.isLiveStream();
                     // The item is stored for onPrepareDialog, which starts the fetch once
                     // progress dialog 3 is prepared.
                     pendingInfoItem = trackItem;
                     showDialog(3);
                  }
               }
               break;
            }
            case 11:
            {
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(itemId);
                  // Group 11 downloads with autoplay and group 12 without. Both skip tracks that
                  // are not cacheable and live streams. Without a bound cache service, the same
                  // request goes to AudioCacheService as a DOWNLOAD intent with FROM_URI and
                  // AUTOPLAY extras.
                  if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(trackItem.uri, false, true);
                     }
                     else
                     {
                        Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", true);
                        startService(intent);
                     }
                     getAnalyticsEvent();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            }
            case 12:
            {
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(itemId);
                  if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(trackItem.uri, false, false);
                     }
                     else
                     {
                        Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            }
            case 13:
            {
               // Cancelling needs the bound cache service. There is no intent fallback, so nothing
               // happens while it is unbound.
               if (playlist != null && cacheService != null)
               {
                  AudioItem trackItem = playlist.getItem(itemId);
                  if (trackItem != null)
                  {
                     cacheService.cancelDownload(trackItem.uri);
                  }
               }
               break;
            }
            case 14:
            case 15:
            {
               // Groups 14 and 15 both play the selected row.
               playTrack(itemId);
               getAnalyticsEvent();
               getActivityTitleForAnalytics();
               break;
            }
            case 16:
            {
               // Pause (16) and stop (17) act only when the row is the current track of the
               // playlist the service is playing. Autoplay is turned off before the command is
               // sent.
               if (audioService != null && playlist != null
                     && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
               {
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
               break;
            }
            case 17:
            {
               if (audioService != null && playlist != null
                     && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
               {
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
               break;
            }
            case 18:
            {
               if (audioService != null && playlist != null)
               {
                  boolean changed;
                  // Rewinding the service's current track seeks to 0 and zeroes its cached
                  // progress. For any other row only the cached progress is zeroed. With no cache
                  // service and a non-current row nothing changes, and the list is not redrawn.
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                  {
                     audioService.retryCount = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null)
                     {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                     }
                     changed = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setProgress(playlist.getUri(itemId), 0);
                     changed = true;
                  }
                  else
                  {
                     changed = false;
                  }
                  if (changed)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            case 19:
            {
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(itemId);
                  if (trackItem != null)
                  {
                     if (cacheService != null)
                     {
                        // Deletes the cached file directly when the cache service is bound,
                        // otherwise through a DELETE intent.
                        cacheService.deleteCachedFile(trackItem.uri);
                     }
                     else
                     {
                        Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            }
            default:
            {
               return super.onContextItemSelected(item);
            }
         }
         result = true;
      }
      else
      {
         result = super.onContextItemSelected(item);
      }
      return result;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio283914_activity_title);

      // The music controls live in a stub. setInflatedId(NO_ID) lets the inflated layout keep its
      // own id, so later lookups by id find the inflated views rather than an id assigned by the
      // stub.
      final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // The recycler view is used without a null check here and throughout.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (toolbarThemeId == -1)
      {
         toolbarThemeId = AppLabels.getLabelId(this);
      }

      // Restore instance state.
      boolean infoPending;
      if (savedInstanceState != null)
      {
         // Restores the info dialog's text and scroll, the title, and the refresh flags.
         // infoPending is true when the dialog was open or a fetch was under way.
         showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         infoPending = pendingInfoItem != null || showingInfo;

         infoTitle = savedInstanceState.getString("TrackInfoTitle");
         infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         infoArtist = savedInstanceState.getString("TrackInfoArtist");
         infoYear = savedInstanceState.getString("TrackInfoYear");
         infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         infoDescription = savedInstanceState.getString("TrackInfoDescription");
         infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTitle(statusText);
         }
         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         infoPending = false;
      }

      reloadPending = false;
      // While the manager is busy loading, the playlist arrives later through
      // PlaylistManagerReceiver. Otherwise the source is decided here.
      if (!Audio283914_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio283914_track_types, R.array.Audio283914_track_files);
         if (playlistExpandable)
         {
            needRefresh = true;
            // The age limit sent to the manager depends on the info dialog: 86400000 when it was
            // neither open nor pending, 0 otherwise. The manager then replies with PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED.
            loadPlaylistIfStale(!showingInfo && !infoPending ? 86400000L : 0L);
         }
         else
         {
            // Build the playlist directly from the track resources.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // A list that cannot be expanded is built at once from the four resource arrays, with
            // modes from preferences, and shown right away without the manager.
            expander.id = "Audio283914/playlist_682354_676590_283914";
            Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio283914_track_files, R.array.Audio283914_track_titles, R.array.Audio283914_track_descriptions, R.array.Audio283914_track_types);
            loaded.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
            loaded.shuffleMode = loadShuffleMode();
            loaded.repeatMode = loadRepeatMode();
            loaded.className = getClass().getName();
            playlist = loaded.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // A fresh start during a load recomputes expandability so the refresh action can appear.
         // A recreated instance keeps the flags restored from the bundle.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio283914_track_types, R.array.Audio283914_track_files);
            needRefresh = playlistExpandable;
         }
         if (Audio283914_PlaylistManager.isExpanding(this))
         {
            // If expansion is still running, the spinner is resumed. It starts once the menu
            // supplies refreshItem.
            startRefreshSpinner();
         }
      }

      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         screenRotation = display.getRotation();
      }

      // -1 makes applyColors take the text colors from the toolbar theme.
      applyColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog result;
      // Dialog 2 shows the track info and dialog 3 is the progress shown while it is fetched. Both
      // are created once and reused until removeDialog discards them.
      switch (id)
      {
         case 2:
         {
            // Track info dialog. Its fields are filled in onPrepareDialog.
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            result = new android.app.AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(infoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int id)
                     {
                        showingInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override public void onCancel(DialogInterface dialog)
                     {
                        showingInfo = false;
                     }
                  })
                  .create();
            break;
         }
         case 3:
         {
            // Progress dialog shown while the track info is fetched.
            ProgressDialog dlg = new ProgressDialog(this);
            result = dlg;
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog(3) builds it anew and onPrepareDialog starts a fresh fetch. Nothing
            // happens when no task is running.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }
         default:
         {
            result = super.onCreateDialog(id);
            break;
         }
      }
      return result;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // When visible, the share item is forced into the toolbar with its icon. Otherwise it is
      // removed from the menu.
      if (shareVisible)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable playlists. refreshItem is captured so the
      // spinner can expand its action view, and a spin requested before the menu existed starts
      // now.
      if (needRefresh)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshSpinning)
         {
            startRefreshSpinner();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onDestroy()
   {
      // Cancels any running info fetch, drops the service reference and stops blinking, so no
      // callback reaches this instance after destruction.
      super.onDestroy();
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingInfoItem = null;
      audioService = null;
      if (blinkHandler != null)
      {
         blinkHandler.stop();
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result = false;
      int itemId = item.getItemId();
      if (itemId == R.id.goto_current_track)
      {
         // Always answers with the no-current-track toast.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         result = true;
      }
      else if (itemId == R.id.refresh)
      {
         // Refresh saves the list position and playback state first, then asks the manager to
         // rebuild the playlist.
         savePlaybackState();
         expandPlaylist();
         getAnalyticsEvent();
         getActivityTitleForAnalytics();
         result = true;
      }
      else if (itemId == R.id.repeat_mode_all)
      {
         if (playlist != null)
         {
            // Menu repeat choices pass no status text, so no toast is shown. The toolbar button
            // passes one.
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            result = true;
         }
      }
      else if (itemId == R.id.repeat_mode_off)
      {
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            result = true;
         }
      }
      else if (itemId == R.id.repeat_mode_single)
      {
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            result = true;
         }
      }
      else if (itemId == R.id.share)
      {
         // This local variable hides the statusText field, so composing the share text leaves the
         // stored title untouched.
         String statusText = "";

         // Share either the current song, or the current app title if we have stopped playing.
         if (audioService != null && audioService.isPrepared())
         {
            String playingText = audioService.getNowPlayingText();
            if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track)))
            {
               statusText = getString(R.string.listening_to, playingText);
            }
            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null && trackItem.hasShareableUrl())
            {
               if (statusText.length() > 0)
               {
                  statusText += " ";
               }
               statusText += trackItem.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1)
         {
            // When nothing is prepared, the playlist's current item is described instead.
            statusText = describeItem(playlist.getCurrentItem());
         }

         // Otherwise use the application name.
         if (statusText.length() == 0)
         {
            statusText = getString(R.string.listening_to, AppLabels.getLabel(this, toolbarThemeId));
         }

         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, statusText);
         startActivity(intent);
         result = true;
      }
      else if (itemId == R.id.shuffle_mode_off)
      {
         // Neither shuffle choice sets result, so super also receives these items.
         setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      }
      else if (itemId == R.id.shuffle_mode_on)
      {
         setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      }
      else if (itemId == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         result = true;
      }
      // The item goes to super whenever no branch handled it.
      return result || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Save the state associated with this stream.
      savePlaybackState();

      // Reset here and set again by onRetainCustomNonConfigurationInstance when the instance is
      // kept across a configuration change.
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case 2:
         {
            // Fills the dialog only while showingInfo is true and the view exists. Artist, album,
            // year, shoutcast and description are each a group of heading, line and text that is
            // hidden as a whole when the value is null or empty.
            if (showingInfo && infoView != null)
            {
               TextView view = (TextView)infoView.findViewById(R.id.title_text);
               if (view != null)
               {
                  if (infoTitle != null && infoTitle.length() > 0)
                  {
                     view.setText(infoTitle);
                  }
                  else
                  {
                     // An empty or missing title shows a fixed "no title" string rather than
                     // hiding the title row.
                     view.setText(getString(R.string.track_has_no_title));
                  }
               }

               View heading = infoView.findViewById(R.id.artist_heading);
               View line = infoView.findViewById(R.id.artist_line);
               TextView text = (TextView)infoView.findViewById(R.id.artist_text);
               if (infoArtist == null || infoArtist.length() == 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(infoArtist);
                     text.setVisibility(View.VISIBLE);
                  }
               }

               heading = infoView.findViewById(R.id.album_heading);
               line = infoView.findViewById(R.id.album_line);
               text = (TextView)infoView.findViewById(R.id.album_text);
               if (infoAlbum == null || infoAlbum.length() == 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(infoAlbum);
                     text.setVisibility(View.VISIBLE);
                  }
               }

               heading = infoView.findViewById(R.id.year_heading);
               line = infoView.findViewById(R.id.year_line);
               text = (TextView)infoView.findViewById(R.id.year_text);
               if (infoYear == null || infoYear.length() == 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(infoYear);
                     text.setVisibility(View.VISIBLE);
                  }
               }

               heading = infoView.findViewById(R.id.shoutcast_heading);
               line = infoView.findViewById(R.id.shoutcast_line);
               text = (TextView)infoView.findViewById(R.id.shoutcast_text);
               if (infoShoutcast == null || infoShoutcast.length() == 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (text != null)
                  {
                     text.setText(infoShoutcast);
                     text.setVisibility(View.VISIBLE);
                  }
               }

               heading = infoView.findViewById(R.id.description_heading);
               line = infoView.findViewById(R.id.description_line);
               TextView description = (TextView)infoView.findViewById(R.id.description_text);
               if (infoDescription == null || infoDescription.length() == 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (description != null)
                  {
                     description.setVisibility(View.GONE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (description != null)
                  {
                     description.setText(infoDescription);
                     description.setVisibility(View.VISIBLE);
                     // Restore the previous scroll position of the dialog.
                     final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Posted so that scrollTo runs after this prepare call, once the
                        // description text has been set on the view.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, infoScrollY);
                           }
                        });
                     }
                  }
               }
            }
            break;
         }
         // The fetch starts each time the progress dialog is prepared. A null pendingInfoItem
         // removes the dialog and reports the failure instead, posted so that the removal happens
         // after this prepare call returns.
         case 3:
         {
            // Start fetching the info for the pending track.
            final AudioItem trackItem = pendingInfoItem;
            if (trackItem != null)
            {
               // Live streams are fetched only when their URI differs from lastBadHtml. Otherwise
               // the info dialog opens at once with empty shoutcast info.
               if (trackItem.source.isLiveStream())
               {
                  if (isNewHtml(trackItem.uri))
                  {
                     pendingInfoItem = trackItem;
                     Fetcher.FetchListener onFetchComplete = new Audio283914TrackResultListener(this, trackItem);
                     Fetcher downloadTask = new Fetcher(onFetchComplete);
                     infoTask = downloadTask;
                     downloadTask.execute(new String[]{trackItem.uri});
                  }
                  else
                  {
                     showTrackInfo(trackItem, ShoutcastInfo.empty());
                  }
               }
               else
               {
                  pendingInfoItem = trackItem;
                  TrackInfoCallback onMetadataClose = new Audio283914TrackInfoCallback(this, trackItem);
                  // Asset tracks read their metadata from an asset descriptor, with the playlist
                  // folder prefixed when it is set. For example, folder "sounds" and uri "a.mp3"
                  // open "sounds/a.mp3".
                  if (trackItem.isAsset())
                  {
                     AssetMetadataTask task = new AssetMetadataTask(onMetadataClose);
                     infoTask = task;
                     try
                     {
                        String trackName = trackItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String filePath = (folder != null && !"".equals(folder)) ? folder + "/" + trackName : trackName;
                        AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                        task.execute(new AssetFileDescriptor[]{descriptor});
                     }
                     catch (IOException e)
                     {
                        // When the asset cannot be opened, the fetch state is cleared and a
                        // no-info runnable is posted through the handler.
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null)
                        {
                           handler.post(new Audio283914NoTrackInfoRunnable(this, trackItem));
                        }
                     }
                  }
                  else
                  {
                     // Tracks that are not assets have their metadata read from the URI.
                     StreamTrackInfoTask task = new StreamTrackInfoTask(onMetadataClose);
                     infoTask = task;
                     task.execute(new String[]{trackItem.uri});
                  }
               }
            }
            else if (handler != null)
            {
               // Without a pending item, an error runnable is posted. Posting lets the removal of
               // the dialog happen after this prepare call returns.
               handler.post(new Audio283914TrackInfoErrorRunnable(this));
            }
            break;
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Check the menu items that match the current shuffle and repeat modes.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      // Runs each time the menu is shown, so the checked shuffle and repeat entries follow the
      // stored modes.
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            item = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode mode = loadRepeatMode();
            int itemToCheck;
            switch (mode)
            {
               // default shares the OFF branch, so an unexpected mode checks the "off" entry.
               default:
               case OFF:
               {
                  itemToCheck = R.id.repeat_mode_off;
                  break;
               }
               case ONE_TRACK:
               {
                  itemToCheck = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS:
               {
                  itemToCheck = R.id.repeat_mode_all;
                  break;
               }
            }
            item = subMenu.findItem(itemToCheck);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expand the playlist if expansion is allowed.
      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Audio283914_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylistIfStale(86400000L);
         }
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the instance is being retained across a configuration change. onPause resets
      // it.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle bundle)
   {
      super.onSaveInstanceState(bundle);

      // The keys match the ones onCreate reads back. The dialog scroll offset is taken from the
      // live view, and only while the info dialog is showing.
      if (pendingInfoItem != null)
      {
         bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
      }
      bundle.putString("LastBad7Html", lastBadHtml);

      // Save some application state that we use to restore workflow on Activity recreation.
      bundle.putBoolean("ShowingTrackInfo", showingInfo);
      if (showingInfo && infoView != null)
      {
         View scrollView = infoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            infoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", infoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", infoTitle);
      bundle.putString("TrackInfoAlbum", infoAlbum);
      bundle.putString("TrackInfoArtist", infoArtist);
      bundle.putString("TrackInfoYear", infoYear);
      bundle.putString("TrackInfoShoutcast", infoShoutcast);
      bundle.putString("TrackInfoDescription", infoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      bundle.putBoolean("NeedRefreshAction", needRefresh);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
      bundle.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Read on each start, so a preference change is picked up when the activity comes back.
      streamMode = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindPending)
      {
         // Bind to the audio service, creating it if needed.
         bindPending = true;
         Intent intent = new Intent("com.mivorio.dev676590.app682354.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound)
      {
         bindService(new Intent("com.mivorio.dev676590.app682354.AudioCache.action.START", null, this, AudioCacheService.class),
            cacheConnection, Context.BIND_AUTO_CREATE);
         // Set right after bindService rather than on connection, so onStop unbinds a pending
         // cache binding as well.
         cacheBound = true;
      }

      // Each receiver is created and registered only when its field is null. onStop unregisters it
      // and clears the field, so the calls stay paired.
      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev676590.app682354.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            registerReceiver(playlistReceiver, intentFilter);
         }
      }

      // Update the seek bar if we are playing.
      updateSeekBar();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Save the playlist unless the playlist manager is already saving it.
      if (playlistExpandable && !Audio283914_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }

      // Terminate the existing synchronization task.
      if (cacheTask != null)
      {
         // A sync pass must not outlive the service bindings it reads from.
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Stop receiving updates from the music player.
      if (serviceBound || bindPending)
      {
         unbindService(playerConnection);
         serviceBound = false;
         bindPending = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cached views are dropped so the next start looks them up again. A null titleView also lets
      // updateSeekBar restore the title from the service.
      titleView = null;
      seekBar = null;

      // The menu item may go away with the activity, so a spin in progress is ended here.
      stopRefreshSpinner();
   }

   @Override
   protected void onToolbarSwatchReady(int swatch, int text)
   {
      // Match the music controls background to the toolbar swatch.
      if (swatch != -1)
      {
         toolbarColor = swatch;
         LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (linearLayout != null)
         {
            linearLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyColors(text);
      // Re-applies the mode icons because applyColors has just given both indicators the secondary
      // tint.
      updateShuffleIcon(loadShuffleMode());
      updateRepeatIcon(loadRepeatMode());
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   // endregion

   // region Protected methods

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio283914_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      // The type label reported to analytics for this activity.
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent activity class names come from a resource array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      // Reachability is decided by the shared static ParentResolver for the "material" key.
      return themeChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   // endregion

   // region Adapter [Context] interface implementation.

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index)
   {
      // Menu group ids 6, 1, 2, 3 and 4 are the ones onContextItemSelected switches on, and the
      // item id carries the row index. The ringtone entry also needs a device with telephony.
      if (playlist != null && playlist.isValidIndex(index))
      {
         AudioItem trackItem = playlist.getItem(index);
         if (trackItem != null)
         {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && hasTelephony())
         {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled)
         {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled)
         {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled)
         {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public final void onItemClick(int index)
   {
      // A negative index is ignored, so only real rows start playback.
      if (index >= 0)
      {
         playTrack(index);
         getAnalyticsEvent();
         getActivityTitleForAnalytics();
      }
   }

   // endregion

   // region Protected constants and Enums

   private static boolean initialized = true;
   /**
    * A single resolver instance shared by every instance of this activity.
    */
   private static ParentResolver themeChecker = new ParentResolver();

   // endregion

   // region Private methods

   private String describeItem(AudioItem trackItem)
   {
      // Builds "title (artist, album, year)", leaving out the empty parts and appending a web URI
      // after a space. For example, title "Song", artist "Band" and album "Live" give "Song (Band,
      // Live)". With no title, the URI is used. A non-empty result is wrapped in the listening_to
      // string; an empty one is returned as "".
      String statusText = "";
      String title = (trackItem != null) ? trackItem.title : "";
      if (title != null && title.length() > 0)
      {
         String artist = trackItem.artist;
         String album = trackItem.album;
         String year = trackItem.year;
         boolean hasArtist = artist != null && artist.length() > 0;
         boolean hasAlbum = album != null && album.length() > 0;
         boolean hasYear = year != null && year.length() > 0;

         // Present parts follow the title in the order artist, album, year, separated by ", ". For
         // example, with only year "1999", title "Song" gives "Song (1999)".
         if (hasArtist || hasAlbum || hasYear)
         {
            statusText += title + " (";
            if (hasArtist)
            {
               statusText += artist;
               if (hasAlbum)
               {
                  statusText += ", " + album;
               }
               if (hasYear)
               {
                  statusText += ", " + year;
               }
            }
            else if (hasAlbum)
            {
               statusText += album;
               if (hasYear)
               {
                  statusText += ", " + year;
               }
            }
            else if (hasYear)
            {
               statusText += year;
            }
            statusText += ")";
         }
         else
         {
            statusText += title;
         }
         if (trackItem.hasShareableUrl())
         {
            if (statusText.length() > 0)
            {
               statusText += " ";
            }
            statusText += trackItem.uri;
         }
      }
      else
      {
         String trackUri = (trackItem != null) ? trackItem.uri : "";
         if (trackUri != null && trackUri.length() > 0)
         {
            statusText = trackItem.uri;
         }
      }
      statusText = statusText.length() > 0 ? getString(R.string.listening_to, statusText) : "";
      return statusText;
   }

   private void loadPlaylistIfStale(long maxAge)
   {
      // Asks the manager to load the saved playlist file if it is no older than maxAge. The reply
      // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      Intent intent = new Intent("com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.action.LOAD",
            null, this, Audio283914_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283914_playlist.json");
      intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info)
   {
      // The fetch state is cleared at once, while the view work is posted to the main-thread
      // handler. Without a handler, no dialog is shown.
      infoTask = null;
      pendingInfoItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Closes the progress dialog before the info dialog opens.
               removeDialog(3);
               // Uses identity to tell real shoutcast info from ShoutcastInfo.empty().
               if (info != null && info != ShoutcastInfo.empty())
               {
                  String crlf = System.getProperty("line.separator");
                  // When the stream reports a song title, it goes under the track title after a
                  // blank line. infoShoutcast becomes five lines: online or offline status,
                  // current and unique listeners, peak, maximum and bitrate.
                  infoTitle = info.getSongTitle().length() > 0 ? trackItem.title + crlf + crlf + info.getSongTitle() : trackItem.title;
                  infoShoutcast =
                  (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf +
                  getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                  getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                  getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                  getString(R.string.metadata_bitrate, info.bitrate);
               }
               else
               {
                  infoTitle = trackItem.title;
                  infoShoutcast = "";
               }
               infoArtist = "";
               infoAlbum = "";
               infoYear = "";
               // Artist, album and year are cleared, so their rows are hidden. The description
               // comes from the track.
               infoDescription = trackItem.description;
               infoScrollY = 0;
               showingInfo = true;
               showDialog(2);
               isNewHtml(trackItem.uri);
            }
         });
      }
   }

   /**
    * Apply the given color to the music controls. If -1, the color is taken from the toolbar theme.
    */
   private void applyColors(int color)
   {
      // primaryColor comes from the argument, or from the toolbar theme's primary text color when
      // -1. With no toolbar theme attribute, it keeps its previous value.
      if (color == -1)
      {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      }
      else
      {
         primaryColor = color;
      }
      // The secondary color defaults to the primary and is replaced by the theme's secondary text
      // color when a toolbar theme exists.
      secondaryColor = primaryColor;
      int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeRes != 0)
      {
         secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryColor);
      }

      ImageView playImage = (ImageView)findViewById(R.id.play);
      if (playImage != null)
      {
         playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseImage = (ImageView)findViewById(R.id.pause);
      if (pauseImage != null)
      {
         pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleText = (TextView)findViewById(R.id.track_title);
      if (titleText != null)
      {
         titleText.setTextColor(primaryColor);
      }

      TextView currentTimeText = (TextView)findViewById(R.id.time_current);
      if (currentTimeText != null)
      {
         currentTimeText.setTextColor(primaryColor);
      }

      ImageView prevImage = (ImageView)findViewById(R.id.prev);
      if (prevImage != null)
      {
         prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextImage = (ImageView)findViewById(R.id.next);
      if (nextImage != null)
      {
         nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleImage != null)
      {
         // Shuffle and repeat get the secondary tint here. updateShuffleIcon and updateRepeatIcon
         // retint them by mode afterwards.
         shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatImage != null)
      {
         repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeText = (TextView)findViewById(R.id.time_total);
      if (totalTimeText != null)
      {
         totalTimeText.setTextColor(primaryColor);
      }
   }

   /**
    * Issue the request to set the given sound. Do not call this until all required permissions
    * are granted.
    *
    * @param itemIndex the index of the item in the current playlist.
    * @param soundType the sound type to apply: 1 ringtone, 2 notification, 4 alarm.
    */
   private void setAsSound(int itemIndex, int soundType)
   {
      // Needs mounted external storage. Live streams are refused, and so is a ringtone on a device
      // without telephony. Otherwise SetRingtoneService gets the item, folder and type, and its
      // result arrives at SetRingtoneReceiver.
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (playlist != null)
         {
            // An out-of-range index gives null and the "could not get item" toast, not an
            // exception.
            AudioItem trackItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (trackItem != null)
            {
               if (trackItem.source.isLiveStream())
               {
                  // getSoundTypeName throws for any type other than 1, 2 or 4. The callers shown
                  // pass only those three.
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && soundType == 1)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_ITEM", trackItem);
                  intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_TYPE", soundType);
                  startService(intent);
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }
   }

   private void setCurrentTime(String currentTime)
   {
      // The label view is looked up once and cached. setCurrentTime is a no-op while the view does
      // not exist.
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(currentTime);
      }
   }

   private boolean isNewHtml(String htmlReturn)
   {
      // True if the given value differs from the last one that could not be parsed.
      return htmlReturn != null && !htmlReturn.equals(lastBadHtml);
   }

   private boolean isPlayingPlaylist()
   {
      // True only when the service is bound, a playlist exists and the service is playing that
      // same list.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private void playTrack(int index)
   {
      // The current index is set even while the service is unbound. The track itself is then taken
      // from the adapter for the same index.
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }
      final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      AudioItem trackItem = (adapter != null) ? adapter.getItem(index) : null;
      if (trackItem != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", index);
         startService(intent);

         // The service will announce the new title.
         titleView = null;

         // Bind to the service if we haven't done so before on this activity instance.
         if (!serviceBound)
         {
            // When not yet bound, it binds with the same play intent. onServiceConnected then
            // updates the seek bar, so the update runs here only when already bound.
            bindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateSeekBar();
         }
      }
   }

   // endregion

   private static String getAnalyticsEvent()
   {
      // Lowercases "Audio" and appends "_event", giving "audio_event".
      String activityName = "Audio";
      String activityForEvent = activityName.toLowerCase();
      return activityForEvent + "_event";
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
   {
      // Applies the mode to the service, the playlist and the icon, then stores it under
      // REPEAT_MODE in the shared preferences file that loadRepeatMode reads.
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIcon(repeatMode);
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            // commit writes before returning, so a following loadRepeatMode sees the new value.
            editor.commit();
         }
      }
      if (statusText != null && statusText.length() > 0)
      {
         showToast(statusText);
      }
   }

   private String getSoundTypeName(int soundType)
   {
      String soundTypeName;
      // Maps sound types 1, 2 and 4 to their names and throws for any other value.
      switch (soundType)
      {
         case 1:
         {
            soundTypeName = getString(R.string.ringtone);
            break;
         }
         case 2:
         {
            soundTypeName = getString(R.string.notification_sound);
            break;
         }
         case 4:
         {
            soundTypeName = getString(R.string.alarm_sound);
            break;
         }
         default:
         {
            throw new IllegalArgumentException("Invalid type: " + soundType);
         }
      }
      return soundTypeName;
   }

   private void savePlaybackState()
   {
      // Save the current view position.
      if (layoutManager != null)
      {
         // Saves the first fully visible row as listIndex, falling back to 0. refreshPlaylistView
         // scrolls back to it. The playback state and current track are saved only when a playlist
         // exists.
         int currentItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (currentItem == RecyclerView.NO_POSITION)
         {
            currentItem = 0;
         }
         SharedPreferences TPrefs = getPreferences(MODE_PRIVATE);
         if (TPrefs != null)
         {
            SharedPreferences.Editor TEditor = TPrefs.edit();
            if (TEditor != null)
            {
               TEditor.putInt("listIndex", currentItem);

               // Save playlist state, only if we have one.
               if (playlist != null)
               {
                  TEditor.putString("playerState", playlist.playbackState.name());
                  TEditor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               TEditor.commit();
            }
         }
      }
   }

   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // Returns true when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as having
      // no telephony.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void setTotalTime(String text)
   {
      // The total time view is looked up once and cached. setTotalTime is a no-op while the view
      // does not exist.
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }

   private void showChoiceDialog(String message, DialogInterface.OnClickListener onPositiveClick, DialogInterface.OnCancelListener onCancel)
   {
      // Both buttons share one listener, which tells them apart by the button argument: only
      // BUTTON_POSITIVE proceeds. onCancel covers back and touches outside the dialog.
      new android.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onPositiveClick)
            .setNegativeButton(android.R.string.cancel, onPositiveClick)
            .setOnCancelListener(onCancel)
            .create().show();
   }

   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         switch (repeatMode)
         {
            // OFF shows the plain repeat icon in the secondary tint. ONE_TRACK uses the repeat-one
            // icon and ALL_TRACKS the plain icon, both in the primary tint.
            case OFF:
            {
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK:
            {
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS:
            {
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusText)
   {
      // Set the mode on our playlist and on the service playlist. Reshuffle the service playlist
      // unless it shares its order with ours.
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // The service list is skipped when it is already in the same order as ours. For
            // example, after onServiceConnected adopts the service playlist, both fields hold one
            // object, and the shuffle above has already applied.
            if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
            {
               servicePlaylist.shuffle();
            }
         }
      }

      // Update the icon to reflect the new mode.
      updateShuffleIcon(shuffleMode);

      // Save with the application preferences.
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // loadShuffleMode reads this key back.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (statusText != null && statusText.length() > 0)
      {
         showToast(statusText);
      }
   }

   private void expandPlaylist()
   {
      // Seeds the manager's static playlist with an expander carrying only the id, modes and class
      // name. The track resource ids, file name and save flag travel as extras. The reply is
      // PLAYLIST_EXPANDED or ERROR, and both stop the spinner.
      Intent intent = new Intent("com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283914_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio283914/playlist_682354_676590_283914";
      expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
      expander.shuffleMode = loadShuffleMode();
      expander.repeatMode = loadRepeatMode();
      expander.className = getClass().getName();
      Audio283914_PlaylistManager.setPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283914_track_files);
      intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283914_track_titles);
      intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283914_track_descriptions);
      intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283914_track_types);
      intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283914_playlist.json");
      intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshSpinner();
   }

   private void savePlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.action.SAVE", null, this, Audio283914_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283914_playlist.json");
      // The manager takes the list to save from its static field, so setPlaylist must come before
      // startService.
      Audio283914_PlaylistManager.setPlaylist(playlist);
      startService(intent);
   }

   private Playlist.ShuffleMode loadShuffleMode()
   {
      // Load the shuffle mode setting.
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         // A stored name with no matching ShuffleMode constant makes valueOf throw. The fallbacks
         // below, in order playlist, service, SEQUENTIAL, apply only when no preferences object is
         // returned.
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private Playlist.RepeatMode loadRepeatMode()
   {
      // Load the repeat mode setting.
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         // Same rules as loadShuffleMode, with OFF as the default and REPEAT_MODE as the key.
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   private void refreshPlaylistView()
   {
      // Set the adapter for the list view from the current playlist.
      if (recyclerView != null)
      {
         // The adapter is created once. Later calls only swap its playlist, which keeps the list's
         // adapter instance stable.
         if (recyclerView.getAdapter() == null)
         {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283914));
         }
         else
         {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }

         // Scroll to the saved list position.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            // Restores the scroll position saved by savePlaybackState, defaulting to the top.
            int currentTrack = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(currentTrack);
            }
         }

         // A pending reload plays track 0 when the service is stopped, or paused on a different
         // playlist. The flag is cleared either way.
         if (reloadPending && playlist != null && audioService != null)
         {
            boolean servicePlaylistIsSame = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsSame))
            {
               playTrack(0);
            }
            reloadPending = false;
         }
      }
   }

   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Nothing happens without a bound service or a new list. When the service had no playlist,
      // the new one is handed over directly.
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.logState();
            // Both callers assign the playlist field before calling, so playlist and newPlaylist
            // are the same list at this point.
            if (!servicePlaylist.isEqualTo(playlist))
            {
               if (!servicePlaylist.isSameAs(newPlaylist))
               {
                  // A service playing a different playlist keeps its own list untouched.
                  return;
               }
               // The service plays a reloaded copy of this playlist. Find its current track in the new
               // playlist, first by position, then by item, then by URI.
               int serviceTrackIndex = servicePlaylist.getCurrentIndex();
               // If the service's index does not point at its current item, the item is searched
               // for in the new list, first as an item, then by URI. For example, index 3 holding
               // a different item leads to indexOf(currentItem). An index of -1 leaves the new
               // list's index unchanged.
               if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     serviceTrackIndex = newPlaylist.indexOf(currentItem);
                     if (serviceTrackIndex == -1)
                     {
                        serviceTrackIndex = newPlaylist.indexOf(currentItem.uri);
                     }
                  }
                  else
                  {
                     serviceTrackIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(serviceTrackIndex))
               {
                  newPlaylist.setCurrentIndex(serviceTrackIndex);
               }
            }
            // The service's state is copied so that the new list reports the same playback state
            // as the service.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.retryCount = 0;
      }
   }

   // region Visual controls and helpers

   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         // SHUFFLE keeps the current drawable and applies the primary tint. Every other mode
         // resets the drawable and applies the secondary tint.
         switch (shuffleMode)
         {
            case SHUFFLE:
            {
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            case SEQUENTIAL:
            {
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   private void updatePlayPauseButtons(boolean enableStopButton)
   {
      // Pause is visible only when the flag is true and the service plays this playlist. Play is
      // shown in every other case, so at most one of the two is visible.
      boolean playingList = enableStopButton && isPlayingPlaylist();

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (playingList)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (playingList)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void showToast(String statusText)
   {
      // Empty or null text shows nothing. A single Toast is reused, with its text replaced for
      // each message.
      if (statusText != null && statusText.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(statusText);
            toast.show();
         }
      }
   }

   private void setTitle(String title)
   {
      // Stores the text in statusText, which onSaveInstanceState keeps and the receiver compares
      // against the no-track string.
      statusText = title;
      if (titleView == null)
      {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(title);
      }
   }

   private void startRefreshSpinner()
   {
      // Without a menu item yet, the request is remembered in refreshSpinning, and
      // onCreateOptionsMenu starts the spin when it captures the item.
      if (refreshItem != null)
      {
         refreshItem.expandActionView();
         refreshSpinning = false;
      }
      else
      {
         // Start spinning later when we have an action view.
         refreshSpinning = true;
      }
   }

   void stopRefreshSpinner()
   {
      // Also clears a deferred request, so a later menu creation does not start spinning.
      if (refreshItem != null)
      {
         refreshItem.collapseActionView();
      }
      refreshSpinning = false;
   }

   private void updateSeekBar()
   {
      // Looked up again on every call, because onStop clears the cached reference.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         // The bar is enabled only while the service plays this playlist. Its max is the duration,
         // and a position of -1 shows as 0 and "0:00".
         if (audioService != null && isPlayingPlaylist())
         {
            seekBar.setEnabled(true);

            // Show the length and current position of the loaded track, and keep updating while playing.
            if (audioService.isPrepared())
            {
               seekBar.setMax(audioService.getDuration());
               if (titleView == null)
               {
                  setTitle(audioService.getNowPlayingText());
               }
               int currentPosition = audioService.getPosition();
               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormatter.format(currentPosition));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();
               if (duration != -1)
               {
                  setTotalTime(TimeFormatter.format(duration));
               }
               else
               {
                  setTotalTime("0:00");
               }

               // The progress updater reposts itself each second while the service keeps playing.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // A fresh listener is installed on every call. User drags seek the service only for
            // this playlist, while the time label follows the drag in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     // Seek only when our playlist is the one the service plays.
                     if (isPlayingPlaylist())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            // Update the button show/hide states.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            // Either we have no playlist, or the service is playing a different playlist.
            seekBar.setEnabled(false);
         }
      }
   }

   private CacheStore cacheSession;
   /**
    * These flags gate both the context menu entries and their handlers. Ringtone, notification and
    * alarm start off and share starts on.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareVisible = true;
   /**
    * Null until the menu is created, and again when the refresh item is removed or the activity
    * stops.
    */
   private MenuItem refreshItem;
   /**
    * A spin requested before the menu existed. It is saved across recreation.
    */
   private boolean refreshSpinning;
   /**
    * Whether the refresh action appears in the menu. CacheSyncTask's local variable of the same
    * name is separate.
    */
   private boolean needRefresh;
   private boolean playlistExpandable;
   /**
    * When set, the next service connection or refreshPlaylistView starts track 0, and the flag is
    * then cleared.
    */
   private boolean reloadPending;
   private Audio283914.CacheSyncTask cacheTask;
   private boolean retainingInstance;
   /**
    * True while info dialog 2 is open. The dialog's OK button and cancel clear it.
    */
   boolean showingInfo;
   private View infoView;
   /**
    * Text for the info dialog, filled by showTrackInfo and kept in the instance state bundle.
    */
   String infoTitle;
   String infoAlbum;
   String infoArtist;
   String infoYear;
   String infoShoutcast;
   String infoDescription;
   int infoScrollY;
   /**
    * The track whose info is being fetched. It survives recreation as a parcelable, so
    * onPrepareDialog can restart the fetch.
    */
   AudioItem pendingInfoItem;
   /**
    * The URI compared by isNewHtml. It is volatile, so a write made on one thread is seen by reads
    * on another.
    */
   volatile String lastBadHtml;
   /**
    * The running info fetch. It is cancelled from the progress dialog's cancel listener and in
    * onDestroy.
    */
   TrackInfoTask infoTask;
   private String statusText;

   /**
    * -1 until onCreate resolves the app label id.
    */
   int toolbarThemeId = -1;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private Playlist playlist;
   private AudioService audioService;
   private AudioCacheService cacheService;
   private boolean cacheBound;
   /**
    * -1 in either field means no sound request is waiting for a permission.
    */
   private int pendingType = -1;
   private int pendingItemIndex = -1;
   private PlayerType streamMode = PlayerType.STREAM;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private Toast toast = null;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * The initial tint, used until applyColors sets one from the theme or the swatch.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   private int toolbarColor;
   private boolean serviceBound = false;
   private boolean bindPending = false;
   /**
    * -1 until onCreate reads the display rotation.
    */
   private int screenRotation = -1;

   // Blinks the current time while playback is paused.
   private boolean blinkOn = false;
   /**
    * Each run flips the current time label between visible and invisible. Callers force the label
    * visible after stopping the timer, since a stop can land on the invisible phase.
    */
   private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            if (blinkOn)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Created with the activity, so posted runnables run on the main thread. Fetch callbacks use it
    * to reach the dialogs.
    */
   private final Handler handler = new Handler();
   /**
    * Moves the bar and label to the service position, then reposts itself after 1000 ms while the
    * service is playing. The chain ends on the first run that finds playback stopped or paused.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int currentPosition = audioService.getPosition();
               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormatter.format(currentPosition));
               }
               else
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   // endregion

   // region Service interface handlers

   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // Take over the service playlist if it is the same as ours; otherwise give the service our playlist.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;

         updateSeekBar();
         if (audioService.getState() == AudioService.PlaybackState.Paused)
         {
            if (blinkHandler != null)
            {
               blinkHandler.start();
            }
         }

         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist, or an empty one, gets ours with autoplay off.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(servicePlaylist))
            {
               // A service already playing this list is adopted. The field and the adapter then
               // share the service's instance, so index and order changes made by the service show
               // here directly.
               playlist = servicePlaylist;
               audioService.retryCount = 0;
               audioService.setAutoPlay(false);
               AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
               if (audioAdapter != null)
               {
                  audioAdapter.setPlaylist(servicePlaylist);
               }
            }

            if (reloadPending)
            {
               playTrack(0);
               reloadPending = false;
            }
         }

         // The icons are refreshed now that the service's modes can serve as a fallback in
         // loadShuffleMode and loadRepeatMode.
         updateShuffleIcon(loadShuffleMode());
         updateRepeatIcon(loadRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;
         // Asks the cache service to open this activity's cache file. The CacheSyncTask reads
         // entries for the playlist's URIs from this service.
         cacheService.requestCache("Audio283914_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only cacheSession is cleared. cacheBound stays as set, so onStop still calls
         // unbindService.
         cacheSession = null;
      }
   };

   // endregion
}
