/*
 * Turns a list of code strings into dashboard menu tiles, where getView maps each code from "2" to
 * "13" to a label, an icon, an optional count badge and an icon tap that starts one activity.
 * Badge numbers for the reminder tile ("3") and the chat tile ("12") live in two fields, and their
 * setters trigger a redraw so visible tiles pick up new values. The isCustomer flag, fixed at
 * construction, decides which chat screen opens, both from the chat tile and from goToChat.
 * goToReminder and goToChat let callers open the same screens without a tile tap.
 */
package com.telbevex.amsapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbevex.amsapp.AdminChatCustomerListActivity;
import com.telbevex.amsapp.AdminReportActivity;
import com.telbevex.amsapp.AnnouncementActivity;
import com.telbevex.amsapp.ContraActivity;
import com.telbevex.amsapp.CurrencyActivity;
import com.telbevex.amsapp.CustomerActivity;
import com.telbevex.amsapp.CustomerChatActivity;
import com.telbevex.amsapp.CustomerReportActivity;
import com.telbevex.amsapp.DomainWinLossActivity;
import com.telbevex.amsapp.PaymentEntryActivity;
import com.telbevex.amsapp.R;
import com.telbevex.amsapp.ReminderActivity;
import com.telbevex.amsapp.TodaysProcessActivity;
import com.telbevex.amsapp.TransactionListingActivity;

import java.util.ArrayList;

public class DashboardAdapter extends ArrayAdapter<String> {

    /**
     * Badge number for the chat tile (code "12"), starting at 0; getView shows it only when it is
     * above zero, so 0 or a negative value hides the badge.
     */
    private int chatCount = 0;
    /**
     * Badge number for the reminder tile (code "3"), with the same rule: for example 3 shows "3",
     * while 0 hides the badge.
     */
    private int reminderCount = 0;
    /**
     * Chosen once in the constructor and read at click time; true opens CustomerChatActivity,
     * false opens AdminChatCustomerListActivity.
     */
    private boolean isCustomer = false;
    private final LayoutInflater mLayoutInflater;

    /**
     * Passes 0 as the layout id to super because getView inflates R.layout.view_dashboard_menu
     * itself. The list becomes the adapter's data, one code string per tile, so the order of the
     * list is the order of the tiles.
     */
    public DashboardAdapter(final Context context, final ArrayList<String> menuAvailability,
                            final boolean isCustomer) {
        super(context, 0, menuAvailability);
        mLayoutInflater = LayoutInflater.from(context);
        this.isCustomer = isCustomer;
    }

    /**
     * notifyDataSetChanged makes the attached list rebind its visible rows, so the chat badge
     * shows the new count at once instead of waiting for a scroll.
     */
    public void setChatCount(final int count) {
        this.chatCount = count;
        notifyDataSetChanged();
    }

    /**
     * Same as setChatCount, but for the reminder tile's badge.
     */
    public void setReminderCount(final int count) {
        this.reminderCount = count;
        notifyDataSetChanged();
    }

