/*
 * Asks the user for a new rate covering a given number of currencies, then hands the typed text to
 * a listener when Save is pressed. newInstance stores the count in the arguments, onCreate reads
 * it back, and onCreateView puts the count into the title and wires the button. setListener must
 * be called before Save is tapped.
 */
package com.telbevex.amsapp.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telbevex.amsapp.R;

public class CurrencyRateDialogFragment extends DialogFragment {
    /**
     * Count shown in the title. It is read from the arguments, which the framework keeps when it
     * recreates the fragment.
     */
    private int curCount;
    private DialogListener mListener;

    public interface DialogListener {
        void onSaveBtnClicked(String rate);
    }

    public static CurrencyRateDialogFragment newInstance(int count) {
        CurrencyRateDialogFragment f = new CurrencyRateDialogFragment();

        Bundle args = new Bundle();
        args.putInt("curCount", count);

        f.setArguments(args);

        return f;
    }

    public void setListener(DialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        curCount = getArguments().getInt("curCount");

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_currency_rate, container, false);

        TextView titleView = (TextView) v.findViewById(R.id.title_view);
        titleView.setText(getString(R.string.enter_rate_you_wish_to_change_for_these_currencies, curCount));

        final EditText editText = (EditText) v.findViewById(R.id.edit_text);

        Button saveBtn = (Button) v.findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The text goes to the listener exactly as typed, with no check, so an empty field
                // yields an empty string.
                mListener.onSaveBtnClicked(editText.getText().toString());
            }
        });

        return v;
    }
}
