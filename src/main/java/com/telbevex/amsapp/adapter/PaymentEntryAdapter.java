/*
 * Renders one row per PaymentEntry: the account login with its currency, the display name, and
 * four amounts (bf, wl, pr, balance) formatted with two decimals and coloured by sign. Tapping the
 * account text passes the entry's account id and display name to the listener given through
 * setListener, so setListener has to be called before rows can be tapped. Fonts are loaded once in
 * the constructor and reused for every row.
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
import com.telbevex.amsapp.model.PaymentEntry;

import java.util.List;

public class PaymentEntryAdapter extends ArrayAdapter<PaymentEntry> {

    private final LayoutInflater inflater;
    private final Typeface tahoma;
    private final Typeface tahomaBold;
    private final boolean showFullName;
    private OnCustomerClicked mListener;

    public PaymentEntryAdapter(Context context, List<PaymentEntry> paymentEntryList, boolean showFullName) {
        super(context, R.layout.view_payment_entry_item, paymentEntryList);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Loads both fonts once here so that scrolling never reads them from assets.
        tahoma = Typeface.createFromAsset(context.getAssets(), "Tahoma.ttf");
        tahomaBold = Typeface.createFromAsset(context.getAssets(), "Tahoma Bold.ttf");
        this.showFullName = showFullName;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.view_payment_entry_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.accountText = (TextView) rowView.findViewById(R.id.account_text);
            viewHolder.displaynameText = (TextView) rowView.findViewById(R.id.displayname_text);
            viewHolder.bfText = (TextView) rowView.findViewById(R.id.bf_text);
            viewHolder.wlText = (TextView) rowView.findViewById(R.id.wl_text);
            viewHolder.crdrText = (TextView) rowView.findViewById(R.id.crdr_text);
            viewHolder.balanceText = (TextView) rowView.findViewById(R.id.balance_text);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Builds the label from login and currency; for example, a login "abc" with currency "USD"
        // becomes "abc (USD)".
        viewHolder.accountText.setText(getItem(position).getAccountLogin() + " (" +
                getItem(position).getCurrency() + ")");
        // A new listener is set on each bind. It looks the item up by position at tap time, so it
        // reports whatever entry occupies that position when tapped.
        viewHolder.accountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // String.valueOf turns the numeric id into text. A null display name reaches
                // valueOf(Object) and becomes the four-letter text "null".
                mListener.onCustomerClicked(String.valueOf(getItem(position).getAccountId()),
                        String.valueOf(getItem(position).getDisplayName()));
            }
        });
        viewHolder.accountText.setSelected(true);
        viewHolder.accountText.setTypeface(tahomaBold);
        viewHolder.accountText.setTextColor(0xFF3D579B);
        viewHolder.displaynameText.setText(getItem(position).getDisplayName());
        viewHolder.displaynameText.setSelected(true);
        viewHolder.displaynameText.setTypeface(tahoma);
        // All amounts use "%,.2f" in the default locale; for example, -50 shows as "-50.00" and
        // gets the negative colour.
        viewHolder.bfText.setText(String.format("%,.2f", getItem(position).getBf()));
        viewHolder.bfText.setSelected(true);
        viewHolder.bfText.setTypeface(tahoma);
        // The threshold is >= 0, so a value of exactly zero keeps the normal colour.
        if (getItem(position).getBf() >= 0) {
            viewHolder.bfText.setTextColor(0xFF333333);
        } else {
            viewHolder.bfText.setTextColor(0xFFC0392B);
        }
        viewHolder.wlText.setText(String.format("%,.2f", getItem(position).getWl()));
        if (getItem(position).getWl() >= 0) {
            viewHolder.wlText.setTextColor(0xFF333333);
        } else {
            viewHolder.wlText.setTextColor(0xFFC0392B);
        }
        viewHolder.wlText.setSelected(true);
        viewHolder.wlText.setTypeface(tahoma);
        // The CR/DR column shows getPr(), with the same formatting and sign rule as the other
        // amounts.
        viewHolder.crdrText.setText(String.format("%,.2f", getItem(position).getPr()));
        viewHolder.crdrText.setSelected(true);
        viewHolder.crdrText.setTypeface(tahoma);
        if (getItem(position).getPr() >= 0) {
            viewHolder.crdrText.setTextColor(0xFF333333);
        } else {
            viewHolder.crdrText.setTextColor(0xFFC0392B);
        }
        viewHolder.balanceText.setText(String.format("%,.2f", getItem(position).getBalance()));
        viewHolder.balanceText.setSelected(true);
        // Balance is the only amount set in the bold font; the other three use the regular font.
        viewHolder.balanceText.setTypeface(tahomaBold);
        if (getItem(position).getBalance() >= 0) {
            viewHolder.balanceText.setTextColor(0xFF333333);
        } else {
            viewHolder.balanceText.setTextColor(0xFFC0392B);
        }

        return rowView;
    }

    static class ViewHolder {
        public TextView accountText;
        public TextView displaynameText;
        public TextView bfText;
        public TextView wlText;
        public TextView crdrText;
        public TextView balanceText;
    }

    /**
     * Replaces any earlier listener; only the most recent one receives taps.
     */
    public void setListener(OnCustomerClicked listener) {
        this.mListener = listener;
    }

    /**
     * Callback fired when an account label is tapped; both arguments arrive as text.
     */
    public interface OnCustomerClicked {
        void onCustomerClicked(String accountId, String accountName);
    }
}
