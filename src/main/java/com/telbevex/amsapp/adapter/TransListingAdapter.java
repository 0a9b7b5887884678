/*
 * Renders transaction listing rows with a date, a customer login and a debit or credit amount. A
 * row's amount comes from balPr when that is nonzero, otherwise from balWl. A positive amount
 * fills the debit column and a negative one the credit column, and the unused column is blanked so
 * a recycled row drops its old figure. Rows with balStatus 0 get a reddish tinted background and
 * all others a transparent one. Child views are cached in a ViewHolder set as the row's tag on
 * first inflation.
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
import com.telbevex.amsapp.model.TransListing;

import java.util.List;

public class TransListingAdapter extends ArrayAdapter<TransListing> {

    private final LayoutInflater inflater;

    private final Typeface tahoma;

    private final Typeface tahomaBold;

    public TransListingAdapter(Context context, List<TransListing> transList) {
        super(context, R.layout.view_transaction_listing_item, transList);

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tahoma = Typeface.createFromAsset(context.getAssets(), "Tahoma.ttf");

        tahomaBold = Typeface.createFromAsset(context.getAssets(), "Tahoma Bold.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        // Only a fresh inflation performs the findViewById lookups; a recycled row already carries
        // its holder in the tag read just below.
        if (convertView == null) {
            view = inflater.inflate(R.layout.view_transaction_listing_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.dateText = (TextView) view.findViewById(R.id.date_text);
            holder.customerText = (TextView) view.findViewById(R.id.customer_text);
            holder.debitText = (TextView) view.findViewById(R.id.debit_text);
            holder.creditText = (TextView) view.findViewById(R.id.credit_text);
            holder.backgroundView = view.findViewById(R.id.background_view);
            view.setTag(holder);
        } else {
            view = convertView;
        }
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.dateText.setText(getItem(position).getBalDate());
        holder.dateText.setSelected(true);
        holder.dateText.setTypeface(tahoma);

        holder.customerText.setText(getItem(position).getAccLogin());
        holder.customerText.setSelected(true);
        holder.customerText.setTypeface(tahomaBold);

        // Both amount columns are bold regardless of which one is filled.
        holder.debitText.setTypeface(tahomaBold);
        holder.creditText.setTypeface(tahomaBold);
        // balPr takes priority, and balWl is looked at only when balPr is exactly zero. A row
        // where both are zero shows empty amount columns.
        if (getItem(position).getBalPr() != 0) {
            if (getItem(position).getBalPr() > 0) {
                // Inside this branch the amount is above zero, so the debit text is always dark;
                // 1234.5 reads 1,234.50 under an English default locale.
                holder.debitText.setText(String.format("%,.2f", getItem(position).getBalPr()));
                if (getItem(position).getBalPr() >= 0) {
                    holder.debitText.setTextColor(0xFF333333);
                } else {
                    holder.debitText.setTextColor(0xFFC0392B);
                }
                holder.creditText.setText("");
                holder.debitText.setSelected(true);
            } else {
                holder.debitText.setText("");
                // Negative amounts keep their minus sign: a balPr of -250.5 shows -250.50 in the
                // credit column, painted red.
                holder.creditText.setText(String.format("%,.2f", getItem(position).getBalPr()));
                if (getItem(position).getBalPr() >= 0) {
                    holder.creditText.setTextColor(0xFF333333);
                } else {
                    holder.creditText.setTextColor(0xFFC0392B);
                }
                holder.creditText.setSelected(true);
            }
        } else if (getItem(position).getBalWl() != 0) {
            // Reached only when balPr is zero; balWl then follows the same sign split between the
            // debit and credit columns.
            if (getItem(position).getBalWl() > 0) {
                holder.debitText.setText(String.format("%,.2f", getItem(position).getBalWl()));
                if (getItem(position).getBalWl() >= 0) {
                    holder.debitText.setTextColor(0xFF333333);
                } else {
                    holder.debitText.setTextColor(0xFFC0392B);
                }
                holder.creditText.setText("");
                holder.debitText.setSelected(true);
            } else {
                holder.debitText.setText("");
                if (getItem(position).getBalWl() >= 0) {
                    holder.creditText.setTextColor(0xFF333333);
                } else {
                    holder.creditText.setTextColor(0xFFC0392B);
                }
                holder.creditText.setText(String.format("%,.2f", getItem(position).getBalWl()));
                holder.creditText.setSelected(true);
            }
        } else {
            // With both balances zero, clearing both columns keeps a recycled row from showing
            // another transaction's amount. Text colors are left as they were, since empty text
            // shows none.
            holder.debitText.setText("");
            holder.creditText.setText("");
        }

        // The 0x65 alpha makes the red tint partly transparent. A nonzero status resets the
        // background to fully transparent, so recycled rows lose the tint.
        if (getItem(position).getBalStatus() == 0) {
            holder.backgroundView.setBackgroundColor(0x65EA6153);
        } else {
            holder.backgroundView.setBackgroundColor(0x00FFFFFF);
        }

        return view;
    }

    /**
     * Description: The view holder item used for recycled view.
     */
    static class ViewHolder {
        public View backgroundView;
        public TextView dateText;
        public TextView customerText;
        public TextView debitText;
        public TextView creditText;
    }
}
