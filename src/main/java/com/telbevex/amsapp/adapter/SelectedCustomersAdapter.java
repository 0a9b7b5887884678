/*
 * Renders one row per CustomerBalance, showing a bold name and the balance formatted with two
 * decimals and coloured by sign. The showFullName flag, fixed at construction, decides whether the
 * name shown is the display name or the login name.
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
import com.telbevex.amsapp.model.CustomerBalance;

import java.util.List;

public class SelectedCustomersAdapter extends ArrayAdapter<CustomerBalance> {

    private final LayoutInflater inflater;
    private final Typeface tahoma;
    private final Typeface tahomaBold;
    private final boolean showFullName;

    /**
     * Fonts are loaded from assets once here; showFullName applies to every row for the adapter's
     * lifetime.
     */
    public SelectedCustomersAdapter(Context context, List<CustomerBalance> customerBalances, boolean showFullName) {
        super(context, R.layout.view_selected_customer_item, customerBalances);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tahoma = Typeface.createFromAsset(context.getAssets(), "Tahoma.ttf");
        tahomaBold = Typeface.createFromAsset(context.getAssets(), "Tahoma Bold.ttf");
        this.showFullName = showFullName;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (rowView == null) {
            viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.view_selected_customer_item, parent, false);
            viewHolder.accountText = (TextView) rowView.findViewById(R.id.account_text);
            viewHolder.balanceText = (TextView) rowView.findViewById(R.id.balance_text);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        viewHolder.accountText.setTypeface(tahomaBold);
        // Chooses the shown name on each bind, so recycled rows are always refilled from the
        // current item.
        if (showFullName) {
            viewHolder.accountText.setText(getItem(position).getDisplayName());
        } else {
            viewHolder.accountText.setText(getItem(position).getLoginName());
        }
        // Uses grouping and two decimals in the default locale; for example, 1000 shows as
        // "1,000.00" in an English locale.
        viewHolder.balanceText.setText(String.format("%,.2f", getItem(position).getBalance()));
        viewHolder.balanceText.setSelected(true);
        // Zero keeps the normal colour; only values below zero switch to the negative colour.
        if (getItem(position).getBalance() >= 0) {
            viewHolder.balanceText.setTextColor(0xFF333333);
        } else {
            viewHolder.balanceText.setTextColor(0xFFC0392B);
        }

        return rowView;
    }

    static class ViewHolder {
        public TextView accountText;
        public TextView balanceText;
    }
}
