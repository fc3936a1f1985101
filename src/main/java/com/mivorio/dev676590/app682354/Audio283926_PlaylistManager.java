/*
 * Runs playlist jobs one at a time on a background worker: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a status both in a field and in
 * shared preferences, so the static query helpers can read it from any context, and reports its
 * outcome by broadcast. A loaded or expanded result goes into a static field that other code reads
 * and replaces through the getter and setter. CANCEL intents are caught in onStartCommand so they
 * can reach the running loader or expander.
 */
package com.mivorio.dev676590.app682354;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283926_PlaylistManager extends IntentService
{
 /**
  * Static so the result outlives this service instance, which is destroyed once its queue is
  * empty; it is also the input for EXPAND and SAVE.
  */
 private static Playlist currentPlaylist;
 /**
  * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
  * on the worker thread; the field holds the loader for either a load or a save.
  */
 private volatile Playlist.PlaylistLoader playlistFile;
 private volatile Playlist.PlaylistExpander playlistExpander;
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 /**
  * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this instance's
  * life.
  */
 private volatile boolean cancelled;
 
 public Audio283926_PlaylistManager()
 {
  super("Audio283926_PlaylistManager");
 }
 
 /**
  * Returns UNKNOWN until setStatus has stored a value; the stored string must be an enum constant
  * name, which is what setStatus writes.
  */
 static PlaylistStatus getStatus( ContextWrapper cw )
 {
  PlaylistStatus result = PlaylistStatus.UNKNOWN;
  // The preferences name and the STATUS key must match the ones setStatus uses, or the helpers
  // will always see UNKNOWN.
  SharedPreferences prefs = cw.getSharedPreferences( "com.mivorio.dev676590.app682354.Audio283926.PlaylistManager", 0 );
  if( prefs != null && prefs.contains( "STATUS" ) )
   result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
  
  return result;
 }
 
 static boolean isExpanding( ContextWrapper cw )
 {
  return getStatus( cw ) == PlaylistStatus.EXPANDING;
 }
 
 static boolean isLoadingOrExpanding( ContextWrapper cw )
 {
  PlaylistStatus status = getStatus( cw );
  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
 }
 
 /**
  * EXPAND counts as saving because it may save its result once expansion finishes.
  */
 static boolean isSavingOrExpanding( ContextWrapper cw )
 {
  PlaylistStatus status = getStatus( cw );
  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
 }
 
 static Playlist getCurrentPlaylist()
 {
  return currentPlaylist;
 }
 
 static void setCurrentPlaylist( Playlist currentPlaylist )
 {
  Audio283926_PlaylistManager.currentPlaylist = currentPlaylist;
 }

 @Override
 public void onCreate()
 {
  super.onCreate();
 }
 
 @Override
 public void onDestroy()
 {
  // A loader that is writing a save is left running so the file is finished; only a pending or
  // running load is marked cancelled.
  if( status != PlaylistStatus.SAVING && playlistFile != null && ( playlistFile.isPending() || playlistFile.isRunning() ) )
   playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  if( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) )
   playlistExpander.cancel();
  super.onDestroy();
 }

 @Override
 protected void onHandleIntent( Intent intent )
 {
  if( intent != null )
  {
   final String action = intent.getAction();
   if( "com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.action.LOAD".equals( action ) )
   {
    setStatus( PlaylistStatus.LOADING );
    final String filename = intent.getStringExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME" );
    // Default max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
    final long maxAgeMillisecs = intent.getLongExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*60*60*1000 );
    if( filename == null || "".equals( filename ) )
    {
     setStatus( PlaylistStatus.ERROR_LOADING );
     broadcastError( filename, null );
    }
    else
    {
     Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
     // Cancellation is checked before the result, so a playlist that loaded just as CANCEL arrived
     // is discarded.
     if( cancelled || ( playlistFile != null && playlistFile.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) )
     {
      setStatus( PlaylistStatus.CANCELLED_LOADING );
      broadcastError( filename, null );
     }
     else if( playlist != null )
     {
      if( playlist != null )
      {
       Intent broadcast = new Intent();
       broadcast.setAction( "com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.PLAYLIST_LOADED" );
       broadcast.addCategory( Intent.CATEGORY_DEFAULT );
       // Stored before the broadcast is sent, so receivers that read getCurrentPlaylist see the
       // new playlist; the status stays FRESH from loadPlaylist.
       currentPlaylist = playlist;
       broadcast.putExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename );
       sendBroadcast( broadcast );
      }
     }
     else
     {
      Intent broadcast = new Intent();
      broadcast.setAction( "com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      broadcast.addCategory( Intent.CATEGORY_DEFAULT );
      // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
      broadcast.putExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name() );
      broadcast.putExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename );
      sendBroadcast( broadcast );
     }
    }
   }
   else if( "com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.action.EXPAND".equals( action )  )
   {
    setStatus( PlaylistStatus.EXPANDING );
    Playlist playlist = null;
    // A local copy, so a concurrent setCurrentPlaylist cannot change the seed partway through the
    // expansion.
    Playlist seedPlaylist = currentPlaylist;
    if( seedPlaylist == null )
    {
     setStatus( PlaylistStatus.ERROR_EXPANDING );
     broadcastError( null, null );
    }
    else
    {
     final String playlistId = seedPlaylist.id;
     // Callers must supply all four array ids, because the default of 0 is not a valid resource
     // id.
     final int filesResId = intent.getIntExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", 0 );
     final int titlesResId = intent.getIntExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", 0 );
     final int descriptionsResId = intent.getIntExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
     final int trackTypesResId = intent.getIntExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
     final String filename = intent.getStringExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME" );
     // An empty filename turns saving off. A null filename does not: with the flag set,
     // savePlaylist then rejects it and reports ERROR_SAVING after the expansion has succeeded.
     final boolean saveAfterExpanding = "".equals( filename ) ? false : intent.getBooleanExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
     if( cancelled )
     {
      setStatus( PlaylistStatus.CANCELLED_EXPANDING );
      broadcastError( null, playlistId );
      return;
     }
     else if( seedPlaylist != null )
     {
      Resources resources = getResources();
      if( resources != null )
      {
       // Published in the field before expand runs, so a CANCEL handled on the main thread can
       // stop it mid-expansion.
       playlistExpander = new Playlist.PlaylistExpander( seedPlaylist.id, seedPlaylist.title );
       if( playlistExpander != null )
       {
        String[] fileNames = resources.getStringArray( filesResId );
        String[] titles = resources.getStringArray( titlesResId );
        String[] descriptions = resources.getStringArray( descriptionsResId );
        String[] trackTypes = resources.getStringArray( trackTypesResId );
        playlistExpander.description = seedPlaylist.description;
        playlistExpander.link = seedPlaylist.link;
        playlistExpander.author = seedPlaylist.author;
        playlistExpander.imageUrl = seedPlaylist.imageUrl;
        playlist = playlistExpander.expand( fileNames, titles, descriptions, trackTypes ).build();
       }
      }
     }
     // Cancellation wins over a result here too, so a partial playlist from a cancelled expander
     // is never published.
     if( playlistExpander != null && playlistExpander.isCancelled() )
     {
      setStatus( PlaylistStatus.CANCELLED_EXPANDING );
      broadcastError( null, playlistId );
     }
     else if( playlist != null )
     {
      setStatus( PlaylistStatus.EXPANDED );
      if( playlist != null )
      {
       Intent broadcast = new Intent();
       broadcast.setAction( "com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
       broadcast.addCategory( Intent.CATEGORY_DEFAULT );
       currentPlaylist = playlist;
       broadcast.putExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
       sendBroadcast( broadcast );
      }
      // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING and then
      // SAVED or ERROR_SAVING.
      if( saveAfterExpanding )
       savePlaylist( playlist, filename );
     }
     else
     {
      setStatus( PlaylistStatus.ERROR_EXPANDING );
      broadcastError( null, playlistId );
     }
    }
   }
   else if( "com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.action.SAVE".equals( action ) )
   {
    setStatus( PlaylistStatus.SAVING );
    final String filename = intent.getStringExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME" );
    // If no playlist has been loaded or set, savePlaylist reports ERROR_SAVING.
    savePlaylist( currentPlaylist, filename );
   }
   else if( "com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.action.CANCEL".equals( action ) )
   {
    // cancelling is handled in onStartCommand
   }
  }
 }
 
 /**
  * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
  * instead of waiting behind the running job. The intent is still passed to super, where it later
  * reaches onHandleIntent as a no-op.
  */
 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  if( intent != null )
  {
   final String action = intent.getAction();
   if( "com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.action.CANCEL".equals( action ) )
   {
    cancelled = true;
    if( playlistFile != null )
     playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if( playlistExpander != null )
     playlistExpander.cancel();
    stopSelf();
   }
  }
  return super.onStartCommand( intent, flags, startId );
 }

 /**
  * Uses commit rather than apply, so the status is written before the next step and getStatus
  * called right after sees it.
  */
 private void setStatus( PlaylistStatus status )
 {
  this.status = status;
  SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev676590.app682354.Audio283926.PlaylistManager", 0 );
  if( prefs != null )
  {
   SharedPreferences.Editor editor = prefs.edit();
   if( editor != null )
   {
    editor.putString( "STATUS", status.name() );
    editor.commit();
   }
  }
 }
 
 /**
  * Reads the status field, so callers set the error status before calling this.
  */
 private void broadcastError( String filename, String playlistId )
 {
  Intent intent = new Intent();
  intent.setAction( "com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.ERROR" );
  intent.addCategory( Intent.CATEGORY_DEFAULT );
  intent.putExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name() );
  if( filename != null )
   intent.putExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename );
  if( playlistId != null )
   intent.putExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", playlistId );
  sendBroadcast( intent );
 }
 
 private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
 {
  Playlist playlist = null;
  playlistFile = new Playlist.PlaylistLoader();
  if( playlistFile != null )
  {
   try
   {
    // Captured before loading, so the age is measured from the start of the request.
    final long now = System.currentTimeMillis();
    playlistFile.load( this, filename );
    // On cancel the status stays LOADING and null is returned; onHandleIntent then reports
    // CANCELLED_LOADING.
    if( !playlistFile.isCancelled() && !playlistFile.isFailed() )
    {
     // Example with the default max age: a file saved 25 hours ago gives age 90,000,000 >
     // 86,400,000, so it is STALE and no playlist is returned. A timestamp in the future gives a
     // negative age and is also STALE.
     long age = now - playlistFile.timestamp;
     // a non-positive max age accepts any saved copy
     if( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) )
      setStatus( PlaylistStatus.STALE );
     else
     {
      playlist = playlistFile.getPlaylist( this );
      setStatus( PlaylistStatus.FRESH );
     }
    }
    else if( playlistFile.isFailed() )
     setStatus( PlaylistStatus.ERROR_LOADING );
   }
   catch( FileNotFoundException e )
   {
    // FileNotFoundException extends IOException, so it must be caught first to be told apart from
    // other read errors.
    setStatus( PlaylistStatus.NOT_FOUND );
   }
   catch( IOException e )
   {
    e.printStackTrace();
    setStatus( PlaylistStatus.ERROR_LOADING );
   }
  }
  return playlist;
 }
 
 private void savePlaylist( Playlist playlist, String filename )
 {
  // A null playlist or a null or empty filename skips straight to the ERROR_SAVING report at the
  // end.
  if( playlist != null && filename != null && !"".equals( filename ) )
  {
   setStatus( PlaylistStatus.SAVING );
   // Reuses the shared field, so onDestroy sees this loader and, with the status at SAVING, does
   // not cancel it.
   playlistFile = new Playlist.PlaylistLoader( playlist );
   if( playlistFile == null )
    return;
   try
   {
    playlistFile.save( this, filename );
    setStatus( PlaylistStatus.SAVED );
    Intent intent = new Intent();
    intent.setAction( "com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.PLAYLIST_SAVED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename );
    sendBroadcast( intent );
    // The return skips the error report below; an IOException falls through to it.
    return;
   }
   catch( IOException e )
   {
    e.printStackTrace();
   }
  }
  setStatus( PlaylistStatus.ERROR_SAVING );
  broadcastError( filename, null );
 }
}
