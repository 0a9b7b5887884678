/*
 * Builds a search dialog for payment entries. In it the user picks a from date, a to date, a site
 * and a currency, and the choices go to a listener. When the view is created, it reads a session
 * token and a server URL from shared preferences and requests the currency list. The currency
 * success handler then requests the site list, so the spinners fill in that order while a loading
 * dialog shows. A separate user-data request sets a checkbox, and every change to that checkbox is
 * sent back to the server. The date buttons open a child DatePickerDialogFragment and show the
 * picked day as "yyyy-MM-dd".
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
import com.telbevex.amsapp.model.Currency;
import com.telbevex.amsapp.requestclient.CurrencyRequestClient;
import com.telbevex.amsapp.requestclient.LoginRequestClient;
import com.telbevex.amsapp.requestclient.SiteRequestClient;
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

public class PaymentEntrySearchDialogFragment extends DialogFragment {
    public interface DialogListener {
        void onSearchBtnClicked(String fromDate, String toDate, String siteId,
                String currId);
    }

    /**
     * Matches the currency spinner position for position, with a blank entry of id 0 at position
     * 0. Each currency reply replaces it.
     */
    private ArrayList<Currency> currList = new ArrayList<Currency>();
    private Spinner currencySpinner;
    private Spinner domainSpinner;
    /**
     * siteNames and siteIds are parallel lists. Index i of siteIds is the id of siteNames entry i
     * and of spinner position i, and index 0 holds the blank entry with id 0.
     */
    private final ArrayList<String> siteNames = new ArrayList<String>();
    private final ArrayList<Integer> siteIds = new ArrayList<Integer>();
    /**
     * Holds the ids of currList as strings in the same order. It is only used to find the spinner
     * position of the initial currency id.
     */
    private final ArrayList<String> currIds = new ArrayList<String>();
    private CheckBox showFullNameCheckbox;
    private Button fromBtn;
    private Button toBtn;
    /**
     * fromDate and toDate only seed the button texts. After that the buttons hold the current
     * dates.
     */
    private String fromDate;
    private String toDate;
    /**
     * siteId and currId preselect spinner entries once each list has loaded. A non-empty siteId
     * has to parse as an integer.
     */
    private String siteId;
    /**
     * The loading dialog is created on first use by the currency request and then reused. It
     * closes when the site list arrives, on a request failure, on an ER reply, or when the view is
     * destroyed.
     */
    private ProgressDialog dialog;
    private DialogListener mListener;
    /**
     * sessionToken and url are read in onCreateView and passed to every request.
     */
    private String sessionToken;
    private String url;
    private String currId;
    
    /**
     * All four values go through the arguments bundle, so they survive when the fragment is
     * recreated. onCreate reads them back.
     */
    public static PaymentEntrySearchDialogFragment newInstance(
            String fromDate, String toDate, String siteId, String currId) {

        PaymentEntrySearchDialogFragment frag = new PaymentEntrySearchDialogFragment();
        Bundle args = new Bundle();
        args.putString("fromDate", fromDate);
        args.putString("toDate", toDate);
        args.putString("siteId", siteId);
        args.putString("currId", currId);
        frag.setArguments(args);

        return frag;
    }

    public void setListener(DialogListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromDate = getArguments().getString("fromDate");
        toDate = getArguments().getString("toDate");
        siteId = getArguments().getString("siteId");
        currId = getArguments().getString("currId");

        setStyle(DialogFragment.STYLE_NO_TITLE,
                android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(
                R.layout.dialog_fragment_payment_entry_search, container, false);

        // The preferences file is named after the app package, and a missing key gives an empty
        // string.
        SharedPreferences mPrefs = getActivity().getSharedPreferences(
                getActivity().getPackageName(), Context.MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");
        fromBtn = (Button) v.findViewById(R.id.from_btn);
        // The button text doubles as the stored value. The search click and the date pickers read
        // it back from the button.
        fromBtn.setText(fromDate);
        fromBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens at the date currently shown on the button.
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
        domainSpinner = (Spinner) v.findViewById(R.id.site_spinner);

        Button searchBtn = (Button) v.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Spinner positions index straight into the parallel lists. Position 0 sends "0"
                // for the site and "0" for the currency, from the blank entries. Position 2 on the
                // site spinner sends siteIds.get(2), the second site in the reply.
                mListener.onSearchBtnClicked(fromBtn.getText().toString(),
                        toBtn.getText().toString(), "" + 
                        siteIds.get(domainSpinner.getSelectedItemPosition()),
                        String.valueOf(currList.get(
                                currencySpinner.getSelectedItemPosition())
                                .getId()));

            }
        });

        showFullNameCheckbox = (CheckBox) v
                .findViewById(R.id.show_fullname);
        showFullNameCheckbox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // Every state change triggers this, including setChecked in
                        // processUserData when the server value differs from the box. That sends
                        // the value straight back to the server.
                        switchNameView(sessionToken,
                                url,
                                isChecked);
                    }
                });

        // Both requests start at once, and their replies arrive later through the handlers. The
        // site request is started only from the currency success handler.
        getBaseCurrency();
        getUserData();
        return v;
    }

    /**
     * The loading dialog and the currency and site requests go with the view, as when the loading
     * dialog is cancelled or the screen rotated; onCreateView starts them again.
     */
    @Override
    public void onDestroyView() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        CurrencyRequestClient.cancel();
        SiteRequestClient.cancel();
        super.onDestroyView();
    }

    /**
     * Fetches the user's settings to set the full-name checkbox. The checkbox stays disabled from
     * onStart until the request succeeds or fails. If processUserData throws, the exception is
     * swallowed and the checkbox is not enabled again.
     */
    private void getUserData() {

        LoginRequestClient.getUserData(getActivity(), sessionToken,
                url, new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        // The checkbox is enabled again before the activity check, so it is
                        // unlocked even when no message can be shown.
                        showFullNameCheckbox.setEnabled(true);
                        // Nothing more to tell once the dialog has been closed.
                        if (getActivity() == null) {
                            return;
                        }

                        Toast.makeText(getActivity(),
                                R.string.failed_to_retrieve_information,
                                Toast.LENGTH_SHORT).show();
                        // Only a 401 status also calls Util.restartApp.
                        if (statusCode == 401) {
                            Util.restartApp(getActivity());
                        }
                    }

                    @Override
                    public void onStart() {
                        showFullNameCheckbox.setEnabled(false);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String responseString) {
                        try {
                            processUserData(responseString);
                            showFullNameCheckbox.setEnabled(true);
                        } catch (Exception e) {

                        }

                    }
                });

    }

    /**
     * A reply is split on "%%", each piece is trimmed and empty pieces are dropped. For example,
     * "OK %% {...}" becomes ["OK", "{...}"]. The first piece is a status word, and Util.getPayload
     * supplies the text that is shown for ER or parsed as JSON for OK. Any other status, or an
     * empty reply, changes nothing.
     */
    private void processUserData(String response) {
        List<String> parsedResponse = Splitter.on("%%")
                .omitEmptyStrings().trimResults().splitToList(response);

        if (!parsedResponse.isEmpty()) {
            // After showing the message, an ER reply closes both the loading dialog and this
            // search dialog.
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(getActivity(), Util.getPayload(parsedResponse),
                        Toast.LENGTH_SHORT).show();

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                dismiss();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                boolean showFullName;
                try {
                    // Only the exact string "1" checks the box, and any other value unchecks it. A
                    // missing key throws JSONException, which is printed and leaves the box as it
                    // was.
                    showFullName = new JSONObject(jsonString).getString("showfullname").equals("1");
                    showFullNameCheckbox.setChecked(showFullName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Sends the new checkbox state to the server. The checkbox is disabled while the request runs
     * and enabled again whatever the outcome. A failure shows a message but does not undo the
     * check.
     */
    private void switchNameView(String sessionToken,
                                String url, boolean isChecked) {

        LoginRequestClient.switchNameView(getActivity(), sessionToken, url,
                isChecked, new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        showFullNameCheckbox.setEnabled(true);
                        // Nothing more to tell once the dialog has been closed.
                        if (getActivity() == null) {
                            return;
                        }

                        Toast.makeText(getActivity(),
                                R.string.cant_process_your_request,
                                Toast.LENGTH_SHORT).show();
                        if (statusCode == 401) {
                            Util.restartApp(getActivity());
                        }
                    }

                    @Override
                    public void onStart() {
                        showFullNameCheckbox.setEnabled(false);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String responseString) {
                        showFullNameCheckbox.setEnabled(true);

                    }
                });

    }

    /**
     * Requests the currency list with the flag set to true. On success it fills the currency
     * spinner and then chains the site request. On failure it closes the loading dialog and this
     * dialog, and a 401 also calls Util.restartApp.
     */
    private void getBaseCurrency() {
        CurrencyRequestClient.get(getActivity(), sessionToken,
                url, true, new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (statusCode == 401) {
                            Util.restartApp(getActivity());
                        }
                        dismiss();
                        Toast.makeText(getActivity(),
                                getString(R.string.failed_to_retrieve_information),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onStart() {
                        // The loading dialog is built only once. A later onStart just shows it
                        // again if it is hidden.
                        if (dialog == null) {
                            dialog = new ProgressDialog(getActivity());
                            dialog.setMessage(getString(R.string.loading));
                            dialog.setIndeterminate(true);
                            // Being cancelable lets the back key cancel the loading dialog, which
                            // runs the listener below.
                            dialog.setCancelable(true);
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling stops the currency request and closes the whole
                                    // search dialog, whose view takes the site request with it.
                                    CurrencyRequestClient.cancel();
                                    dismiss();
                                }
                            });
                        }
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String responseString) {
                        // The list is replaced even on an ER reply, in which case it holds only
                        // the blank entry.
                        currList = processBaseCurrResponse(responseString);
                        // An ER reply has dismissed this dialog, so the site request is not
                        // started.
                        if (!Util.getResult(responseString).isEmpty()) {
                            return;
                        }
                        ArrayList<String> currSpinnerContent = new ArrayList<String>();
                        // Rebuilt with currList, so a repeated success lists each id once.
                        currIds.clear();
                        for(Currency curr : currList){
                            currSpinnerContent.add(curr.getCurrency());
                            currIds.add(String.valueOf(curr.getId()));
                        }

                        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
                                getActivity(),
                                android.R.layout.simple_spinner_item,
                                currSpinnerContent);
                        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        
                        currencySpinner.setAdapter(mAdapter);
                        // The initial id is matched as a string. For example, if currId "7"
                        // belongs to the second currency in the reply, position 2 is selected,
                        // because the blank entry sits at 0. With no match, indexOf gives -1 and
                        // that value goes to setSelection.
                        if(currId != null && !currId.isEmpty()){
                            currencySpinner.setSelection(currIds.indexOf(currId));
                        }
                        // The site request starts only here. Only its success handler closes the
                        // loading dialog, so the dialog stays up across both requests.
                        getSiteDomain(sessionToken, url);
                    }
                });
    }

    /**
     * Always returns a list that starts with a blank Currency of id 0. Only an OK reply adds the
     * parsed currencies after it.
     */
    private ArrayList<Currency> processBaseCurrResponse(String response) {
        List<String> parsedResponse = Splitter.on("%%")
                .omitEmptyStrings().trimResults().splitToList(response);
        ArrayList<Currency> currencyList = new ArrayList<Currency>();
        currencyList.add(new Currency(0, "", "", "", "", 0, "", ""));
        if (!parsedResponse.isEmpty()) {
            // An ER reply shows the message and closes both dialogs, and the returned list holds
            // only the blank entry.
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(getActivity(), Util.getPayload(parsedResponse),
                        Toast.LENGTH_SHORT).show();

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                dismiss();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);

                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    // Every element needs all eight keys with usable types. A missing key throws
                    // JSONException, which ends the loop, and the currencies added so far are
                    // kept.
                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject currency = jsonArray.getJSONObject(n);
                        int id = currency.getInt("cur_id");
                        String curCurrency = currency.getString("cur_currency");
                        String domain = currency.getString("domain");
                        String description = currency.getString("cur_desc");
                        double rate = currency.getDouble("cur_rate");
                        String curText = currency.getString("cur_text");
                        String domainId = currency.getString("accd_id");
                        String curCode = currency.getString("cur_code");

                        // The constructor takes its arguments in the order id, currency, domain,
                        // description, text, rate, domain id, code. This differs from the order
                        // the values are read in above, with text coming before rate.
                        Currency mCurr = new Currency(id, curCurrency, domain,
                                description, curText, rate, domainId, curCode);
                        currencyList.add(mCurr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return currencyList;
    }

    /**
     * Requests the site list after the currencies have loaded. On success it fills the site
     * spinner and closes the loading dialog. On failure it closes both dialogs without a message,
     * and a 401 also calls Util.restartApp.
     */
    private void getSiteDomain(String sessionToken, String url) {
        SiteRequestClient.get(getActivity(), sessionToken,
                url, new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (statusCode == 401) {
                            Util.restartApp(getActivity());
                        }
                        dismiss();
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String responseString) {
                        // Clearing the lists and putting the blank entry back means a repeated
                        // success never duplicates sites. It also keeps index 0 as the blank entry
                        // with id 0.
                        siteIds.clear();
                        siteNames.clear();
                        siteIds.add(0);
                        siteNames.add("");
                        processSiteDomain(responseString);

                        // The adapter wraps siteNames itself, so the spinner rows follow that
                        // list.
                        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
                                getActivity(),
                                android.R.layout.simple_spinner_item, siteNames);
                        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        domainSpinner.setAdapter(mAdapter);
                        
                        if(siteId != null && !siteId.isEmpty()){
                            // siteId is parsed to an Integer and found by equals. For example,
                            // "12" selects the position where 12 sits in siteIds. Text that is not
                            // a number throws NumberFormatException.
                            domainSpinner.setSelection(siteIds.indexOf(Integer.parseInt(siteId)));
                        }
                        
                        // This is the last step of the chained loading, so the loading dialog
                        // closes here.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Appends sites after the blank entry that getSiteDomain adds first. An ER reply only shows
     * the message, whereas an ER in the currency reply also closes the dialogs.
     */
    private void processSiteDomain(String response) {
        List<String> parsedResponse = Splitter.on("%%")
                .omitEmptyStrings().trimResults().splitToList(response);
        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(getActivity(), Util.getPayload(parsedResponse),
                        Toast.LENGTH_SHORT).show();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);

                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject siteObject = jsonArray.getJSONObject(n);
                        // accd_id arrives as a JSON string and is parsed to int, so the ids can be
                        // matched against the parsed siteId later.
                        siteIds.add(Integer.parseInt(siteObject
                                .getString("accd_id")));
                        siteNames.add(siteObject.getString("accd_name"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens a date picker for the from date. Both pickers share the tag "date_dialog", so a picker
     * that is already open is removed in the same transaction that shows the new one. Adding the
     * transaction to the back stack lets the back key pop it. The child fragment manager ties the
     * picker to this dialog.
     */
    private void showFromDatePicker(String date) {
        FragmentTransaction ft = getChildFragmentManager()
                .beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag(
                "date_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DatePickerDialogFragment newFragment = DatePickerDialogFragment
                .newInstance(date);
        newFragment
                .setListener(new DatePickerDialogFragment.DatePickerListener() {

                    @Override
                    public void setOnDatePicked(int year, int monthOfYear,
                            int dayOfMonth) {
                        // monthOfYear is zero-based, so 1 is added, and the month and day are
                        // padded to two digits. A month index of 0 and a day of 5 give "-01-05"
                        // after the year. Locale.ENGLISH keeps the digits ASCII, and the result
                        // fits the "yyyy-MM-dd" pattern the picker parses when it is reopened.
                        fromBtn.setText(year
                                + "-"
                                + String.format(Locale.ENGLISH, "%02d", ((monthOfYear + 1)))
                                + "-"
                                + String.format(Locale.ENGLISH, "%02d", (dayOfMonth))
                        );
                    }
                });
        newFragment.show(ft, "date_dialog");
    }

    /**
     * Opens a date picker for the to date. It works the same way as showFromDatePicker under the
     * same tag, but writes the picked day to toBtn.
     */
    private void showToDatePicker(String date) {
        FragmentTransaction ft = getChildFragmentManager()
                .beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag(
                "date_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DatePickerDialogFragment newFragment = DatePickerDialogFragment
                .newInstance(date);
        newFragment
                .setListener(new DatePickerDialogFragment.DatePickerListener() {

                    @Override
                    public void setOnDatePicked(int year, int monthOfYear,
                            int dayOfMonth) {
                        // This builds the same zero-padded "yyyy-MM-dd" text as the from picker,
                        // so the to date can be parsed again when the picker reopens.
                        toBtn.setText(year
                                + "-"
                                + String.format(Locale.ENGLISH, "%02d", (monthOfYear + 1))
                                + "-"
                                + String.format(Locale.ENGLISH, "%02d", (dayOfMonth))
                        );
                    }
                });
        newFragment.show(ft, "date_dialog");
    }
}
