/*
 * Renders one row per WinLoss, showing the group name and four amounts (win, lose, turnover,
 * total), each formatted with two decimals and coloured by sign. A row whose account name equals
 * the localized grand_total string is styled as a summary row, with bold fonts and a tinted
 * background. Both fonts are loaded once in the constructor and shared by every row.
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
import com.telbevex.amsapp.model.WinLoss;

import java.util.List;

public class DomainWinLossAdapter extends ArrayAdapter<WinLoss> {

    private final LayoutInflater inflater;
    private final Typeface tahoma;
    private final Typeface tahomaBold;

    public DomainWinLossAdapter(Context context, List<WinLoss> winLossList) {
        super(context, R.layout.view_domain_winloss_item, winLossList);
        // Loads the fonts from assets once per adapter, so getView never reads assets while
        // scrolling.
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tahoma = Typeface.createFromAsset(context.getAssets(), "Tahoma.ttf");
        tahomaBold = Typeface.createFromAsset(context.getAssets(), "Tahoma Bold.ttf");
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.view_domain_winloss_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.groupText = (TextView) rowView.findViewById(R.id.group_text);
            viewHolder.winText = (TextView) rowView.findViewById(R.id.win_text);
            viewHolder.lossText = (TextView) rowView.findViewById(R.id.lose_text);
            viewHolder.turnoverText = (TextView) rowView.findViewById(R.id.turnover_text);
            viewHolder.totalText = (TextView) rowView.findViewById(R.id.total_text);
            viewHolder.backgroundView = rowView.findViewById(R.id.background_view);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        viewHolder.groupText.setText(getItem(position).getAccdName());
        viewHolder.groupText.setTypeface(tahomaBold);
        // The summary row is found by comparing its text to the localized string, so any row whose
        // name matches gets this styling, and a null name would throw here. Both branches set the
        // colour, background and all four typefaces, so a recycled summary row does not leak its
        // style into ordinary rows.
        if (getItem(position).getAccdName().equals(getContext().getString(R.string.grand_total))) {
            viewHolder.groupText.setTextColor(0xFF333333);
            viewHolder.backgroundView.setBackgroundColor(0x90B3BBCF);
            viewHolder.winText.setTypeface(tahomaBold);
            viewHolder.lossText.setTypeface(tahomaBold);
            viewHolder.turnoverText.setTypeface(tahomaBold);
            viewHolder.totalText.setTypeface(tahomaBold);
        } else {
            viewHolder.groupText.setTextColor(0xFF3D579B);
            // The zero alpha byte makes the background fully transparent, which clears any tint
            // left over from a recycled summary row.
            viewHolder.backgroundView.setBackgroundColor(0x00FFFFFF);
            viewHolder.winText.setTypeface(tahoma);
            viewHolder.lossText.setTypeface(tahoma);
            // Turnover and total stay bold in both branches; only the group colour, background,
            // win and lose fonts differ.
            viewHolder.turnoverText.setTypeface(tahomaBold);
            viewHolder.totalText.setTypeface(tahomaBold);
        }
        // Marking the view selected is what allows a marquee-ellipsized TextView to scroll long
        // text.
        viewHolder.groupText.setSelected(true);
        // Formats with grouping and two decimals in the default locale; for example, 1234.5
        // becomes "1,234.50" in an English locale.
        viewHolder.winText.setText(String.format("%,.2f", getItem(position).getWin()));
        viewHolder.winText.setSelected(true);
        // Zero counts as non-negative and keeps the normal colour. A value like -0.001 prints
        // "-0.00" but still gets the negative colour.
        if (getItem(position).getWin() >= 0) {
            viewHolder.winText.setTextColor(0xFF333333);
        } else {
            viewHolder.winText.setTextColor(0xFFC0392B);
        }
        viewHolder.lossText.setText(String.format("%,.2f", getItem(position).getLose()));
        viewHolder.lossText.setSelected(true);
        if (getItem(position).getLose() >= 0) {
            viewHolder.lossText.setTextColor(0xFF333333);
        } else {
            viewHolder.lossText.setTextColor(0xFFC0392B);
        }
        viewHolder.turnoverText.setText(String.format("%,.2f", getItem(position).getTurnover()));
        viewHolder.turnoverText.setSelected(true);
        if (getItem(position).getTurnover() >= 0) {
            viewHolder.turnoverText.setTextColor(0xFF333333);
        } else {
            viewHolder.turnoverText.setTextColor(0xFFC0392B);
        }
        viewHolder.totalText.setText(String.format("%,.2f", getItem(position).getTotal()));
        viewHolder.totalText.setSelected(true);
        if (getItem(position).getTotal() >= 0) {
            viewHolder.totalText.setTextColor(0xFF333333);
        } else {
            viewHolder.totalText.setTextColor(0xFFC0392B);
        }

        return rowView;
    }

    static class ViewHolder {
        public TextView groupText;
        public TextView winText;
        public TextView lossText;
        public TextView turnoverText;
        public TextView totalText;

        private View backgroundView;
    }

}
