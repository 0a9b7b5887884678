/*
 * Lists Currency items by their text. In edit mode a long press starts a multi-selection, taps
 * toggle rows while it lasts, and a tap outside it opens CurrencyFormActivity filled with that
 * currency's fields. The selected ids are kept in selectedId, and getSelectedIds hands them out as
 * one comma-separated string. Edit mode is fixed at construction; outside it, rows get no handlers
 * and the pencil icon is hidden.
 */
package com.telbevex.amsapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbevex.amsapp.CurrencyFormActivity;
import com.telbevex.amsapp.R;
import com.telbevex.amsapp.model.Currency;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class CurrencyAdapter extends ArrayAdapter<Currency> {

    /**
     * Final and the same for every row, so the pencil visibility set in non-edit mode never needs
     * resetting on a recycled view.
     */
    private final boolean isEditMode;
    /**
     * Set by the first long press and cleared when a tap removes the last selected id. Unlike the
     * admin report adapter, no listener hears of these changes.
     */
    private boolean isMultiSelected;
    /**
     * Ids of the selected currencies. Both add paths check contains first, so each id appears at
     * most once.
     */
    private final ArrayList<Integer> selectedId;
    private final LayoutInflater inflater;

    static class ViewHolder {
        public TextView textView;
        public View backgroundView;
        public ImageView pencilView;
    }

    public CurrencyAdapter(Context context, List<Currency> currencyList, boolean isEditMode) {
        super(context, R.layout.view_currency_item, currencyList);
        this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isEditMode = isEditMode;
        this.selectedId = new ArrayList<>();
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            rowView = this.inflater.inflate(R.layout.view_currency_item, parent, false);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) rowView.findViewById(R.id.text_view);
            viewHolder.backgroundView = rowView.findViewById(R.id.background_view);
            viewHolder.pencilView = (ImageView) rowView.findViewById(R.id.pencil_view);
            rowView.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.textView.setText(this.getItem(position).getText());

        // Listeners are attached again on every bind, so a recycled view always acts on the
        // current position. The background colour is set from the selection too, so a highlight
        // never carries over to another item.
        if (this.isEditMode) {
            if (this.selectedId.contains(this.getItem(position).getId())) {
                holder.backgroundView.setBackgroundColor(0x80E67E22);
            } else {
                holder.backgroundView.setBackgroundColor(Color.TRANSPARENT);
            }

            holder.backgroundView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    if (!CurrencyAdapter.this.isMultiSelected) {
                        CurrencyAdapter.this.isMultiSelected = true;
                    }

                    if (!CurrencyAdapter.this.selectedId.contains(CurrencyAdapter.this.getItem(position).getId())) {
                        CurrencyAdapter.this.selectedId.add(CurrencyAdapter.this.getItem(position).getId());
                    }
                    holder.backgroundView.setBackgroundColor(0x80E67E22);
                    return true;
                }
            });

            holder.backgroundView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (CurrencyAdapter.this.isMultiSelected) {
                        if (CurrencyAdapter.this.selectedId.contains(CurrencyAdapter.this.getItem(position).getId())) {
                            // The cast to Integer makes this call remove(Object), so the id value
                            // itself is removed and not the element at that index.
                            CurrencyAdapter.this.selectedId.remove((Integer) CurrencyAdapter.this.getItem(position).getId());

                            if (CurrencyAdapter.this.selectedId.isEmpty()) {
                                CurrencyAdapter.this.isMultiSelected = false;
                            }

                            holder.backgroundView.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            CurrencyAdapter.this.selectedId.add(CurrencyAdapter.this.getItem(position).getId());
                            holder.backgroundView.setBackgroundColor(0x80E67E22);
                        }
                    } else {
                        // The form receives the id and the rate converted to strings and the other
                        // fields as the model returns them, under fixed extra keys that the form
                        // has to read back.
                        Intent addIntent = new Intent(CurrencyAdapter.this.getContext(), CurrencyFormActivity.class);
                        addIntent.putExtra("cur_id", String.valueOf(CurrencyAdapter.this.getItem(position).getId()));
                        addIntent.putExtra("cur_code", CurrencyAdapter.this.getItem(position).getCurCode());
                        addIntent.putExtra("cur_currency", CurrencyAdapter.this.getItem(position).getCurrency());
                        addIntent.putExtra("accd_id", CurrencyAdapter.this.getItem(position).getDomainId());
                        addIntent.putExtra("cur_desc", CurrencyAdapter.this.getItem(position).getDescription());
                        addIntent.putExtra("cur_rate", String.valueOf(CurrencyAdapter.this.getItem(position).getRate()));
                        CurrencyAdapter.this.getContext().startActivity(addIntent);
                    }
                }
            });
        } else {
            holder.pencilView.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    /**
     * Joins the ids in the order they were selected; for example, ids 3 and 7 give "3,7".
     */
    public String getSelectedIds() {
        return Joiner.on(",").join(this.selectedId);
    }

}
