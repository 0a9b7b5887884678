/*
 * Shows a dialog for searching chat history by date range and, optionally, by a recipient account,
 * and passes the choice to a DialogListener. The arguments seed the date buttons and the
 * preselected recipient id, and a flag can hide the recipient row. Only when the row is shown does
 * onCreateView request the account list, using the session token and url it read from preferences
 * into fields. The reply fills customersName and customersId as parallel lists, with each account
 * followed by its sub-accounts after a blank first entry, so spinner positions map to ids. The
 * date buttons open a child picker that rewrites the label, and the search reads the labels.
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
import android.widget.Spinner;
import android.widget.Toast;

import com.telbevex.amsapp.R;
import com.telbevex.amsapp.requestclient.CustomerRequestClient;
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

public class ChatHistorySearchDialogFragment extends DialogFragment {
    private DialogListener mListener;

    private final ArrayList<String> customersName = new ArrayList<>();
    private final ArrayList<String> customersId = new ArrayList<>();
    /**
     * When true, the recipient row is hidden and no account request is made, so customersId stays
     * empty and the search sends an empty id.
     */
    private boolean hideCustomerSpinner = false;

    private Button fromBtn, toBtn;
    private Spinner customerSpinner;
    private ProgressDialog dialog;

    private String fromDate, toDate, toId;

    /**
     * Read in onCreateView and kept in fields because getValidCustomers takes no parameters.
     */
    private String sessionToken, url;

    public interface DialogListener {
        void onSearchBtnClicked(String fromDate, String toDate, String toId);
    }

    /**
     * hideCustomerSpinner goes into the bundle with the other values, so a recreated fragment
     * keeps the row hidden or shown. The listener must be set separately.
     */
    public static ChatHistorySearchDialogFragment newInstance(String fromDate, String toDate, String toId, boolean hideCustomerSpinner) {
        ChatHistorySearchDialogFragment f = new ChatHistorySearchDialogFragment();
        Bundle args = new Bundle();
        args.putString("fromDate", fromDate);
        args.putString("toDate", toDate);
        args.putString("toId", toId);
        args.putBoolean("hideCustomerSpinner", hideCustomerSpinner);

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
        toId = getArguments().getString("toId");
        hideCustomerSpinner = getArguments().getBoolean("hideCustomerSpinner");
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_chat_history_search, container, false);

        final SharedPreferences mPrefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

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

        customerSpinner = (Spinner) v.findViewById(R.id.customer_spinner);

        Button searchBtn = (Button) v.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // customersId stays empty when the row is hidden, the request failed or the reply
                // was not OK, and the search then sends an empty recipient id. Otherwise the
                // selected position indexes customersId, and position 0 is the blank entry whose
                // id is also empty.
                if(customersId.isEmpty()) {
                    mListener.onSearchBtnClicked(fromBtn.getText().toString(), toBtn.getText().toString(), "");
                }
                else {
                    mListener.onSearchBtnClicked(fromBtn.getText().toString(), toBtn.getText().toString(), customersId.get(customerSpinner.getSelectedItemPosition()) + "");
                }
            }
        });

        if (hideCustomerSpinner) {
            v.findViewById(R.id.sent_to_layout).setVisibility(View.GONE);
        } else {
            getValidCustomers();
        }

        return v;
    }

    /**
     * The loading dialog and the customer request go with the view, as when the screen is rotated
     * while it loads; onCreateView starts them again.
     */
    @Override
    public void onDestroyView() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        CustomerRequestClient.cancel();
        super.onDestroyView();
    }

    private void getValidCustomers() {
        // A new progress dialog is built on each start. Cancelling it cancels the request and
        // closes the search dialog. A failure only closes the progress dialog and shows a toast,
        // leaving the search dialog open with an empty spinner.
        CustomerRequestClient.get(
                getActivity(), sessionToken, url,
                new TextHttpResponseHandler() {
                    @Override public void onStart() {
                        dialog = new ProgressDialog(getActivity());
                        dialog.setMessage(getString(R.string.loading));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(true);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                CustomerRequestClient.cancel();
                                ChatHistorySearchDialogFragment.this.dismiss();
                            }
                        });
                        dialog.show();
                    }

                    @Override public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        processResponse(responseString);

                        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, customersName);
                        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        customerSpinner.setAdapter(mAdapter);

                        if (toId != null && !toId.isEmpty()) {
                            // If the same id appears more than once in the list, the last
                            // occurrence is selected.
                            customerSpinner.setSelection(customersId.lastIndexOf(toId));
                        }

                        if(dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if(dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Toast.makeText(getActivity(), R.string.failed_to_retrieve_information, Toast.LENGTH_SHORT).show();
                        if(statusCode == 401) {
                            Util.restartApp(getActivity());
                        }
                    }
                });
    }

    /**
     * Splits the reply on "%%" into trimmed, non-empty parts and checks the status in the first
     * part. ER only shows the message and leaves the lists and dialogs as they are. For OK, the
     * payload
     * [{"acc_login":"a","acc_id":"1","subaccounts":[{"acc_login":"b","acc_id":"2","acc_status":"A"},{"acc_login":"c","acc_id":"3","acc_status":"C"}]}]
     * gives names ["","a","b"] and ids ["","1","2"].
     */
    private void processResponse(String responseString) {
        final List<String> parsedResponse;
        parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(responseString);

        if(!parsedResponse.isEmpty()) {
            if(parsedResponse.get(0).equals("ER")) {
                Toast.makeText(getActivity(), Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            }
            else if(parsedResponse.get(0).equals("OK")) {
                final String jsonString = Util.getPayload(parsedResponse);

                try {
                    JSONArray subAccounts;
                    // The lists are reset only for an OK reply. The blank pair at index 0 lets the
                    // spinner mean "no recipient".
                    customersName.clear();
                    customersId.clear();
                    customersName.add("");
                    customersId.add("");

                    JSONArray jsonArray = new JSONArray(jsonString);

                    for (int n = 0; n < jsonArray.length(); n++)
                    {
                        JSONObject customer = jsonArray.getJSONObject(n);
                        // Top-level accounts are added whatever their status, each followed by its
                        // own sub-accounts. An account without a subaccounts array throws and ends
                        // the parse.
                        customersName.add(customer.getString("acc_login"));
                        customersId.add(customer.getString("acc_id"));

                        // sub-accounts with status "C" are left out
                        subAccounts = customer.getJSONArray("subaccounts");
                        for (int m = 0; m < subAccounts.length(); m++) {
                            JSONObject subAccount = subAccounts.getJSONObject(m);
                            if(!subAccount.getString("acc_status").equals("C")) {
                                customersName.add(subAccount.getString("acc_login"));
                                customersId.add(subAccount.getString("acc_id"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error keeps everything added before it, including the blank entry.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any picker still open under the shared tag is removed before the new one is shown, and
     * addToBackStack lets Back undo the showing.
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
                // monthOfYear is zero-based, so month index 0 and day 5 become "-01-05";
                // Locale.ENGLISH keeps the digits ASCII.
                fromBtn.setText(year + "-" + String.format(Locale.ENGLISH, "%02d",(monthOfYear + 1)) + "-" +String.format(Locale.ENGLISH, "%02d", dayOfMonth));
            }
        });
        newFragment.show(ft, "date_dialog");
    }

    /**
     * Shares the tag with the from-date picker, so only one of the two is ever open.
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
