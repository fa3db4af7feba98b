/*
 * Binds a Playlist's items to RecyclerView rows inflated from the given layout. Each row gets a
 * title, a formatted date and a status line built from the cache, and taps and context-menu
 * creation are passed on by adapter position. The playlist and the AudioCacheApi can be swapped
 * through setPlaylist and setCacheService, and each swap redraws every row. A null playlist gives
 * zero rows and a null cache gives empty status text. Text views left with empty text are hidden,
 * so a row shows only the fields it has.
 */
package com.mivorio.dev430593.app453820;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a podcast's episode list, one a playlist item, in the set's row layout: the title
 * (title_text), the date (date_text) and the state of the episode (status_text): its cache and
 * playback state, with the saved position while one is kept. The current episode's row is
 * activated. A tap and a long press go to the screen's listeners with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public interface EpisodeClickListener
    {
        void onEpisodeClick(int index);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Both playlist and cache may be null and are read again on every bind, so a swap through the
     * setters shows on the next redraw.
     */
    private Playlist playlist;
    private AudioCacheApi cache;

    /**
     * @param cache the cache to show the episodes' state from, null while there is none
     * @param rowLayout the set's row layout (podcast_list_row_podcastN)
     */
    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, AudioCacheApi cache, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row because the new playlist may differ in size and
        // order from the old one.
        notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheApi cache)
    {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * The episode of a row, null for an index without one.
     */
    public AudioItem getItem(int index)
    {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The holder is an anonymous ViewHolder that caches no views, so onBindViewHolder looks up
        // the text views by id on each bind.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                LayoutInflater.from(context).inflate(rowLayout, parent, false)) { };
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read when the click happens, not when the holder is made,
                // because the holder is reused for other rows. It is NO_POSITION while the holder
                // has no current adapter position, and the click is then dropped.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION)
                    clickListener.onEpisodeClick(index);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION)
                    menuListener.onCreateItemContextMenu(menu, index);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        if (item == null)
            return;
        View row = holder.itemView;
        // Activation is set on every bind, so a recycled row never keeps the highlight from its
        // previous item.
        row.setActivated(playlist.isCurrent(position));
        setText(row, R.id.title_text, item.title);
        setText(row, R.id.date_text, formatDate(item.date));
        setText(row, R.id.status_text, getStateText(item));
    }

    /**
     * The cache state's label ("" while stopped or ready), followed by the saved position while
     * the episode is not downloading.
     */
    private String getStateText(AudioItem item)
    {
        if (cache == null)
            return "";
        CacheItem.CacheStatus status = cache.getState(item.uri);
        // STOPPED and READY get no label, so an idle episode shows at most its saved position.
        String text = status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY
                ? "" : status.getLabel(context);
        int position = cache.getProgress(item.uri);
        // With status READY and a progress of 95000, the text is just
        // TimeFormatter.formatTime(95000). With a labelled status it becomes the label, a space
        // and the time. While DOWNLOADING or QUEUED the position is left out even when it is
        // positive, and a progress of zero or less never adds a time.
        if (position > 0 && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.QUEUED)
            text = text.isEmpty() ? TimeFormatter.formatTime(position) : text + " " + TimeFormatter.formatTime(position);
        return text;
    }

    /**
     * A date the parser reads, shown as a date; any other text as it is.
     */
    private String formatDate(String date)
    {
        // A null or empty date gives empty text, which setText turns into a hidden date view.
        if (date == null || date.isEmpty())
            return "";
        Date parsed = DateParser.parse(date);
        // Text the parser rejects is shown as it is, not dropped. A parsed date shows only the
        // date, with names abbreviated.
        return parsed != null ? DateUtils.formatDateTime(context, parsed.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : date;
    }

    private static void setText(View row, int id, String text)
    {
        // If the layout lacks one of these ids, that view is skipped.
        TextView view = (TextView) row.findViewById(id);
        if (view != null)
        {
            view.setText(text);
            view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
