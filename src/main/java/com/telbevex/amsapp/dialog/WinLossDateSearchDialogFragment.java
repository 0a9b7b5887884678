/*
 * Lets the user pick a from-date and a to-date and hands both to a listener when Search is
 * pressed. newInstance stores the starting dates in the arguments, and onCreate reads them into
 * fields. onCreateView puts them on the two buttons, and from then on the button text holds the
 * current dates. Each button opens a date picker as a child fragment, and the picker writes its
 * result back into that button. Search checks that both buttons have text before calling the
 * listener.
 */
package com.telbevex.amsapp.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.telbevex.amsapp.R;

public class WinLossDateSearchDialogFragment extends DialogFragment {

    /**
     * Called without a null check when Search is pressed, so setListener must be called first.
     */
    private DialogListener mListener;
    private String fromDate, toDate;
    private Button fromBtn, toBtn;

    // Empty constructor, required as per Fragment docs
    public WinLossDateSearchDialogFragment() {
    }

    /**
     * Keeping the dates in the arguments Bundle lets them survive when the framework recreates the
     * fragment; onCreate reads them back under the same keys.
     */
    public static WinLossDateSearchDialogFragment newInstance(String fromDate, String toDate) {
        WinLossDateSearchDialogFragment f = new WinLossDateSearchDialogFragment();

        Bundle args = new Bundle();
        args.putString("fromDate", fromDate);
        args.putString("toDate", toDate);

        f.setArguments(args);

        return f;
    }

    public void setListener(DialogListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fromDate = getArguments().getString("fromDate");
        toDate = getArguments().getString("toDate");
        // No title bar, and the platform light dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_winloss_date_search, container, false);

        fromBtn = (Button) v.findViewById(R.id.from_btn);
        fromBtn.setText(fromDate);
        fromBtn.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           // The current button text is passed in, so the picker
                                           // opens on the date already shown.
                                           showFromDatePicker(fromBtn.getText().toString());
                                       }
                                   }
        );

        toBtn = (Button) v.findViewById(R.id.to_btn);
        toBtn.setText(toDate);
        toBtn.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View view) {
                                         showToDatePicker(toBtn.getText().toString());
                                     }
                                 }
        );

        Button searchBtn = (Button) v.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             // Both buttons must have text; otherwise a toast asks
                                             // for a date and the listener is not called.
                                             if (fromBtn.getText().toString().isEmpty()) {
                                                 Toast.makeText(getActivity(), R.string.please_select_date, Toast.LENGTH_SHORT).show();
                                             } else if (toBtn.getText().toString().isEmpty()) {
                                                 Toast.makeText(getActivity(), R.string.please_select_date, Toast.LENGTH_SHORT).show();
                                             } else {
                                                 mListener.onSearchBtnClicked(fromBtn.getText().toString(), toBtn.getText().toString());
                                             }
                                         }
                                     }
        );
        return v;
    }

    private void showFromDatePicker(String date) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Both pickers share the tag date_dialog, so a picker already shown is removed before the
        // new one is added.
        Fragment prev = getChildFragmentManager().findFragmentByTag("date_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack means Back undoes this transaction instead of closing the outer
        // dialog.
        ft.addToBackStack(null);

        // Create and show the dialog.
        DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance(date);
        newFragment.setListener(new DatePickerDialogFragment.DatePickerListener() {
            @Override
            public void setOnDatePicked(int year, int month, int day) {
                // One is added to the month and month and day are padded to two digits, so month 8
                // and day 5 become 09 and 05 after the year.
                fromBtn.setText(year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", day));
            }
        });
        newFragment.show(ft, "date_dialog");
    }

    /**
     * Same as showFromDatePicker, except the picked date is written to toBtn.
     */
    private void showToDatePicker(String date) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag("date_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance(date);
        newFragment.setListener(new DatePickerDialogFragment.DatePickerListener() {
            @Override
            public void setOnDatePicked(int year, int month, int day) {
                toBtn.setText(year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", day));
            }
        });
        newFragment.show(ft, "date_dialog");
    }

    /**
     * Receives the two button texts: either the starting values or picked dates in year-MM-dd
     * form.
     */
    public interface DialogListener {
        void onSearchBtnClicked(String dateFrom, String dateTo);
    }
}
