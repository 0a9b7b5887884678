/*
 * Lets the user choose a date range and any number of currencies, then passes them to a listener
 * as a report search. onCreateView reads the session token, server URL and account id from shared
 * preferences and shows the given dates on two buttons that open a date picker. It then starts
 * getBaseCurrency, which loads the account's currencies from the server, fills the multi-select
 * spinner and reselects the ids passed in. The selection is kept as a comma-joined id string,
 * which the search button hands on. onDestroyView closes the loading dialog and cancels the
 * request.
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
import android.widget.Toast;

import com.telbevex.amsapp.R;
import com.telbevex.amsapp.requestclient.CustomerRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;
import com.thomashaertel.widget.MultiSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerReportSearchDialogFragment extends DialogFragment {
    private String fromDate;
    private String toDate;
    private String accId;
    /**
     * Comma-separated ids to preselect once the currencies load; null or empty preselects nothing.
     */
    private String curIds;

    /**
     * Loading dialog, created the first time a request starts and reused after that.
     */
    private ProgressDialog dialog;
    
    private Button fromBtn;
    private Button toBtn;
    private MultiSpinner currencySpinner;

    /**
     * currIds and currNames are filled in step from the server, so index i in one matches index i
     * in the other and in the spinner.
     */
    private final ArrayList<String> currIds = new ArrayList<>();
    /**
     * selectedIds and selectedNames are rebuilt from scratch on each spinner change; the restore
     * step also appends to selectedIds.
     */
    private final ArrayList<String> selectedIds = new ArrayList<>();
    private final ArrayList<String> selectedNames = new ArrayList<>();
    private final ArrayList<String> currNames = new ArrayList<>();
    
    /**
     * The ids restored from curIds, then those the user chooses; empty means every currency.
     */
    private String selectedIdString = "";

    private DialogListener mListener;

    public interface DialogListener {
        /**
         * curId receives the comma-joined ids, or an empty string when none are chosen.
         */
        void onSearchBtnClicked(String fromDate, String toDate, String curId);
    }

    public static CustomerReportSearchDialogFragment newInstance(String fromDate,
                                                                 String toDate, String curIds) {
        CustomerReportSearchDialogFragment f = new CustomerReportSearchDialogFragment();

        Bundle args = new Bundle();
        args.putString("fromDate", fromDate);
        args.putString("toDate", toDate);
        args.putString("curIds", curIds);
        f.setArguments(args);

        return f;
    }

    public void setListener(DialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fromDate = getArguments().getString("fromDate");
        toDate = getArguments().getString("toDate");
        curIds = getArguments().getString("curIds");
        
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_customer_report_search, container, false);
        
        SharedPreferences mPrefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        String sessionToken = mPrefs.getString("session_id", "");
        String url = mPrefs.getString("url", "");
        // Read here and used by getBaseCurrency as the account to query.
        accId = mPrefs.getString("acc_id", "");

        fromBtn = (Button) v.findViewById(R.id.from_btn);
        fromBtn.setText(fromDate);
        fromBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the date currently shown on the button, not the one first
                // passed in.
                showFromDatePicker(fromBtn.getText().toString());
            }
        });
        
        toBtn = (Button) v.findViewById(R.id.to_btn);
        toBtn.setText(toDate);
        toBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToDatePicker(toBtn.getText().toString());
            }
        });

        currencySpinner = (MultiSpinner) v.findViewById(R.id.currency_multi_spinner);
        
        Button searchBtn = (Button) v.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both dates must be non-empty, but their format is not checked here. The currency
                // choice may be empty.
                if (fromBtn.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.please_select_from_date), Toast.LENGTH_SHORT).show();
                }
                else if (toBtn.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.please_select_to_date), Toast.LENGTH_SHORT).show();
                } else {
                    // This handler does not dismiss the dialog after calling the listener.
                    mListener.onSearchBtnClicked(fromBtn.getText().toString(), toBtn.getText().toString(), selectedIdString);
                }
            }
        });
        
        // Runs on every view creation, so the currency list is reloaded whenever the view is
        // rebuilt.
        getBaseCurrency(sessionToken, url);
        
        return v;
    }

    /**
     * The loading dialog and the currency request go with the view, as when the screen is rotated
     * while it loads; onCreateView starts them again.
     */
    @Override
    public void onDestroyView() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        CustomerRequestClient.cancel();
        super.onDestroyView();
    }
    
    private void getBaseCurrency(final String sessionToken, final String url) {
        // Requests the account record. In processBaseCurrResponse, the response text rather than
        // the HTTP status decides between data and error.
        CustomerRequestClient.getSingleCustomer(getActivity(), sessionToken, url, accId, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // A 401 restarts the app through Util.restartApp. Every failure, 401 included,
                // then closes this dialog and shows a toast.
                if (statusCode == 401) {
                    Util.restartApp(getActivity());
                }

                dismiss();
                Toast.makeText(getActivity(), getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // Refills currIds and currNames first, so the adapter and listener below see the
                // new lists.
                processBaseCurrResponse(response);

                ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_spinner_item, currNames);

                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // The listener maps each true index in the selection array to the name and id at
                // the same index.
                currencySpinner.setAdapter(mAdapter, false, new MultiSpinner.MultiSpinnerListener() {
                    public void onItemsSelected(boolean[] selected) {
                        selectedIds.clear();
                        selectedNames.clear();

                        if (selected != null && selected.length > 0) {
                            for (int i = 0; i < selected.length; i++) {
                                if (selected[i]) {
                                    selectedNames.add(currNames.get(i));
                                    selectedIds.add(currIds.get(i));
                                }
                            }
                        }

                        // Names are shown joined by a comma and a space, while ids are kept joined
                        // by a bare comma. With ids 3, 5, 9 and selection true, false, true,
                        // selectedIdString becomes "3,9".
                        currencySpinner.setText(Joiner.on(", ").join(selectedNames));
                        selectedIdString = Joiner.on(",").join(selectedIds);
                    }
                });
                
                if (curIds != null && !curIds.isEmpty()) {
                    // Empty pieces are dropped, so "5,,9" yields the two ids 5 and 9.
                    List<String> idList = Splitter.on(",").omitEmptyStrings().splitToList(curIds);
                    
                    // Sized to the adapter so every loaded currency has a slot; only the matched
                    // ids are set true.
                    boolean[] selectedItems = new boolean[mAdapter.getCount()];
                    for (String id : idList) {
                        // Ids not among the loaded currencies are skipped
                        int index = currIds.indexOf(id);
                        if (index >= 0) {
                            selectedItems[index] = true;
                            selectedIds.add(id);
                        }
                    }

                    currencySpinner.setSelected(selectedItems);
                    // Sets the search value without waiting for the user to touch the spinner.
                    selectedIdString = Joiner.on(",").join(selectedIds);
                }

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }

            @Override
            public void onStart() {
                // Built once and reused, so repeated starts show the same dialog instead of
                // stacking new ones.
                if (dialog == null) {
                    dialog = new ProgressDialog(getActivity());
                    dialog.setMessage(getString(R.string.loading));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the loading dialog cancels the request and closes the
                            // search dialog as well.
                            CustomerRequestClient.cancel();
                            
                            dismiss();
                        }
                    });
                }

                if (!dialog.isShowing())
                    dialog.show();
            }
        });
    }
    
    private void processBaseCurrResponse(String response) {
        // The response is split on %%, with blanks dropped and pieces trimmed. The first piece is
        // a status of OK or ER, and the payload comes from Util.getPayload.
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        // Both lists are cleared before parsing, so an ER reply or an unknown status leaves them
        // empty.
        currNames.clear();
        currIds.clear();

        if (!parsedResponse.isEmpty()) {
            // On ER, the payload is shown as a toast and both the loading dialog and this dialog
            // close.
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(getActivity(), Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                
                dismiss();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // currencies holds names and currency_id holds ids. They are read in pairs,
                    // and the loop is bounded by the length of the name array.
                    JSONArray nameJSONArray = jsonObject.getJSONArray("currencies");
                    JSONArray idJSONArray = jsonObject.getJSONArray("currency_id");
                    for (int i = 0; i < nameJSONArray.length(); i++) {
                        String currName = nameJSONArray.getString(i);
                        currNames.add(currName);

                        String currId = idJSONArray.getString(i);
                        currIds.add(currId);
                    }
                }
                catch (JSONException e) {
                    // A parse error is only logged. The lists keep whatever was added before it,
                    // and the spinner is still built.
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void showFromDatePicker(String dateString) {
        // The child fragment manager ties the picker to this dialog rather than to the activity.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag("date_dialog");
        // Any picker already open under the date_dialog tag is removed first, so only one exists
        // at a time.
        if (prev != null) {
            ft.remove(prev);
        }
        // Because the transaction is on the back stack, Back pops the picker and leaves this
        // dialog open.
        ft.addToBackStack(null);

        // Create and show the dialog.
        DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance(dateString);

        newFragment.setListener(new DatePickerDialogFragment.DatePickerListener() {
            @Override
            public void setOnDatePicked(int year, int monthOfYear, int dayOfMonth) {
                // The picker gives the month zero-based, hence the +1. Month and day are padded to
                // two digits with English digits, so month 0 and day 5 give -01-05 after the year.
                fromBtn.setText(year + "-" + String.format(Locale.ENGLISH, "%02d",(monthOfYear + 1))  + "-" + String.format(Locale.ENGLISH, "%02d",(dayOfMonth)));
            }
        });
        newFragment.show(ft, "date_dialog");
    }
    
    private void showToDatePicker(String dateString) {
        // Same steps as showFromDatePicker, but the picked date goes to the to button.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag("date_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance(dateString);

        newFragment.setListener(new DatePickerDialogFragment.DatePickerListener() {
            @Override
            public void setOnDatePicked(int year, int monthOfYear, int dayOfMonth) {
                toBtn.setText(year + "-" + String.format(Locale.ENGLISH, "%02d",(monthOfYear + 1))  + "-" + String.format(Locale.ENGLISH, "%02d",(dayOfMonth)));
            }
        });
        newFragment.show(ft, "date_dialog");
    }
}
