/*
 * Lists win and loss figures per customer, with a grand-total row for any item whose accId is
 * empty. getView asks getItemViewType for the row kind and inflates the matching layout afresh on
 * each call. For normal rows it shows the display name or the login, depending on showFullName,
 * plus a rate. The total row shows the grand_total string on a shaded background with bold
 * figures. Both kinds share the formatting of win, lose and total: two decimals with grouping, red
 * when negative and grey otherwise.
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
import com.telbevex.amsapp.model.CustomerWinLoss;

import java.util.List;

public class CustomerWinLossAdapter extends ArrayAdapter<CustomerWinLoss> {

    private final LayoutInflater inflater;
    private final Typeface tahoma;
    private final Typeface tahomaBold;
    /**
     * Fixed at construction, so changing between name and login needs a new adapter.
     */
    private final boolean showFullName;

    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_TOTAL = 2;

    public CustomerWinLossAdapter(Context context, List<CustomerWinLoss> winLossList, boolean showFullName) {
        super(context, R.layout.view_customer_winloss_item, winLossList);
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tahoma = Typeface.createFromAsset(context.getAssets(), "Tahoma.ttf");
        this.tahomaBold = Typeface.createFromAsset(context.getAssets(), "Tahoma Bold.ttf");
        this.showFullName = showFullName;
    }

    static class ViewHolder {
        public TextView customerText;
        public TextView rateText;
        public TextView winText;
        public TextView lossText;
        public TextView totalText;
        /**
         * Both layouts provide this view, and getView sets its colour on every row.
         */
        private View backgroundView;
    }

    @Override
    public int getItemViewType(int position) {
        CustomerWinLoss mWinLoss = getItem(position);
        // Any item with an empty accId is treated as the grand total, wherever it sits in the
        // list.
        if (mWinLoss.getAccId().isEmpty()) {
            return TYPE_TOTAL;
        } else {
            return TYPE_NORMAL;
        }
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        View view;
        int type = getItemViewType(position);
        // Each call builds a fresh holder because each branch inflates a new view instead of
        // reusing rowView.
        ViewHolder holder = new ViewHolder();

        switch (type) {
            case TYPE_NORMAL:
                view = inflater.inflate(R.layout.view_customer_winloss_item, parent, false);
                holder.customerText = view.findViewById(R.id.customer_text);
                holder.rateText = view.findViewById(R.id.rate_text);
                holder.winText = view.findViewById(R.id.win_text);
                holder.lossText = view.findViewById(R.id.lose_text);
                holder.totalText = view.findViewById(R.id.total_text);
                holder.backgroundView = view.findViewById(R.id.background_view);
                break;

            // The total layout has no rate view, so rateText stays null here and is touched only
            // in the normal branch below.
            case TYPE_TOTAL:
                view = inflater.inflate(R.layout.view_customer_winloss_total_item, parent, false);
                holder.customerText = view.findViewById(R.id.customer_text);
                holder.winText = view.findViewById(R.id.win_text);
                holder.lossText = view.findViewById(R.id.lose_text);
                holder.totalText = view.findViewById(R.id.total_text);
                holder.backgroundView = view.findViewById(R.id.background_view);
                break;

            default:
                view = rowView;
                break;
        }

        view.setTag(holder);

        CustomerWinLoss mWinLoss = getItem(position);

        // Both row kinds show the customer column in bold.
        holder.customerText.setTypeface(tahomaBold);

        if (type == TYPE_TOTAL) {
            holder.customerText.setText(R.string.grand_total);
            holder.customerText.setTextColor(0xFF333333);
            // The high byte of the colour int is alpha, so the total row gets a partly transparent
            // shade.
            holder.backgroundView.setBackgroundColor(0x90B3BBCF);
            holder.winText.setTypeface(tahomaBold);
            holder.lossText.setTypeface(tahomaBold);
            holder.totalText.setTypeface(tahomaBold);
        } else {
            if (showFullName) {
                holder.customerText.setText(getItem(position).getAccDisplayname());
            } else {
                holder.customerText.setText(getItem(position).getAccLogin());
            }
            holder.customerText.setSelected(true);
            holder.customerText.setTextColor(0xFF3D579B);
            // An alpha of 0x00 makes the row's background fully transparent.
            holder.backgroundView.setBackgroundColor(0x00FFFFFF);

            String ratio = String.format("%,.2f", mWinLoss.getCurRate());
            holder.rateText.setText(ratio);
            holder.rateText.setSelected(true);
            holder.rateText.setTypeface(tahoma);

            holder.winText.setTypeface(tahoma);
            holder.lossText.setTypeface(tahoma);
            // The total column is bold on both row kinds, while win and loss are bold only on the
            // total row.
            holder.totalText.setTypeface(tahomaBold);
        }

        // This block runs for both row kinds; for example, getWin 2500 prints "2,500.00" in grey.
        String win = String.format("%,.2f", mWinLoss.getWin());
        holder.winText.setText(win);
        holder.winText.setSelected(true);
        if (mWinLoss.getWin() >= 0) {
            holder.winText.setTextColor(0xFF333333); // grey
        } else {
            holder.winText.setTextColor(0xFFC0392B); // red
        }

        String loss = String.format("%,.2f", mWinLoss.getLose());
        holder.lossText.setText(loss);
        holder.lossText.setSelected(true);
        // A loss is coloured by its own sign, so a loss of -300 prints "-300.00" in red and a zero
        // shows grey.
        if (mWinLoss.getLose() >= 0) {
            holder.lossText.setTextColor(0xFF333333); // grey
        } else {
            holder.lossText.setTextColor(0xFFC0392B); // red
        }

        String total = String.format("%,.2f", mWinLoss.getTotal());
        holder.totalText.setText(total);
        holder.totalText.setSelected(true);
        // Zero counts as non-negative and is shown in grey.
        if (mWinLoss.getTotal() >= 0) {
            holder.totalText.setTextColor(0xFF333333); // grey
        } else {
            holder.totalText.setTextColor(0xFFC0392B); // red
        }

        return view;
    }

}
