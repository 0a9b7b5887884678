/*
 * Lists customer names as plain strings, one row each in a bold Roboto typeface. A row is inflated
 * only when the list offers no recycled view; otherwise the ViewHolder kept in its tag is reused
 * and its text is replaced.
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

import java.util.List;

public class ChatCustomerSelectionAdapter extends ArrayAdapter<String> {

    private final Typeface robotoBold;
    private final LayoutInflater inflater;

    static class ViewHolder {
        public TextView textView;
    }

    public ChatCustomerSelectionAdapter(Context context, List<String> customersName) {
        super(context, R.layout.view_chat_customer_selection_item, customersName);
        this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read from assets once, in the constructor, rather than on every bind.
        this.robotoBold = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            rowView = this.inflater.inflate(R.layout.view_chat_customer_selection_item, parent, false);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) rowView.findViewById(R.id.text_view);
            rowView.setTag(viewHolder);
        }

        // The text and typeface are set on every bind, so a recycled row shows the name at its new
        // position.
        final ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.textView.setText(this.getItem(position));
        holder.textView.setTypeface(this.robotoBold);

        return rowView;
    }

}