    /**
     * Uses the holder pattern: views are looked up once when a row is inflated, then reused from
     * the tag. Each recognised code sets the text, badge visibility, icon and click listener,
     * because a recycled view may still carry another tile's state.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder vh;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.view_dashboard_menu, parent, false);
            vh = new ViewHolder();
            vh.imgView = (ImageView) convertView.findViewById(R.id.img_view);
            vh.textView = (TextView) convertView.findViewById(R.id.text_view);
            vh.countView = (TextView) convertView.findViewById(R.id.count_view);
            vh.parentView = convertView.findViewById(R.id.root_view);
            // Stores the holder on the view so that the else branch below can reuse it without
            // calling findViewById again.
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // A switch on a String throws NullPointerException for a null item. A code outside "2" to
        // "13" reaches default, which leaves the new or recycled view exactly as it was.
        switch (getItem(position)) {
            case "2":
                vh.textView.setText(R.string.currency);
                vh.countView.setVisibility(View.GONE);
                vh.imgView.setImageResource(R.drawable.ic_dashboard_currency);
                // A fresh listener replaces any earlier one on each bind. Only the icon responds
                // to taps, not the label or the badge.
                vh.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent currencyIntent = new Intent(getContext(), CurrencyActivity.class);
                        getContext().startActivity(currencyIntent);
                    }
                });
                break;
            case "3":
                vh.textView.setText(R.string.reminder);
                // The badge depends on reminderCount at bind time, which is why setReminderCount
                // must trigger a rebind.
                if (reminderCount > 0) {
                    vh.countView.setVisibility(View.VISIBLE);
                    vh.countView.setText(String.valueOf(reminderCount));
                } else {
                    vh.countView.setVisibility(View.GONE);
                }
                vh.imgView.setImageResource(R.drawable.ic_dashboard_reminder);
                vh.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent reminderIntent = new Intent(getContext(), ReminderActivity.class);
                        getContext().startActivity(reminderIntent);
                    }
                });
                break;
            case "4":
                vh.textView.setText(R.string.customer);
                vh.countView.setVisibility(View.GONE);
                vh.imgView.setImageResource(R.drawable.ic_dashboard_customer);
                vh.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent customerIntent = new Intent(getContext(), CustomerActivity.class);
                        getContext().startActivity(customerIntent);
                    }
                });
                break;
            case "5":
                vh.textView.setText(R.string.do_adj_contra);
                vh.countView.setVisibility(View.GONE);
                vh.imgView.setImageResource(R.drawable.ic_dashboard_adj_con);
                vh.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent paymentEntryIntent = new Intent(getContext(), PaymentEntryActivity.class);
                        getContext().startActivity(paymentEntryIntent);
                    }
                });
                break;
            case "6":
                vh.textView.setText(R.string.win_loss);
                vh.countView.setVisibility(View.GONE);
                vh.imgView.setImageResource(R.drawable.ic_dashboard_winloss);
                vh.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent winLossIntent = new Intent(getContext(), DomainWinLossActivity.class);
                        getContext().startActivity(winLossIntent);
                    }
                });
                break;
            case "7":
                vh.textView.setText(R.string.trans_listing);
                vh.countView.setVisibility(View.GONE);
                vh.imgView.setImageResource(R.drawable.ic_dashboard_listing);
                vh.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent transListingIntent = new Intent(getContext(), TransactionListingActivity.class);
                        getContext().startActivity(transListingIntent);
                    }
                });
                break;
            case "8":
                vh.textView.setText(R.string.customer_report);
                vh.countView.setVisibility(View.GONE);
                vh.imgView.setImageResource(R.drawable.ic_dashboard_report);
                vh.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent custReportIntent = new Intent(getContext(), CustomerReportActivity.class);
                        getContext().startActivity(custReportIntent);
                    }
                });
                break;
            case "9":
                vh.textView.setText(R.string.admin_report);
                vh.countView.setVisibility(View.GONE);
                vh.imgView.setImageResource(R.drawable.ic_dashboard_report);
                vh.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent adminReportIntent = new Intent(getContext(), AdminReportActivity.class);
                        getContext().startActivity(adminReportIntent);
                    }
                });
                break;
            case "10":
                vh.textView.setText(R.string.contra);
                // This tile's icon comes from the mipmap resources, while every other tile uses a
                // drawable.
                vh.imgView.setImageResource(R.mipmap.img_unknown);
                vh.countView.setVisibility(View.GONE);
                vh.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent contraIntent = new Intent(getContext(), ContraActivity.class);
                        getContext().startActivity(contraIntent);
                    }
                });
                break;
            case "11":
                vh.textView.setText(R.string.announcements);
                vh.countView.setVisibility(View.GONE);
                vh.imgView.setImageResource(R.drawable.ic_dashboard_announcement);
                vh.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // AnnouncementActivity receives fixed extras: "cust_id" set to "0", and
                        // "username" set to the localized R.string.admin text, whatever the list
                        // contains.
                        Intent addIntent = new Intent(getContext(), AnnouncementActivity.class);
                        addIntent.putExtra("cust_id", "0");
                        addIntent.putExtra("username", getContext().getString(R.string.admin));
                        getContext().startActivity(addIntent);
                    }
                });
                break;
            case "12":
                vh.textView.setText(R.string.chat_history);
                // Same badge rule as the reminder tile, driven by chatCount: for example 12 shows
                // "12", and 0 hides it.
                if (chatCount > 0) {
                    vh.countView.setVisibility(View.VISIBLE);
                    vh.countView.setText(String.valueOf(chatCount));
                } else {
                    vh.countView.setVisibility(View.GONE);
                }
                vh.imgView.setImageResource(R.drawable.ic_dashboard_chat);
                vh.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Branches the same way as goToChat, so the tile and outside callers reach
                        // the same screen for the same kind of user.
                        if (isCustomer) {
                            Intent chatIntent = new Intent(getContext(), CustomerChatActivity.class);
                            getContext().startActivity(chatIntent);
                        } else {
                            Intent chatIntent = new Intent(getContext(), AdminChatCustomerListActivity.class);
                            getContext().startActivity(chatIntent);
                        }
                    }
                });
                break;
            case "13":
                vh.textView.setText(R.string.today_process);
                vh.countView.setVisibility(View.GONE);
                vh.imgView.setImageResource(R.drawable.ic_dashboard_listing);
                vh.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent processIntent = new Intent(getContext(), TodaysProcessActivity.class);
                        getContext().startActivity(processIntent);
                    }
                });
                break;
            default:
                break;
        }

        return convertView;
    }

    /**
     * Caches the row's views so that findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        ImageView imgView;
        TextView textView;
        TextView countView;
        View parentView;
    }

    /**
     * Opens the same activity as the reminder tile, but adds the given id under "reminder_id" so
     * the screen can receive which reminder was requested.
     */
    public void goToReminder(String reminderId) {
        Intent reminderIntent = new Intent(getContext(), ReminderActivity.class);
        reminderIntent.putExtra("reminder_id", reminderId);
        getContext().startActivity(reminderIntent);
    }

    /**
     * Lets code outside the tile grid open the chat screen that matches isCustomer, without
     * waiting for a tap.
     */
    public void goToChat() {
        if (isCustomer) {
            Intent chatIntent = new Intent(getContext(), CustomerChatActivity.class);
            getContext().startActivity(chatIntent);
        } else {
            Intent chatIntent = new Intent(getContext(), AdminChatCustomerListActivity.class);
            getContext().startActivity(chatIntent);
        }
    }
}
