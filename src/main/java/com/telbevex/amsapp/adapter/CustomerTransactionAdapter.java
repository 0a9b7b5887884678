/*
 * Binds Transaction rows into one recycled layout, whose text views are cached in a ViewHolder
 * stored as the view's tag. Each row shows a date taken from epoch seconds, the account name
 * joined to getSacc, an amount, a description and a bold running balance. Amounts arrive as
 * strings and are parsed with Double.parseDouble. getPr is preferred, then getWl, and 0.00 is
 * shown when both are empty or zero. Negative values are red and all others grey.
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
import com.telbevex.amsapp.model.Transaction;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CustomerTransactionAdapter extends ArrayAdapter<Transaction> {

    private final LayoutInflater inflater;
    private final Typeface tahoma;
    /**
     * Used only for the balance column; every other text view uses the regular face.
     */
    private final Typeface tahomaBold;

    public CustomerTransactionAdapter(Context context, List<Transaction> transactionList) {
        super(context, R.layout.view_customer_transaction_item, transactionList);
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tahoma = Typeface.createFromAsset(context.getAssets(), "Tahoma.ttf");
        this.tahomaBold = Typeface.createFromAsset(context.getAssets(), "Tahoma Bold.ttf");
    }

    static class ViewHolder {
        public TextView dateText;
        public TextView contentText;
        public TextView descText;
        public TextView amountText;
        public TextView totalText;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // rowView is a recycled row when it is non-null. In that case its tag already holds the
        // ViewHolder made when it was first inflated.
        View view = rowView;
        if (view == null) {
            view = inflater.inflate(R.layout.view_customer_transaction_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.dateText = view.findViewById(R.id.date_text);
            holder.contentText = view.findViewById(R.id.content_text);
            holder.descText = view.findViewById(R.id.desc_text);
            holder.amountText = view.findViewById(R.id.amount_text);
            holder.totalText = view.findViewById(R.id.total_text);
            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        if (getItem(position).getDateEpoch().length() > 0) {
            // getDateEpoch holds seconds, and multiplying by 1000 gives the milliseconds DateTime
            // expects. The date is printed in the Asia/Singapore zone, so the day shown does not
            // depend on the device's zone. A non-numeric string throws NumberFormatException.
            DateTime date = new DateTime(Long.parseLong(getItem(position).getDateEpoch()) * 1000)
                    .withZone(DateTimeZone.forID("Asia/Singapore"));
            DateTimeFormatter dtfOut = DateTimeFormat.forPattern("yyyy-MM-dd");
            holder.dateText.setText(dtfOut.print(date));
        } else {
            // An empty epoch string shows the literal text B/F in place of a date.
            holder.dateText.setText("B/F");
        }

        holder.dateText.setSelected(true);
        holder.dateText.setTypeface(tahoma);

        String siteMember = "";
        String site = "";
        // Each part is shown when it is present (not "null"). With both missing the text is just
        // " - ".
        if (getItem(position).getSacc() != null && !getItem(position).getSacc().equals("null")) {
            siteMember = getItem(position).getSacc();
        }
        if (getItem(position).getAccountName() != null && !getItem(position).getAccountName().equals("null")) {
            site = getItem(position).getAccountName();
        }
        // For example, account name "A" with getSacc "null" gives "A - ".
        holder.contentText.setText(site + " - " + siteMember);
        holder.contentText.setSelected(true);
        holder.contentText.setTypeface(tahoma);

        // An empty string or a value parsing to exactly 0.0 falls through to getWl; for example,
        // Pr "" and Wl "-20" show "-20.00" in red.
        if (!getItem(position).getPr().isEmpty() && Double.parseDouble(getItem(position).getPr()) != 0.0) {
            if (Double.parseDouble(getItem(position).getPr()) >= 0) {
                holder.amountText.setTextColor(0xFF333333); // grey
            } else {
                holder.amountText.setTextColor(0xFFC0392B); // red
            }
            String pr = String.format("%,.2f", Double.parseDouble(getItem(position).getPr()));
            holder.amountText.setText(pr);
        } else if (!getItem(position).getWl().isEmpty() && Double.parseDouble(getItem(position).getWl()) != 0.0) {
            if (Double.parseDouble(getItem(position).getWl()) >= 0) {
                holder.amountText.setTextColor(0xFF333333); // grey
            } else {
                holder.amountText.setTextColor(0xFFC0392B); // red
            }
            String wl = String.format("%,.2f", Double.parseDouble(getItem(position).getWl()));
            holder.amountText.setText(wl);
        } else {
            // With neither amount set, 0.00 is shown in grey.
            holder.amountText.setTextColor(0xFF333333); // grey
            String amount = String.format("%,.2f", Double.parseDouble("0.00"));
            holder.amountText.setText(amount);
        }
        // Every branch above sets both the colour and the text, so a recycled view never keeps the
        // previous row's amount or colour.
        holder.amountText.setSelected(true);
        holder.amountText.setTypeface(tahoma);

        holder.descText.setText(getItem(position).getDesc());
        holder.descText.setSelected(true);
        holder.descText.setTypeface(tahoma);

        // The balance is numeric already, and "%,.2f" prints 1500 as "1,500.00", with the
        // separator taken from the default locale.
        String balance = String.format("%,.2f", getItem(position).getBalance());
        holder.totalText.setText(balance);
        holder.totalText.setSelected(true);
        holder.totalText.setTypeface(tahomaBold);
        if (getItem(position).getBalance() >= 0) {
            holder.totalText.setTextColor(0xFF333333); // grey
        } else {
            holder.totalText.setTextColor(0xFFC0392B); // red
        }
        
        return view;
    }
}
