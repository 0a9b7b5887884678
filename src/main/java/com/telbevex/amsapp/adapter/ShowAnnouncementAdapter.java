/*
 * Supplies announcement rows to a list view, each showing the English message of one Announcement
 * in a Roboto typeface. The constructor loads the inflater and the font once. getView either
 * inflates a fresh row and caches its child views in a ViewHolder stored as the view tag, or
 * reuses a recycled row and reads the holder back from its tag. Every row reports itself disabled,
 * so the list treats none of them as clickable.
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

import java.util.List;

public class ShowAnnouncementAdapter extends ArrayAdapter<Announcement> {

    private final LayoutInflater inflater;

    /**
     * Loaded from the app assets once per adapter, so binding a row does not reread the font file.
     */
    private final Typeface roboto;

    /**
     * Announcement adapter constructor.
     * @param context Activity context.
     * @param announcements List of announcements.
     */
    public ShowAnnouncementAdapter(Context context, List<Announcement> announcements) {
        super(context, R.layout.view_currency_item, announcements);

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        roboto = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
    }

    /**
     * Get view.
     * @param position Item position.
     * @param convertView Recycled view.
     * @param parent Parent view.
     * @return Item view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

            // A null convertView means the list has no row to recycle. Only then are the child
            // views looked up, and the holder goes into the tag so later reuse skips findViewById.
            if (convertView == null) {
                view = this.inflater.inflate(R.layout.view_expanded_announcement_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.text_view);
                holder.backgroundView = view.findViewById(R.id.background_view);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.textView.setText(this.getItem(position).getEnMsg());
            holder.textView.setTypeface(roboto);

        return view;
    }

    /**
     * Description: The view holder item used for recycled view.
     */
    static class ViewHolder {
        public TextView textView;
        public View backgroundView;
    }

    @Override
    public boolean isEnabled(int position) {
            // Returning false for every position makes each row non-selectable and keeps the list
            // from dispatching item clicks for it.
            return false;
    }
}
