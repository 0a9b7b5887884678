/*
 * Shows win/loss totals per group in list rows: the group name followed by win, loss, turnover and
 * total amounts to two decimals, with negative amounts in red. getView follows the ViewHolder
 * pattern, caching child lookups in the row's tag the first time a row is inflated and reusing
 * them when the list passes back a recycled row. The row whose group equals the localized
 * grand-total string gets a shaded background and all-bold figures. Each other row has its
 * background and typefaces set back explicitly, since a recycled row would otherwise keep the
 * summary look.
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
import com.telbevex.amsapp.model.SiteWinLoss;

import java.util.List;

public class SiteWinLossAdapter extends ArrayAdapter<SiteWinLoss> {

    private final LayoutInflater inflater;

    private final Typeface tahoma;

    private final Typeface tahomaBold;

    public SiteWinLossAdapter(Context context, List<SiteWinLoss> winLossList) {
        super(context, R.layout.view_site_winloss_item, winLossList);

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Fonts are created from assets once per adapter rather than on every bind.
        tahoma = Typeface.createFromAsset(context.getAssets(), "Tahoma.ttf");

        tahomaBold = Typeface.createFromAsset(context.getAssets(), "Tahoma Bold.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.view_site_winloss_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.groupText = (TextView) view.findViewById(R.id.group_text);
            holder.winText = (TextView) view.findViewById(R.id.win_text);
            holder.lossText = (TextView) view.findViewById(R.id.lose_text);
            holder.turnoverText = (TextView) view.findViewById(R.id.turnover_text);
            holder.totalText = (TextView) view.findViewById(R.id.total_text);
            // The background view is looked up alongside the text views because the grand-total
            // styling colors it.
            holder.backgroundView = view.findViewById(R.id.background_view);
            view.setTag(holder);
        } else {
            view = convertView;
        }
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.groupText.setText(getItem(position).getGroup());
        holder.groupText.setSelected(true);
        holder.groupText.setTypeface(tahomaBold);

        // Matching on display text ties the summary row to the R.string.grand_total value. A group
        // named exactly that string turns bold with the shaded background, while any other name,
        // including one differing only in letter case, gets plain styling.
        if (getItem(position).getGroup().equals(getContext().getString(R.string.grand_total))) {
            holder.groupText.setTextColor(0xFF333333);
            holder.backgroundView.setBackgroundColor(0x90B3BBCF);
            holder.winText.setTypeface(tahomaBold);
            holder.lossText.setTypeface(tahomaBold);
            holder.turnoverText.setTypeface(tahomaBold);
            holder.totalText.setTypeface(tahomaBold);
        } else {
            holder.groupText.setTextColor(0xFF3D579B);
            // A color with alpha 00 is fully transparent, clearing any shading left by a summary
            // row this view showed before.
            holder.backgroundView.setBackgroundColor(0x00FFFFFF);
            holder.winText.setTypeface(tahoma);
            holder.lossText.setTypeface(tahoma);
            holder.turnoverText.setTypeface(tahoma);
            holder.totalText.setTypeface(tahomaBold);
        }

        // A win of -1500 becomes -1,500.00 under an English default locale and, being below zero,
        // is painted red by the check that follows.
        holder.winText.setText(String.format("%,.2f", getItem(position).getWin()));
        holder.winText.setSelected(true);
        // Zero and positive values are dark and negatives red, as in the member win/loss adapter.
        if (getItem(position).getWin() >= 0) {
            holder.winText.setTextColor(0xFF333333);
        } else {
            holder.winText.setTextColor(0xFFC0392B);
        }

        holder.lossText.setText(String.format("%,.2f", getItem(position).getLose()));
        holder.lossText.setSelected(true);
        if (getItem(position).getLose() >= 0) {
            holder.lossText.setTextColor(0xFF333333);
        } else {
            holder.lossText.setTextColor(0xFFC0392B);
        }

        // Turnover uses the same sign rule, so a zero turnover is drawn dark rather than red.
        holder.turnoverText.setText(String.format("%,.2f", getItem(position).getTurnover()));
        holder.turnoverText.setSelected(true);
        if (getItem(position).getTurnover() >= 0) {
            holder.turnoverText.setTextColor(0xFF333333);
        } else {
            holder.turnoverText.setTextColor(0xFFC0392B);
        }

        holder.totalText.setText(String.format("%,.2f", getItem(position).getTotal()));
        holder.totalText.setSelected(true);
        if (getItem(position).getTotal() >= 0) {
            holder.totalText.setTextColor(0xFF333333);
        } else {
            holder.totalText.setTextColor(0xFFC0392B);
        }

        return view;
    }

    /**
     * Description: The view holder item used for recycled view.
     */
    static class ViewHolder {
        public TextView groupText;
        public TextView winText;
        public TextView lossText;
        public TextView turnoverText;
        public TextView totalText;
        private View backgroundView;
    }
}
