/*
 * Shows a dialog for setting up a report search with a from date, a to date and a currency, and
 * passes the choice to a DialogListener when the search button is pressed. The arguments seed the
 * two date buttons and the preselected currency id. onCreateView reads the session token and
 * server url from shared preferences and starts two requests: one fills the currency spinner, the
 * other loads the user's full-name setting into a checkbox. currIds and currNames are parallel
 * lists rebuilt on each currency reply, so a spinner position maps straight to an id. The date
 * buttons open a child date picker that rewrites the button label, and the search reads the dates
 * from those labels.
 */
package com.telbevex.amsapp.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.telbevex.amsapp.R;
import com.telbevex.amsapp.requestclient.CurrencyRequestClient;
import com.telbevex.amsapp.requestclient.LoginRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminReportSearchDialogFragment extends DialogFragment {
    /**
     * Receives the search. It must be set through setListener before the search button is tapped,
     * because the click handler calls it directly.
     */
    private DialogListener mListener;

    /**
     * Parallel to currNames, so index i of both lists is spinner item i. Index 0 always holds the
     * placeholder pair "0" and "".
     */
    private final ArrayList<String> currIds = new ArrayList<>();
    private final ArrayList<String> currNames = new ArrayList<>();

    private CheckBox showFullNameCheckbox;
    private Button fromBtn, toBtn;
    private Spinner currencySpinner;
    private ProgressDialog dialog;

    /**
     * Initial values taken from the arguments. fromDate and toDate only seed the button labels;
     * currId picks the spinner entry once the currencies arrive.
     */
    private String fromDate, toDate, currId;

    public interface DialogListener {
        void onSearchBtnClicked(String fromDate, String toDate, String currId);
    }

    /**
     * Puts the initial values in the arguments bundle, which onCreate reads back and the framework
     * keeps when it recreates the fragment. The listener is not in the bundle and has to be set
     * again on each instance.
     */
    public static AdminReportSearchDialogFragment newInstance(String fromDate, String toDate, String currId) {
        AdminReportSearchDialogFragment f = new AdminReportSearchDialogFragment();
        Bundle args = new Bundle();
        args.putString("fromDate", fromDate);
        args.putString("toDate", toDate);
        args.putString("currId", currId);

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
        currId = getArguments().getString("currId");
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_admin_report_search, container, false);

        // The preferences file is named after the package. A key that was never written gives an
        // empty token or url, and that value is passed to the requests unchanged.
        final SharedPreferences mPrefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        final String sessionToken = mPrefs.getString("session_id", "");
        final String url = mPrefs.getString("url", "");

        fromBtn = (Button) v.findViewById(R.id.from_btn);
        fromBtn.setText(fromDate);
        fromBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFromDatePicker(fromBtn.getText().toString());
            }
        });
        toBtn = (Button) v.findViewById(R.id.to_btn);
        toBtn.setText(toDate);
        toBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToDatePicker(toBtn.getText().toString());
            }
        });

        currencySpinner = (Spinner) v.findViewById(R.id.currency_spinner);

        Button searchBtn = (Button) v.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected spinner position indexes currIds, so the id sent matches the name
                // shown. The dates are the button labels: the argument values until a date is
                // picked, then the picker's text.
                mListener.onSearchBtnClicked(fromBtn.getText().toString(), toBtn.getText().toString(), currIds.get(currencySpinner.getSelectedItemPosition()));
            }
        });

        showFullNameCheckbox = (CheckBox) v.findViewById(R.id.show_fullname);
        // setChecked in processUserData also fires this listener when it changes the state, so
        // loading a saved "on" value sends that value back to the server.
        showFullNameCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchNameView(sessionToken, url, isChecked);
            }
        });

        // Both requests start together and their replies can arrive in either order. The progress
        // dialog follows only the currency request.
        getBaseCurrency(sessionToken, url);
        getUserData(sessionToken, url);

        return v;
    }

    /**
     * The loading dialog and the currency request go with the view, as when the screen is rotated
     * while it loads; onCreateView starts them again.
     */
    @Override
    public void onDestroyView() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        CurrencyRequestClient.cancel();
        super.onDestroyView();
    }

    /**
     * The checkbox stays disabled while the request runs, so it cannot be toggled before the
     * stored value is known. On success the box is set to the server's value and then enabled. An
     * exception while parsing is swallowed and leaves the box disabled.
     */
    private void getUserData(final String sessionToken, final String url) {
        LoginRequestClient.getUserData(
                getActivity(), sessionToken, url,
                new TextHttpResponseHandler() {
                    @Override public void onStart() {
                        showFullNameCheckbox.setEnabled(false);
                    }
                    @Override public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            processUserData(responseString);
                            showFullNameCheckbox.setEnabled(true);
                        } catch (Exception ignored) {}
                    }
                    @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        showFullNameCheckbox.setEnabled(true);
                        // Nothing more to tell once the dialog has been closed.
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(), R.string.failed_to_retrieve_information, Toast.LENGTH_SHORT).show();
                        // HTTP 401 (Unauthorized) restarts the app through Util.restartApp after
                        // the toast.
                        if (statusCode == 401) {
                            Util.restartApp(getActivity());
                        }
                    }
                });
    }

    /**
     * Sends the new checkbox state and keeps the box disabled until the reply, so a second toggle
     * cannot overlap the first. A failure only shows a toast and leaves the box in its new state.
     */
    private void switchNameView(final String sessionToken, final String url, final boolean isChecked) {
        LoginRequestClient.switchNameView(
                getActivity(), sessionToken, url, isChecked,
                new TextHttpResponseHandler() {
                    @Override public void onStart() {
                        showFullNameCheckbox.setEnabled(false);
                    }
                    @Override public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        showFullNameCheckbox.setEnabled(true);
                    }
                    @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        showFullNameCheckbox.setEnabled(true);
                        // Nothing more to tell once the dialog has been closed.
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(), R.string.cant_process_your_request, Toast.LENGTH_SHORT).show();
                        if (statusCode == 401) {
                            Util.restartApp(getActivity());
                        }
                    }
                });
    }

    /**
     * Loads the currency list while a progress dialog is shown. Cancelling the progress dialog,
     * for example with Back, cancels the request and closes the search dialog.
     */
    private void getBaseCurrency(String sessionToken, String url) {
        CurrencyRequestClient.get(
                getActivity(), sessionToken, url, true,
                new TextHttpResponseHandler() {
                    @Override public void onStart() {
                        // The progress dialog is built only on the first start and reused on later
                        // starts, so a repeated request shows the same instance again.
                        if(dialog == null) {
                            dialog = new ProgressDialog(getActivity());
                            dialog.setMessage(getString(R.string.loading));
                            dialog.setIndeterminate(true);
                            dialog.setCancelable(true);
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override public void onCancel(DialogInterface dialog) {
                                    CurrencyRequestClient.cancel();
                                    AdminReportSearchDialogFragment.this.dismiss();
                                }
                            });
                        }
                        if(!dialog.isShowing()) {
                            dialog.show();
                        }
                    }
                    @Override public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        processBaseCurrResponse(responseString);

                        // The adapter wraps currNames, so the spinner shows the blank placeholder
                        // at position 0 followed by the parsed names.
                        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, currNames);
                        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        currencySpinner.setAdapter(mAdapter);

                        // With no preselected id the spinner stays at position 0, the blank entry
                        // that maps to id "0".
                        if(currId != null && !currId.isEmpty()) {
                            currencySpinner.setSelection(currIds.indexOf(currId));
                        }

                        if(dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if(dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Any failure closes the search dialog as well, because the spinner has
                        // nothing to offer; a 401 also restarts the app.
                        dismiss();
                        if(statusCode == 401) {
                            Util.restartApp(getActivity());
                        }
                        Toast.makeText(getActivity(), getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Splits the reply on "%%" into trimmed, non-empty parts; the first part is a status, "ER" or
     * "OK", and Util.getPayload turns the parts into the message or JSON text. For OK the JSON is
     * an array of objects with cur_id and cur_currency. For example,
     * [{"cur_id":3,"cur_currency":"EUR"}] leaves currIds as ["0","3"] and currNames as ["","EUR"].
     */
    private void processBaseCurrResponse(String responseString) {
        final List<String> parsedResponse;
        parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(responseString);

        // Both lists are cleared first so a repeated load does not append duplicates. The
        // placeholder is added even when the reply is ER or cannot be parsed.
        currIds.clear();
        currNames.clear();

        // first entry stands for "no currency selected"
        currIds.add("0");
        currNames.add("");

        if(!parsedResponse.isEmpty()) {
            if(parsedResponse.get(0).equals("ER")) {
                // ER shows the server's message and closes both dialogs. onSuccess still goes on
                // to attach an adapter holding only the placeholder.
                Toast.makeText(getActivity(), Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dismiss();
            }
            else if(parsedResponse.get(0).equals("OK")) {
                final String jsonString = Util.getPayload(parsedResponse);

                try {
                    JSONArray jsonArray = new JSONArray(jsonString);

                    for (int n = 0; n < jsonArray.length(); n++)
                    {
                        JSONObject currency = jsonArray.getJSONObject(n);
                        // getInt also accepts an id sent as a numeric string. The id is stored as
                        // decimal text so it can be compared with the string currId.
                        int id = currency.getInt("cur_id");
                        currIds.add(String.valueOf(id));

                        String curCurrency = currency.getString("cur_currency");
                        currNames.add(curCurrency);
                    }
                } catch (JSONException e) {
                    // A malformed entry stops the loop, and the entries added before it stay in
                    // the lists.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the same reply format as the currency reply. For OK the payload is a JSON object whose
     * showfullname field is "1" when full names are on; ER closes both dialogs.
     */
    private void processUserData(String responseString) {
        final List<String> parsedResponse;
        parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(responseString);

        if(!parsedResponse.isEmpty()) {
            if(parsedResponse.get(0).equals("ER")) {
                Toast.makeText(getActivity(), Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dismiss();
            }
            else if(parsedResponse.get(0).equals("OK")) {
                final String jsonString = Util.getPayload(parsedResponse);

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(jsonString);
                    // Any value other than "1" unchecks the box. A missing field throws, and the
                    // catch below leaves the box unchanged.
                    boolean showFullName = jsonObject.getString("showfullname").equals("1");
                    showFullNameCheckbox.setChecked(showFullName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any picker still open under the shared tag is removed in the same transaction before the new
     * one is shown, so at most one picker is open. addToBackStack lets Back undo the showing.
     */
    private void showFromDatePicker(String date) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag("date_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance(date);
        newFragment.setListener(new DatePickerDialogFragment.DatePickerListener() {
            @Override public void setOnDatePicked(int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so 1 is added: month index 0 and day 5 become
                // "-01-05". Locale.ENGLISH keeps the digits ASCII whatever the device locale.
                fromBtn.setText(year + "-" + String.format(Locale.ENGLISH, "%02d",(monthOfYear + 1)) + "-" +String.format(Locale.ENGLISH, "%02d", dayOfMonth));
            }
        });
        newFragment.show(ft, "date_dialog");
    }

    /**
     * Uses the same tag as the from-date picker, so opening this one replaces that one.
     */
    private void showToDatePicker(String date) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag("date_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance(date);
        newFragment.setListener(new DatePickerDialogFragment.DatePickerListener() {
            @Override public void setOnDatePicked(int year, int monthOfYear, int dayOfMonth) {
                toBtn.setText(year + "-" + String.format(Locale.ENGLISH, "%02d",(monthOfYear + 1)) + "-" +String.format(Locale.ENGLISH, "%02d", dayOfMonth));
            }
        });
        newFragment.show(ft, "date_dialog");
    }
}
