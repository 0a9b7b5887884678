/*
 * Renders a customer balance statement in which each row's kind comes from its balId string: -1 is
 * a title, -2 a header, -3 a total, -4 a gap, and any other integer is a normal entry. getView
 * first asks getItemViewType for the kind, then inflates that kind's layout afresh on every call.
 * It records only that layout's text views in a new ViewHolder and fills them from the
 * CustomerReport at that position. Amounts and balances are printed with two decimals and grouping
 * separators, red when negative and grey otherwise.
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
import com.telbevex.amsapp.model.CustomerReport;

import java.util.List;

public class CustomerReportAdapter extends ArrayAdapter<CustomerReport> {

    private final LayoutInflater inflater;
    /**
     * Loaded from the app assets once per adapter, so each bound row reuses the same Typeface
     * object.
     */
    private final Typeface tahoma;

    /**
     * Each special code equals the balId value that selects it in getItemViewType, so the switch
     * there maps -1 to -1 and so on; every other balId maps to 0.
     */
    private static final int TYPE_TITLE = -1;
    private static final int TYPE_HEADER = -2;
    private static final int TYPE_TOTAL = -3;
    private static final int TYPE_GAP = -4;
    private static final int TYPE_NORMAL = 0;

    public CustomerReportAdapter(Context context, List<CustomerReport> customerReports) {
        super(context, R.layout.view_customer_report_item, customerReports);
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tahoma = Typeface.createFromAsset(context.getAssets(), "Tahoma.ttf");
    }

    /**
     * Only the views that exist in the row's layout are set; the others stay null, and the second
     * switch in getView reads only the fields its type filled.
     */
    static class ViewHolder {
        public TextView dateText;
        public TextView contentText;
        public TextView amountText;
        public TextView balanceText;
    }

    @Override
    public int getItemViewType(int position) {
        CustomerReport report = getItem(position);
        // balId must be an integer string, or parseInt throws NumberFormatException. For example
        // "-3" gives TYPE_TOTAL and "157" falls to the default, TYPE_NORMAL.
        int id = Integer.parseInt(report.getBalId());
        switch (id) {
            case -4:
                return TYPE_GAP;
            case -3:
                return TYPE_TOTAL;
            case -2:
                return TYPE_HEADER;
            case -1:
                return TYPE_TITLE;
            default:
                return TYPE_NORMAL;
        }
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        View view;
        int type = getItemViewType(position);
        // A new holder is built on every call because every branch below inflates a new view
        // rather than reusing rowView.
        ViewHolder holder = new ViewHolder();

        switch (type) {
            case TYPE_NORMAL:
                view = inflater.inflate(R.layout.view_customer_report_item, parent, false);
                holder.dateText = view.findViewById(R.id.date_text);
                holder.contentText = view.findViewById(R.id.content_text);
                holder.amountText = view.findViewById(R.id.amount_text);
                holder.balanceText = view.findViewById(R.id.balance_text);
                break;

            case TYPE_TOTAL:
                view = inflater.inflate(R.layout.view_customer_report_total_item, parent, false);
                holder.contentText = view.findViewById(R.id.content_text);
                holder.amountText = view.findViewById(R.id.amount_text);
                holder.balanceText = view.findViewById(R.id.balance_text);
                break;

            case TYPE_TITLE:
                view = inflater.inflate(R.layout.view_customer_report_title_item, parent, false);
                holder.contentText = view.findViewById(R.id.content_text);
                break;

            // Header and gap layouts are used as they are, with no data bound, so their holder
            // stays empty.
            case TYPE_HEADER:
                view = inflater.inflate(R.layout.view_customer_report_header_item, parent, false);
                break;

            case TYPE_GAP:
                view = inflater.inflate(R.layout.view_customer_report_gap_item, parent, false);
                break;

            default:
                view = rowView;
                break;
        }

        view.setTag(holder);

        CustomerReport mReport = getItem(position);

        switch (type) {
            case TYPE_TITLE:
                // The title row shows the getCurCurr text in its single content view.
                holder.contentText.setText(mReport.getCurCurr());
                break;

            case TYPE_TOTAL:
                // The layout's own "Total" label stays; the row's summed amount and its balance are
                // filled in, red when negative.
                if (mReport.getBalAmount() >= 0) {
                    holder.amountText.setTextColor(0xFF333333); // grey
                } else {
                    holder.amountText.setTextColor(0xFFC0392B); // red
                }
                // "%,.2f" uses the default locale's separators; for example -1234.5 prints as
                // "-1,234.50" in red.
                holder.amountText.setText(String.format("%,.2f", mReport.getBalAmount()));
                if (mReport.getBalBal() >= 0) {
                    holder.balanceText.setTextColor(0xFF333333); // grey
                } else {
                    holder.balanceText.setTextColor(0xFFC0392B); // red
                }
                holder.balanceText.setText(String.format("%,.2f", mReport.getBalBal()));
                break;

            case TYPE_NORMAL:
                holder.dateText.setText(mReport.getBalDate());
                holder.dateText.setTypeface(tahoma);
                // The description is set only when it is non-null, non-empty and not the literal
                // text "null"; otherwise the layout's default content text stays.
                if (mReport.getBalDes() != null && !mReport.getBalDes().isEmpty() && !mReport.getBalDes().equals("null")) {
                    holder.contentText.setText(mReport.getBalDes());
                    // Selecting a TextView is what starts marquee scrolling when its layout uses
                    // that ellipsize mode.
                    holder.contentText.setSelected(true);
                    holder.contentText.setTypeface(tahoma);
                }
                //amount text
                if (mReport.getBalPr() != 0.0) {
                    if (mReport.getBalPr() >= 0) {
                        holder.amountText.setTextColor(0xFF333333); // grey
                        String pr = String.format("%,.2f", mReport.getBalPr());
                        holder.amountText.setText(pr);
                        holder.amountText.setSelected(true);
                    } else {
                        holder.amountText.setTextColor(0xFFC0392B); // red
                        String pr = String.format("%,.2f", mReport.getBalPr());
                        holder.amountText.setText(pr);
                        holder.amountText.setSelected(true);
                    }
                    holder.amountText.setTypeface(tahoma);
                } else {
                    if (mReport.getBalWl() != 0.0) {
                        if (mReport.getBalWl() >= 0) {
                            holder.amountText.setTextColor(0xFF333333); // grey
                            String wl = String.format("%,.2f", mReport.getBalWl());
                            holder.amountText.setText(wl);
                            holder.amountText.setSelected(true);
                        } else {
                            holder.amountText.setTextColor(0xFFC0392B); // red
                            String wl = String.format("%,.2f", mReport.getBalWl());
                            holder.amountText.setText(wl);
                            holder.amountText.setSelected(true);
                        }
                    }
                }
                // The balance is shown on every normal row, including zero, which counts as
                // non-negative and is grey.
                if (mReport.getBalBal() >= 0) {
                    holder.balanceText.setTextColor(0xFF333333); //grey
                } else {
                    holder.balanceText.setTextColor(0xFFC0392B); // red
                }
                String balance = String.format("%,.2f", mReport.getBalBal());
                holder.balanceText.setText(balance);
                holder.balanceText.setTypeface(tahoma);
                break;
        }

        return view;
    }

}
