/*
 * Serves both as the Gson model for a song and as a FastAdapter row. Gson fills the fields from
 * the JSON keys, with artwork_url and stream_url mapped by annotation. The adapter then asks for
 * the layout, builds a ViewHolder for each inflated view and binds the title and the uploader's
 * username into it.
 */
package com.lanvarix.newmusic.models;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.lanvarix.newmusic.R;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

/**
 * A song from the music API, listed as a row with its title and username.
 */
public class Item extends AbstractItem<Item, Item.ViewHolder> {
    private String title;
    private User user;
    @SerializedName("artwork_url")
    private String artworkUrl;
    @SerializedName("stream_url")
    private String streamUrl;

    public String getTitle() {
        return title;
    }

    public User getUser() {
        return user;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /**
     * The layout id also serves as the view type, so all songs share one type and recycle each
     * other's rows.
     */
    @Override
    public int getType() {
        return R.layout.item_song;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_song;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.title.setText(title);
        holder.subtitle.setText(user.getUsername());
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView subtitle;

        /**
         * Looks the two text views up once, so bindView can reuse them whenever this row is
         * recycled.
         */
        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }
}
