/*
 * Binds per-account win/loss figures to list rows: an account name plus win, loss, turnover and
 * total amounts, each formatted with two decimals. Rows follow the ViewHolder pattern, inflating
 * and caching child views only when no recycled row is passed in. A row whose account name equals
 * the localized grand-total string is styled as a summary with a shaded background and bold
 * figures. Every other row is set back to plain styling, which matters because a recycled view
 * keeps whatever styles were last applied to it.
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
import com.telbevex.amsapp.model.SiteMemberWinLoss;

import java.util.List;

public class SiteMemberWinLossAdapter extends ArrayAdapter<SiteMemberWinLoss> {

    private final LayoutInflater inflater;

    /**
     * Both Tahoma faces are created from assets once here and shared by every row the adapter
     * binds.
     */
    private final Typeface tahoma;

    private final Typeface tahomaBold;

    public SiteMemberWinLossAdapter(Context context, List<SiteMemberWinLoss> listing) {
        super(context, R.layout.view_site_member_winloss_item, listing);

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tahoma = Typeface.createFromAsset(context.getAssets(), "Tahoma.ttf");

        tahomaBold = Typeface.createFromAsset(context.getAssets(), "Tahoma Bold.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.view_site_member_winloss_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.groupText = (TextView) view.findViewById(R.id.group_text);
            holder.winText = (TextView) view.findViewById(R.id.win_text);
            holder.lossText = (TextView) view.findViewById(R.id.lose_text);
            holder.turnoverText = (TextView) view.findViewById(R.id.turnover_text);
            holder.totalText = (TextView) view.findViewById(R.id.total_text);
            holder.backgroundView = view.findViewById(R.id.background_view);
            view.setTag(holder);
        } else {
            view = convertView;
        }
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.groupText.setText(getItem(position).getAccName());
        // Selecting the text view is what lets marquee-ellipsized text scroll when it overflows
        // its width.
        holder.groupText.setSelected(true);
        holder.groupText.setTypeface(tahomaBold);

        // The grand-total row is recognized only by matching its name against the string resource,
        // so the highlighted row follows whatever that resource holds in the current locale. A
        // null account name would throw here.
        if (getItem(position).getAccName().equals(getContext().getString(R.string.grand_total))) {
            holder.groupText.setTextColor(0xFF333333);
            holder.backgroundView.setBackgroundColor(0x90B3BBCF);
            holder.winText.setTypeface(tahomaBold);
            holder.lossText.setTypeface(tahomaBold);
            holder.turnoverText.setTypeface(tahomaBold);
            holder.totalText.setTypeface(tahomaBold);
        } else {
            holder.groupText.setTextColor(0xFF3D579B);
            holder.backgroundView.setBackgroundColor(0x00FFFFFF);
            holder.winText.setTypeface(tahoma);
            holder.lossText.setTypeface(tahoma);
            holder.turnoverText.setTypeface(tahoma);
            // The total column stays bold in both branches, so only the other three amounts switch
            // between regular and bold.
            holder.totalText.setTypeface(tahomaBold);
        }

        // %,.2f uses the default locale's grouping and two decimals, so 1234.5 shows as 1,234.50
        // under an English locale. The check below draws zero or more dark grey and anything
        // negative red.
        holder.winText.setText(String.format("%,.2f", getItem(position).getWin()));
        holder.winText.setSelected(true);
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
        /**
         * Private, yet still reachable from getView, because an enclosing class may access a
         * nested class's private members.
         */
        private View backgroundView;
    }
}
