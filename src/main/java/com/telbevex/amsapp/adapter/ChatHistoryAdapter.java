/*
 * Binds each ChatHistory entry to a row that shows sender, receiver, message and timestamp. Views
 * are recycled through a ViewHolder kept in the row's tag. All four fields are set again on every
 * bind, so a recycled row never keeps text from an earlier entry.
 */
package com.telbevex.amsapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telbevex.amsapp.R;
import com.telbevex.amsapp.model.ChatHistory;

import java.util.List;

public class ChatHistoryAdapter extends ArrayAdapter<ChatHistory> {

    private final LayoutInflater inflater;

    static class ViewHolder {
        public TextView fromView;
        public TextView toView;
        public TextView messageView;
        public TextView timeView;
    }

    public ChatHistoryAdapter(Context context, List<ChatHistory> chatHistoryList) {
        // getView inflates view_chat_history_item itself, so the layout id given to super is not
        // what its rows show.
        super(context, R.layout.view_currency_item, chatHistoryList);
        this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            rowView = this.inflater.inflate(R.layout.view_chat_history_item, parent, false);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.fromView = (TextView) rowView.findViewById(R.id.from_view);
            viewHolder.toView = (TextView) rowView.findViewById(R.id.to_view);
            viewHolder.messageView = (TextView) rowView.findViewById(R.id.msg_view);
            viewHolder.timeView = (TextView) rowView.findViewById(R.id.time_view);
            rowView.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder) rowView.getTag();
        // The from and to labels are string resources joined directly to the account names, and no
        // separator is added. Any space between label and name has to be part of the resource
        // text.
        holder.fromView.setText(this.getContext().getString(R.string.from_text) + this.getItem(position).getFromAccName());
        holder.toView.setText(this.getContext().getString(R.string.to_text) + this.getItem(position).getToAccName());
        holder.messageView.setText(this.getItem(position).getMessage());
        // The timestamp is shown exactly as the model returns it, with no formatting here.
        holder.timeView.setText(this.getItem(position).getTimestamp());

        return rowView;
    }

}
