/*
 * Shows the fields of one transaction as labelled lines and closes on OK. newInstance puts the
 * Transaction into the arguments as a Serializable, and onCreate reads it back. onCreateView fills
 * ten text views, each with a label string followed by the value, or with the bare label when the
 * value is missing. The OK button only dismisses the dialog.
 */
package com.telbevex.amsapp.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telbevex.amsapp.R;
import com.telbevex.amsapp.model.Transaction;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CustomerTransactionDialogFragment extends DialogFragment {
    /**
     * Set in onCreate from the arguments and read only by onCreateView.
     */
    private Transaction transaction;

    public static CustomerTransactionDialogFragment newInstance (Transaction transaction) {
        CustomerTransactionDialogFragment f = new CustomerTransactionDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable("transaction", transaction);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast expects a Transaction under the transaction key, as newInstance stores it.
        transaction = (Transaction) getArguments().getSerializable("transaction");

        int style = DialogFragment.STYLE_NO_TITLE;
        // No title bar and the light dialog theme, the same style as the rate and report search
        // dialogs.
        int theme = android.R.style.Theme_Holo_Light_Dialog;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_customer_trans, container);

        // The epoch string holds seconds, multiplied by 1000 for the milliseconds DateTime
        // expects. An empty string shows the bare label.
        if (transaction.getDateEpoch().length() > 0) {
            DateTime date = new DateTime(Long.parseLong(transaction.getDateEpoch()) * 1000);
            // The time is shown in the Asia/Singapore zone whatever the device's zone, so near
            // midnight the printed day can differ from the local day.
            date = date.withZone(DateTimeZone.forID("Asia/Singapore"));
            // The pattern prints the day, the short month name and the four-digit year separated
            // by dashes, taking the month name from the default locale.
            DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd-MMM-yyyy");
            ((TextView)view.findViewById(R.id.text_view_1)).setText("Date: " + dtfOut.print(date));
        } else
            ((TextView)view.findViewById(R.id.text_view_1)).setText("Date: ");

        // A value of the literal text "null" is treated as missing, as is an empty one, and only
        // the label is shown. The same test is used for each field below.
        if (!transaction.getAccountName().equals("null") && transaction.getAccountName() != null &&
                !transaction.getAccountName().isEmpty()) {
            ((TextView)view.findViewById(R.id.text_view_2)).setText(getString(R.string.site_is) + transaction.getAccountName());
        } else
            ((TextView)view.findViewById(R.id.text_view_2)).setText(R.string.site_is);

        if (!transaction.getSacc().equals("null") && transaction.getSacc() != null &&
                !transaction.getSacc().isEmpty()) {
            ((TextView)view.findViewById(R.id.text_view_3)).setText(getString(R.string.site_member_is) + transaction.getSacc());
        } else
            ((TextView)view.findViewById(R.id.text_view_3)).setText(getString(R.string.site_member_is));

        // Percent and rate are shown as the raw strings received, without number formatting,
        // unlike the amount below.
        if (!transaction.getPercent().equals("null") && transaction.getPercent() != null &&
                !transaction.getPercent().isEmpty()) {
            ((TextView)view.findViewById(R.id.text_view_4)).setText(getString(R.string.percent_is) + transaction.getPercent());
        } else
            ((TextView)view.findViewById(R.id.text_view_4)).setText(getString(R.string.percent_is));

        if (!transaction.getMethod().equals("null") && transaction.getMethod() != null &&
                !transaction.getMethod().isEmpty()) {
            ((TextView)view.findViewById(R.id.text_view_5)).setText(getString(R.string.method_is)+ transaction.getMethod());
        } else
            ((TextView)view.findViewById(R.id.text_view_5)).setText(getString(R.string.method_is));

        if (!transaction.getRate().equals("null") && transaction.getRate() != null &&
                !transaction.getRate().isEmpty()) {
            ((TextView)view.findViewById(R.id.text_view_6)).setText(getString(R.string.rate_is) + transaction.getRate());
        } else
            ((TextView)view.findViewById(R.id.text_view_6)).setText(getString(R.string.rate_is));

        // One-letter type codes C, W, L, R, P and T become readable labels. Any other code leaves
        // mType empty, so only the label shows.
        if (!transaction.getType().equals("null") && transaction.getType() != null &&
                !transaction.getType().isEmpty()) {
            String mType = "";
            // A switch on a String compares with equals, so codes must match in case: a lower-case
            // c shows no type.
            switch (transaction.getType()) {
                case "C":
                    mType = getString(R.string.contra);
                    break;
                case "W":
                    mType = getString(R.string.win);
                    break;
                case "L":
                    mType = getString(R.string.lose);
                    break;
                case "R":
                    mType = getString(R.string.receive);
                    break;
                case "P":
                    mType = getString(R.string.payment);
                    break;
                case "T":
                    mType = getString(R.string.transaction);
                    break;
            }
            ((TextView)view.findViewById(R.id.text_view_7)).setText(getString(R.string.type_is) + mType);
        } else
            ((TextView)view.findViewById(R.id.text_view_7)).setText(getString(R.string.type_is));

        // The amount comes from pr when it is a non-zero number, else from wl when that is
        // non-zero, else 0.00. The %,.2f format adds grouping separators and two decimals in the
        // device locale. For example, pr "0" and wl "-1234.5" give the label plus -1,234.50.
        if (!transaction.getPr().equals("null") && transaction.getPr() != null &&
                !transaction.getPr().isEmpty() && Double.parseDouble(transaction.getPr()) != 0) {
            ((TextView)view.findViewById(R.id.text_view_8)).setText(getString(R.string.amount_is) +
                    String.format("%,.2f", Double.parseDouble(transaction.getPr())));
        } else if (!transaction.getWl().equals("null") && transaction.getWl() != null &&
                !transaction.getWl().isEmpty() && Double.parseDouble(transaction.getWl()) != 0) {
            ((TextView)view.findViewById(R.id.text_view_8)).setText(getString(R.string.amount_is) +
                    String.format("%,.2f", Double.parseDouble(transaction.getWl())));
        } else
            ((TextView)view.findViewById(R.id.text_view_8)).setText(getString(R.string.amount_is) +
                    String.format("%,.2f", Double.parseDouble("0.00")));

        // The remark line comes from desc and the formula line from desc2, both shown as received.
        if (!transaction.getDesc().equals("null") && transaction.getDesc() != null &&
                !transaction.getDesc().isEmpty()) {
            ((TextView)view.findViewById(R.id.text_view_9)).setText(getString(R.string.remark_is) + transaction.getDesc());
        } else
            ((TextView)view.findViewById(R.id.text_view_9)).setText(getString(R.string.remark_is));

        if (!transaction.getDesc2().equals("null") && transaction.getDesc2() != null &&
                !transaction.getDesc2().isEmpty()) {
            ((TextView)view.findViewById(R.id.text_view_10)).setText(getString(R.string.formula_is) + transaction.getDesc2());
        } else
            ((TextView)view.findViewById(R.id.text_view_10)).setText(getString(R.string.formula_is));

        Button okBtn = (Button) view.findViewById(R.id.ok_btn);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only closes the dialog; nothing is sent back to the caller.
                dismiss();
            }
        };
        okBtn.setOnClickListener(onClickListener);

        return view;
    }
}
