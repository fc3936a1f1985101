/*
 * Ties its lifetime to the RecyclerView: attaching registers the broadcast receiver and binds the
 * cache service, and detaching undoes both, so the two calls must stay paired. Until the service
 * connects, cacheService is null and rows show no state; the connection then rebinds every row.
 * Each refresh is a full notifyDataSetChanged, since the broadcasts name no row. Row positions are
 * read when the tap or long press happens, not when the row was created.
 */
package com.mivorio.dev676590.app682354;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen's playlist: each shows its track's title and description and the
 * track's cache state (playing, streaming, paused, downloading, downloaded...), as AudioCacheService
 * holds it when the row is bound; the rows are bound again when the service broadcasts a state
 * change or has loaded a cache file. The playlist's current track is marked. A tap plays the track
 * and a long press opens its context menu, both through the screen's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface AdapterClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the menu for the row at the given adapter position.
     */
    public interface AdapterContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final AdapterClickListener clickListener;
    private final AdapterContextListener contextListener;
    /**
     * Layout resource inflated for each row; it must hold row_title, row_description and
     * row_state.
     */
    private final int rowLayout;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;
    /**
     * Null until the service is bound, and again after a detach or disconnect.
     */
    private AudioCacheService cacheService;

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast rebinds every row, since the intent itself is not read.
            notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose reference holds an AudioCacheService, or
            // the cast fails.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Rows bound from now on show no state until the service reconnects.
            cacheService = null;
        }
    };

    public AudioListAdapter(Context context, AdapterClickListener clickListener,
                            AdapterContextListener contextListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, including the current-track mark.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when there is no playlist.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // These are the cache service's state-change and loaded broadcasts; adding the DEFAULT
        // category lets intents that carry it still match.
        IntentFilter filter = new IntentFilter("com.mivorio.dev676590.app682354.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev676590.app682354.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(cacheReceiver, filter);
        }
        // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later in
        // cacheConnection.
        context.bindService(new Intent("com.mivorio.dev676590.app682354.AudioCache.action.START", null, context,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        context.unregisterReceiver(cacheReceiver);
        // Unregistering or unbinding without the matching attach throws IllegalArgumentException.
        context.unbindService(cacheConnection);
        // Cleared here because onServiceDisconnected is not called on a normal unbind.
        cacheService = null;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position may be RecyclerView.NO_POSITION (-1) while the row is being
                // removed.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Null when the row has no item or the service is not bound yet.
        CacheItem.CacheState state = item != null && cacheService != null ? cacheService.getState(item.uri) : null;
        // Both null and NONE show an empty label; other states show their enum name.
        holder.state.setText(state != null && state != CacheItem.CacheState.NONE ? state.name() : "");
        // Only reached when getItemCount is above zero, so playlist is not null here; the
        // activated look marks the current track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View itemView) {
            super(itemView);
            // The views are found once per holder and reused on every bind.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }
}
