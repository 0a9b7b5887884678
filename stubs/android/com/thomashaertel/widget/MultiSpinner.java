/*
 * Stand-in for the MultiSpinner widget (com.thomashaertel:multispinner is not served to this build),
 * written from its callers: a TextView that, when clicked, opens a multi-choice dialog over its
 * adapter's items; OK shows the chosen items and hands their flags to the listener.
 */
package com.thomashaertel.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MultiSpinner extends TextView {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private SpinnerAdapter adapter;
    private boolean[] selected = new boolean[0];
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoices();
            }
        });
    }

    public void setAdapter(SpinnerAdapter adapter, boolean allSelected, MultiSpinnerListener listener) {
        this.adapter = adapter;
        this.listener = listener;
        selected = new boolean[adapter.getCount()];
        java.util.Arrays.fill(selected, allSelected);
        showSelection();
    }

    public void setSelected(boolean[] selected) {
        if (adapter == null || selected.length != adapter.getCount()) {
            return;
        }
        this.selected = selected.clone();
        showSelection();
    }

    private void showChoices() {
        if (adapter == null) {
            return;
        }
        CharSequence[] items = new CharSequence[adapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(adapter.getItem(i));
        }
        final boolean[] checked = selected.clone();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = checked;
                        showSelection();
                        listener.onItemsSelected(selected.clone());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showSelection() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                names.add(String.valueOf(adapter.getItem(i)));
            }
        }
        setText(android.text.TextUtils.join(", ", names));
    }
}
