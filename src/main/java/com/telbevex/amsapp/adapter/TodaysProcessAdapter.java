/*
 * Lists each account's processing state for today as a row holding the account's domain name and a
 * status label. getView recycles rows through a ViewHolder kept in the view tag. It then turns the
 * item's done code into a status number, and the number into one of three string resources.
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
import com.telbevex.amsapp.model.TodaysProcess;

import java.util.List;

public class TodaysProcessAdapter extends ArrayAdapter<TodaysProcess> {

    private final LayoutInflater inflater;

    private final Typeface tahoma;

    private final Typeface tahomaBold;

    public TodaysProcessAdapter(Context context, List<TodaysProcess> list) {
        super(context, R.layout.view_todays_process_item, list);

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tahoma = Typeface.createFromAsset(context.getAssets(), "Tahoma.ttf");

        tahomaBold = Typeface.createFromAsset(context.getAssets(), "Tahoma Bold.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Assigned in both branches below: built fresh for a new row, or read back from the
        // recycled row's tag.
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.view_todays_process_item, parent, false);

            holder.domainText = (TextView) view.findViewById(R.id.domain_text);
            holder.statusText = (TextView) view.findViewById(R.id.status_text);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // The domain name is always bold, and selecting the view lets it scroll as a marquee when
        // the layout allows.
        holder.domainText.setTypeface(tahomaBold);
        holder.domainText.setText(getItem(position).getAccdName());
        holder.domainText.setSelected(true);

        // Map the process code ("0" not done, "1" done, "2" nothing to paste) to a status.
        int status = -1;
        // A string switch compares with equals, so a code such as " 1" with a space matches no
        // case. A null code throws NullPointerException.
        switch (getItem(position).getDone()) {
            case "0":
                status = 0;
                break;
            case "1":
                status = 1;
                break;
            case "2":
                status = 2;
                break;
        }
        // An unknown code leaves status at -1 and the status text unchanged, so a recycled row
        // keeps its previous status.
        switch (status) {
            case 1:
                holder.statusText.setText(R.string.done);
                break;
            case 0:
                holder.statusText.setText(R.string.not_done);
                break;
            case 2:
                holder.statusText.setText(R.string.nothing_to_paste);
                break;
        }
        // Selection is set whatever the status, so a long label can scroll in a marquee layout.
        holder.statusText.setSelected(true);

        return view;
    }

    /**
     * Description: The view holder item used for recycled view.
     */
    static class ViewHolder {
        public TextView domainText;
        public TextView statusText;
    }
}
