/*
 * Shows each Announcement as one text row that holds its getEnMsg text in the Roboto typeface. Row
 * views are recycled, each carrying a ViewHolder in its tag, and the text and typeface are set
 * again on every bind.
 */
package com.telbevex.amsapp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telbevex.amsapp.R;
import com.telbevex.amsapp.model.Announcement;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementAdapter extends ArrayAdapter<Announcement> {

    /**
     * This list is created but never read or written.
     */
    private final ArrayList<Integer> selectedId;
    /**
     * Loaded from assets once, in the constructor, and applied on every bind.
     */
    private final Typeface roboto;
    private final LayoutInflater inflater;

    static class ViewHolder {
        public TextView textView;
        public View backgroundView;
    }

    public AnnouncementAdapter(Context context, List<Announcement> announcementList) {
        // getView inflates view_announcement_item itself, so the layout id passed to super is not
        // the one its rows use.
        super(context, R.layout.view_currency_item, announcementList);
        this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedId = new ArrayList<>();
        this.roboto = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        // A view is inflated only when the list offers none to recycle. A recycled view already
        // has its holder in its tag, so the getTag call below always finds one.
        if (rowView == null) {
            rowView = this.inflater.inflate(R.layout.view_announcement_item, parent, false);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) rowView.findViewById(R.id.text_view);
            viewHolder.backgroundView = rowView.findViewById(R.id.background_view);
            rowView.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.textView.setText(this.getItem(position).getEnMsg());
        holder.textView.setTypeface(this.roboto);
        return rowView;
    }

}
