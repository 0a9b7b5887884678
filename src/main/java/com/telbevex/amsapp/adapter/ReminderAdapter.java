/*
 * Lists Reminder rows as "name - dayPick" in bold, tinting the background of unread reminders. In
 * edit mode, tapping a row opens ReminderFormActivity with the reminder's id under "rem_id";
 * otherwise taps do nothing and the pencil icon is hidden. isEditMode is fixed at construction, so
 * every row of one adapter behaves the same way.
 */
package com.telbevex.amsapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbevex.amsapp.R;
import com.telbevex.amsapp.ReminderFormActivity;
import com.telbevex.amsapp.model.Reminder;

import java.util.ArrayList;
import java.util.List;

public class ReminderAdapter extends ArrayAdapter<Reminder> {

    private final ArrayList<Integer> selectedId;
    private final LayoutInflater inflater;
    private final Typeface robotoBold;
    private final boolean isEditMode;

    public ReminderAdapter(Context context, List<Reminder> reminderList, boolean isEditMode) {
        // The layout id passed to super is used only by ArrayAdapter's own getView, which this
        // class overrides with R.layout.view_reminder_item.
        super(context, R.layout.view_currency_item, reminderList);
        selectedId = new ArrayList<>();
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        robotoBold = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
        this.isEditMode = isEditMode;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.view_reminder_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) rowView.findViewById(R.id.text_view);
            viewHolder.backgroundView = rowView.findViewById(R.id.background_view);
            viewHolder.pencilView = (ImageView) rowView.findViewById(R.id.pencil_view);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // String concatenation turns a null name or day value into the text "null" rather than
        // failing.
        viewHolder.textView.setText(getItem(position).getName()+" - "+getItem(position).getDayPick());
        viewHolder.textView.setTypeface(robotoBold);
        // Both branches set the background, so a recycled unread row does not keep its tint for a
        // read reminder.
        if (getItem(position).isUnread()) {
            viewHolder.backgroundView.setBackgroundColor(0x80E95C4E);
        } else {
            viewHolder.backgroundView.setBackgroundColor(0x00FFFFFF);
        }

        // The listener is attached in both modes; the isEditMode check inside decides whether a
        // tap does anything.
        viewHolder.backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditMode) {
                    Intent addIntent = new Intent(getContext(), ReminderFormActivity.class);
                    // The numeric id is passed as text, so the form activity has to read "rem_id"
                    // as a String.
                    addIntent.putExtra("rem_id", String.valueOf(getItem(position).getId()));
                    getContext().startActivity(addIntent);
                }
            }
        });

        // The pencil is hidden but never shown again; because isEditMode is the same for every row
        // of this adapter, recycled rows already match.
        if (!isEditMode) {
            viewHolder.pencilView.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    static class ViewHolder {
        public TextView textView;
        public View backgroundView;
        public ImageView pencilView;
    }
}
