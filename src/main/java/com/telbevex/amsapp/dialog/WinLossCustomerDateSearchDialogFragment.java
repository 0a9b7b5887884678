/*
 * Lets the user pick a from-date and a to-date and hands both to a listener when Search is
 * pressed. It also reads the user's show-full-name setting from the server and sends it back
 * whenever the checkbox is toggled. newInstance puts the two dates into the arguments and onCreate
 * reads them back. onCreateView then seeds the two date buttons, wires the click handlers and
 * starts the user-data request. After that, each button's text holds the current date, and both
 * date pickers write their result straight into it. The session token and server URL are read once
 * from shared preferences and passed to both server requests.
 */
package com.telbevex.amsapp.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.telbevex.amsapp.R;
import com.telbevex.amsapp.requestclient.LoginRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WinLossCustomerDateSearchDialogFragment extends DialogFragment {

    /**
     * Called by the Search button without a null check, so setListener must be called before the
     * user can press Search.
     */
    private DialogListener mListener;
    /**
     * These are only used to set the buttons' starting text; after that, the text on fromBtn and
     * toBtn is what gets read.
     */
    private String fromDate, toDate;
    private Button fromBtn, toBtn;
    /**
     * Disabled while a user-data or switch request is running, so the user cannot toggle it
     * mid-request.
     */
    private CheckBox showFullNameCheckbox;

    // Empty constructor, required as per Fragment docs
    public WinLossCustomerDateSearchDialogFragment() {
    }

    /**
     * The dates go into the arguments Bundle rather than fields, so they survive when the
     * framework recreates the fragment; onCreate reads them back under the same keys.
     */
    public static WinLossCustomerDateSearchDialogFragment newInstance(String fromDate, String toDate) {
        WinLossCustomerDateSearchDialogFragment f = new WinLossCustomerDateSearchDialogFragment();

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

        // These keys must match the ones written in newInstance, or the buttons start with null
        // text.
        fromDate = getArguments().getString("fromDate");
        toDate = getArguments().getString("toDate");
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_customer_winloss_date_search, container, false);
        // The preferences file is named after the package; a missing session or URL becomes an
        // empty string, which is passed to the requests as is.
        final SharedPreferences mPrefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        final String sessionToken = mPrefs.getString("session_id", "");
        final String url = mPrefs.getString("url", "");

        fromBtn = (Button) v.findViewById(R.id.from_btn);
        fromBtn.setText(fromDate);
        fromBtn.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              // The current button text is passed in, so the
                                              // picker opens on the date already shown.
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
                                             // The listener is called only when both buttons have
                                             // text; either one empty shows the same prompt and
                                             // sends nothing.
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

        showFullNameCheckbox = (CheckBox) v.findViewById(R.id.show_fullname);
        // This listener is attached before getUserData runs, so when processUserData later calls
        // setChecked and the state changes, this also fires and sends a switch request.
        showFullNameCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchNameView(sessionToken, url, isChecked);
            }
        });

        // A new request starts every time the view is created, including when the fragment is
        // recreated.
        getUserData(sessionToken, url);

        return v;
    }

    private void showFromDatePicker(String date) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Both pickers use the tag date_dialog, so opening one removes any picker already shown.
        // Because they are child fragments, they belong to this dialog rather than the activity.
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
                // One is added to the month and month and day are padded to two digits, so year,
                // month 8 and day 5 become year-09-05; Locale.ENGLISH keeps the digits ASCII.
                fromBtn.setText(year + "-" + String.format(Locale.ENGLISH, "%02d", (month + 1)) + "-" + String.format(Locale.ENGLISH, "%02d", day));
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
                // Same year-MM-dd format as the from-date, so both strings given to the listener
                // match.
                toBtn.setText(year + "-" + String.format(Locale.ENGLISH, "%02d", (month + 1)) + "-" + String.format(Locale.ENGLISH, "%02d", day));
            }
        });
        newFragment.show(ft, "date_dialog");
    }

    private void getUserData(String sessionToken, String url) {
        LoginRequestClient.getUserData(getActivity(), sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                // The checkbox stays disabled until the server's value is known, so an early
                // toggle cannot be overwritten by the loaded value.
                showFullNameCheckbox.setEnabled(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    processUserData(responseString);
                    // This line is reached only if parsing finishes without throwing; if it
                    // throws, the checkbox stays disabled.
                    showFullNameCheckbox.setEnabled(true);
                } catch (Exception e) {
                    // malformed responses are ignored
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Re-enabled first, so the checkbox works again even though its value was never
                // loaded.
                showFullNameCheckbox.setEnabled(true);
                // Nothing more to tell once the dialog has been closed.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.failed_to_retrieve_information, Toast.LENGTH_SHORT).show();

                // A 401 status restarts the app through Util.restartApp.
                if (statusCode == 401) {
                    Util.restartApp(getActivity());
                }
            }
        });
    }

    /**
     * The response is split on %%, dropping empty pieces and trimming the rest; for example,
     * OK%%{...} becomes [OK, {...}]. Util.getPayload then extracts the part after the status word.
     */
    private void processUserData(String response) {
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        if (!parsedResponse.isEmpty()) {
            // An ER status shows the server's message and closes the whole dialog.
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(getActivity(), Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                dismiss();

            } else if (parsedResponse.get(0).equals("OK")) {

                String jsonString = Util.getPayload(parsedResponse);
                JSONObject jObj;
                try {
                    jObj = new JSONObject(jsonString);

                    boolean showFullName;
                    // Only the string 1 counts as true; any other value unchecks the box. If the
                    // key is missing, a JSONException is thrown, caught below, and the box is left
                    // unchanged.
                    if (jObj.getString("showfullname").equals("1"))
                        showFullName = true;
                    else
                        showFullName = false;

                    // If this changes the state, it fires the change listener and so calls
                    // switchNameView with the same value.
                    showFullNameCheckbox.setChecked(showFullName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the new checked state to the server. The box is disabled while the request runs and
     * re-enabled on success or failure. On failure it keeps the state the user chose.
     */
    private void switchNameView(String sessionToken, String url, final boolean isChecked) {
        LoginRequestClient.switchNameView(getActivity(), sessionToken, url, isChecked, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                showFullNameCheckbox.setEnabled(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                showFullNameCheckbox.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showFullNameCheckbox.setEnabled(true);
                // Nothing more to tell once the dialog has been closed.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.cant_process_your_request, Toast.LENGTH_SHORT).show();

                // As in getUserData, a 401 status restarts the app.
                if (statusCode == 401) {
                    Util.restartApp(getActivity());
                }
            }
        });
    }

    /**
     * Receives the texts shown on the two buttons: either the starting argument values or picked
     * dates in year-MM-dd form.
     */
    public interface DialogListener {
        void onSearchBtnClicked(String dateFrom, String dateTo);
    }
}
