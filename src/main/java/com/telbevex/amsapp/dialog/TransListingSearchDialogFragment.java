/*
 * Shows a search dialog for filtering a transaction listing by date range, site, customer account,
 * currency, type and status, and hands the chosen values back through DialogListener when search
 * is pressed. Initial choices come from the arguments bundle. Type and status rows are fixed in
 * code, while currency, site and customer rows come from a chain of three HTTP requests using the
 * session token and server URL in shared preferences. Each spinner is paired with an id or code
 * list in the same order, so a spinner position indexes its list at search time. A failed request
 * or an ER reply closes the dialog, and a 401 failure also restarts the app.
 */
package com.telbevex.amsapp.dialog;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.telbevex.amsapp.model.Currency;
import com.telbevex.amsapp.requestclient.CurrencyRequestClient;
import com.telbevex.amsapp.requestclient.CustomerRequestClient;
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

/**
 * Meant to be created through newInstance so that onCreate finds its arguments; the host also has
 * to call setListener before the user can press search.
 */
public class TransListingSearchDialogFragment extends DialogFragment {

    private Button fromBtn;
    private Button toBtn;
    private Spinner currencySpinner;
    private Spinner domainSpinner;
    private Spinner customerSpinner;
    private Spinner typeSpinner;
    private Spinner statusSpinner;

    /**
     * Parallel lists: site spinner row n shows siteNames n and searches with siteIds n, and row 0
     * is the blank entry with id 0 added before each parse.
     */
    private final ArrayList<String> siteNames = new ArrayList<>();
    private final ArrayList<Integer> siteIds = new ArrayList<>();
    /**
     * Currency ids as strings in currList order, used only to find the row matching the initial
     * currId.
     */
    private final ArrayList<String> currIds = new ArrayList<>();

    /**
     * Customer rows in spinner order: a blank row, then each account not in status C followed by
     * its subaccounts not in status C; customersId holds the matching acc_id at the same index.
     */
    private final ArrayList<String> customersName = new ArrayList<>();
    private final ArrayList<String> customersId = new ArrayList<>();

    /**
     * Type labels and the one-letter codes sent in the search, index for index; the blank first
     * pair sends an empty type.
     */
    private final ArrayList<String> typeString = new ArrayList<>();
    private final ArrayList<String> typeCode = new ArrayList<>();

    /**
     * Status labels with codes 1, 2 and 3 in the same order; there is no blank row, so a status
     * code is always sent.
     */
    private final ArrayList<String> statusString = new ArrayList<>();
    private final ArrayList<String> statusCode = new ArrayList<>();

    /**
     * Replaced by each currency reply, whose list always starts with the placeholder of id 0, so
     * index 0 lines up with the blank spinner row.
     */
    private ArrayList<Currency> currList = new ArrayList<Currency>();

    /**
     * Receives the search values; the search button calls it directly, so it must be set before
     * that button is pressed.
     */
    private DialogListener mListener;

    /**
     * Initial filter values read in onCreate; they set the button texts and first spinner
     * selections only, and are not updated as the user changes them.
     */
    private String fromDate;
    private String toDate;
    private String siteId;
    private String currId;
    private String custId;
    private String status;
    private String type;

    /**
     * One progress dialog shared by the three chained requests, built in the first onStart and
     * reused afterwards.
     */
    private ProgressDialog dialog;

    public TransListingSearchDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the initial values under the same keys onCreate reads back; the arguments bundle is
     * kept when the system recreates the fragment, which constructor parameters would not be.
     */
    public static TransListingSearchDialogFragment newInstance(String fromDate, String toDate, String siteId, String custId, String currId, String type, String status) {
        TransListingSearchDialogFragment f = new TransListingSearchDialogFragment();

        Bundle args = new Bundle();
        args.putString("fromDate",fromDate);
        args.putString("toDate",toDate);
        args.putString("siteId",siteId);
        args.putString("custId",custId);
        args.putString("currId",currId);
        args.putString("type",type);
        args.putString("status",status);

        f.setArguments(args);

        return f;
    }


    public void setListener(DialogListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the keys written by newInstance; a key that was never set gives null, which
        // the later null checks on siteId, currId and custId allow for.
        fromDate = getArguments().getString("fromDate");
        toDate = getArguments().getString("toDate");
        siteId = getArguments().getString("siteId");
        currId = getArguments().getString("currId");
        custId = getArguments().getString("custId");
        status = getArguments().getString("status");
        type = getArguments().getString("type");
        // setStyle has to run before the dialog window is created, which is why it sits in
        // onCreate rather than onCreateView.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_fragment_trans_listing_search,container,false);
        getDialog().setTitle(getResources().getString(R.string.search));
        // Preferences are the file named after the package; a missing token or URL becomes an
        // empty string and is passed to the request clients as is.
        SharedPreferences mPrefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        final String sessionToken = mPrefs.getString("session_id","");
        final String url = mPrefs.getString("url","");


        fromBtn = (Button) v.findViewById(R.id.from_btn);
        // The button text doubles as the date value: the picker opens on it and the search sends
        // it.
        fromBtn.setText(fromDate);
        fromBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        currencySpinner = (Spinner) v.findViewById(R.id.currency_spinner);
        domainSpinner = (Spinner)v.findViewById(R.id.site_spinner);
        customerSpinner = (Spinner)v.findViewById(R.id.customer_spinner);

        typeString.add("");
        typeString.add(getResources().getString(R.string.contra));
        typeString.add(getResources().getString(R.string.win));
        typeString.add(getResources().getString(R.string.lose));
        typeString.add(getResources().getString(R.string.receive));
        typeString.add(getResources().getString(R.string.payment));

        typeCode.add("");
        typeCode.add("C");
        typeCode.add("W");
        typeCode.add("L");
        typeCode.add("R");
        typeCode.add("P");

        typeSpinner = (Spinner)v.findViewById(R.id.type_spinner);
        ArrayAdapter<String> mTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, typeString);
        mTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(mTypeAdapter);
        // indexOf maps the initial code to its row, e.g. type W gives index 2, the win row, and an
        // empty type gives row 0, the blank row.
        typeSpinner.setSelection(typeCode.indexOf(type));


        statusString.add(getResources().getString(R.string.status_normal));
        statusString.add(getResources().getString(R.string.status_deleted));
        statusString.add(getResources().getString(R.string.status_all));

        statusCode.add("1");
        statusCode.add("2");
        statusCode.add("3");

        statusSpinner = (Spinner)v.findViewById(R.id.status_spinner);
        ArrayAdapter<String> mStatusAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,statusString);
        mStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(mStatusAdapter);
        // Status 1 selects row 0, normal; status 3 selects row 2, all.
        statusSpinner.setSelection(statusCode.indexOf(status));

        Button searchBtn = (Button)v.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each spinner position indexes the list built in the same order, e.g. the blank
                // site row sends "0", the blank customer row sends "" and the currency placeholder
                // sends "0". Arguments follow the listener order: from, to, site, customer,
                // currency, type, status.
                mListener.onSearchBtnClicked(fromBtn.getText().toString(),toBtn.getText().toString(),""+siteIds.get(domainSpinner.getSelectedItemPosition()),""+customersId.get(customerSpinner.getSelectedItemPosition()),""+currList.get(currencySpinner.getSelectedItemPosition()).getId(),""+typeCode.get(typeSpinner.getSelectedItemPosition()),""+statusCode.get(statusSpinner.getSelectedItemPosition()));
                dismiss();
            }
        });

        // Starts the currency, site and customer chain; those three spinners stay empty until
        // their replies arrive.
        getBaseCurrency(sessionToken,url);
        return v;
    }

    /**
     * The loading dialog and the requests go with the view, as when the screen is rotated or left
     * while they load; onCreateView starts them again.
     */
    @Override
    public void onDestroyView() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        CurrencyRequestClient.cancel();
        SiteRequestClient.cancel();
        CustomerRequestClient.cancel();
        super.onDestroyView();
    }

    private void getBaseCurrency(final String sessionToken, final String url) {
        CurrencyRequestClient.get(getActivity(), sessionToken, url, true, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // Hides the shared progress dialog first; a 401 also goes through Util.restartApp
                // before this dialog closes and the failure toast shows.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (statusCode == 401) {
                    Util.restartApp(getActivity());
                }
                //Dismiss dialog
                TransListingSearchDialogFragment.this.dismiss();
                Toast.makeText(getActivity(), R.string.failed_to_retrieve_information, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStart() {
                // Built once and reused, so a later onStart only shows it again if it was hidden.
                if (dialog == null) {
                    dialog = new ProgressDialog(getActivity());
                    dialog.setMessage(getResources().getString(R.string.loading));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                }

                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Assigned before the ER check, so after an ER reply currList holds only the
                // placeholder.
                currList = processBaseCurrResponse(responseString);
                // An ER reply has dismissed this dialog, so the chain stops here.
                if (!Util.getResult(responseString).isEmpty()) {
                    return;
                }

                // currIds is rebuilt with currList, so its indexes stay those of the spinner rows.
                currIds.clear();
                // Labels come from currList, so the placeholder's empty currency text becomes the
                // blank row 0.
                ArrayList<String> currSpinnerContent = new ArrayList<String>();
                for(Currency curr : currList) {
                    //Get currency from currency list
                    currSpinnerContent.add(curr.getCurrency());

                    //Add currency id to ArrayList
                    currIds.add(String.valueOf(curr.getId()));
                }

                //Load currency in the spinner
                ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, currSpinnerContent);
                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                currencySpinner.setAdapter(mAdapter);

                // Only a non-empty currId changes the selection; matching is by string, so currId
                // "5" finds the row whose id String.valueOf turned into "5", otherwise the spinner
                // stays on the placeholder row.
                if(currId != null && !currId.isEmpty()) {
                    currencySpinner.setSelection(currIds.indexOf(currId));
                }

                // The three lookups run in a chain, currency then site then customer, each started
                // from the previous success. The progress dialog shown in the first onStart is
                // only dismissed after the customer list loads, a request fails or the view goes.
                getSiteDomain(sessionToken,url);
            }
        });
    }

    /**
     * Splits the reply on %%, dropping empty pieces and trimming, so "%%OK%%[...]%%" becomes
     * ["OK","[...]"]. The returned list always starts with a placeholder Currency of id 0 and
     * empty text; OK entries follow in reply order. An ER reply shows its message and closes both
     * dialogs, and any other first token returns just the placeholder.
     */
    private ArrayList<Currency> processBaseCurrResponse(String response) {
        //Response format: %%OK%%<json array>%% or %%ER%%<message>%%
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        ArrayList<Currency> currencyList = new ArrayList<>();
        currencyList.add(new Currency(0,"","","","",0,"",""));
        if(!parsedResponse.isEmpty()) {
            if(parsedResponse.get(0).equals("ER")) {
                // The progress dialog is hidden here because the caller returns straight after an
                // ER reply without reaching the customer step that would hide it.
                Toast.makeText(getActivity(), Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                //Dismiss progress dialog
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                //Dismiss dialog
                TransListingSearchDialogFragment.this.dismiss();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for(int n = 0; n<jsonArray.length(); n++) {
                        JSONObject currency = jsonArray.getJSONObject(n);
                        int id = currency.getInt("cur_id");
                        String curCurrency = currency.getString("cur_currency");
                        String domain = currency.getString("domain");
                        String description = currency.getString("cur_desc");
                        double rate = currency.getDouble("cur_rate");
                        String curText = currency.getString("cur_text");
                        String domainId = currency.getString("accd_id");
                        String curCode = currency.getString("cur_code");
                        Currency mCurr = new Currency(id,curCurrency,domain,description,curText,rate,domainId,curCode);
                        currencyList.add(mCurr);
                    }

                } catch (JSONException e) {
                    // A malformed entry ends parsing at that point: currencies added before it
                    // stay in the list and the rest are skipped.
                    e.printStackTrace();
                }

            }
        }
        return currencyList;
    }

    /**
     * Second link of the chain; its onStart is empty because the progress dialog from the currency
     * request is still showing. A failure here closes the dialog without the failure toast the
     * other two requests show.
     */
    private void getSiteDomain(final String sessionToken, final String url) {
        SiteRequestClient.get(getActivity(), sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (statusCode == 401) {
                    Util.restartApp(getActivity());
                }
                //Dismiss dialog
                TransListingSearchDialogFragment.this.dismiss();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Reset and given the blank row with id 0 before parsing, so a repeated reply does
                // not stack entries.
                siteIds.clear();
                siteNames.clear();
                siteIds.add(0);
                siteNames.add("");
                processSiteDomain(responseString);
                // An ER reply has dismissed this dialog, so the customer request is not started.
                if (!Util.getResult(responseString).isEmpty()) {
                    return;
                }
                ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, siteNames);
                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                domainSpinner.setAdapter(mAdapter);

                if(siteId != null && !siteId.isEmpty()) {
                    // siteIds holds Integers, so siteId is parsed before indexOf; e.g. "12" finds
                    // the row whose accd_id parsed to 12.
                    domainSpinner.setSelection(siteIds.indexOf(Integer.parseInt(siteId)));
                }

                getValidCustomers(sessionToken, url);
            }
        });
    }

    /**
     * Appends OK entries after the blank row the caller added, in reply order; an ER reply shows
     * its message and closes the dialog, and any other first token adds nothing.
     */
    private void processSiteDomain(String response) {
        //Response format: %%OK%%[{'accd_id':..,'accd_name':..},...]%%
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        if(!parsedResponse.isEmpty()) {
            if(parsedResponse.get(0).equals("ER")) {
                Toast.makeText(getActivity(),Util.getPayload(parsedResponse),Toast.LENGTH_SHORT).show();
                //Dismiss dialog
                TransListingSearchDialogFragment.this.dismiss();
            } else if(parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);

                    //Traverse through the list of sites
                    for(int n = 0; n<jsonArray.length(); n++) {
                        JSONObject siteObject = jsonArray.getJSONObject(n);

                        //Retrieve site no and site name
                        siteIds.add(Integer.parseInt(siteObject.getString("accd_id")));
                        siteNames.add(siteObject.getString("accd_name"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Last link of the chain; its success is where the shared progress dialog is normally hidden.
     */
    private void getValidCustomers(final String sessionToken, final String url) {
        CustomerRequestClient.get(getActivity(), sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (statusCode == 401) {
                    Util.restartApp(getActivity());
                }
                //Dismiss dialog
                TransListingSearchDialogFragment.this.dismiss();
                Toast.makeText(getActivity(), R.string.failed_to_retrieve_information, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Unlike the other two steps, the adapter is set whatever the reply; after an ER
                // or unknown reply the lists keep what they held before, which on first load is
                // nothing.
                processCustomerResponse(responseString);
                ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, customersName);
                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                customerSpinner.setAdapter(mAdapter);

                if(custId != null && !custId.isEmpty()) {
                    // customersId holds acc_id strings with "" for the blank row, so custId is
                    // matched exactly as given.
                    customerSpinner.setSelection(customersId.indexOf(custId));
                }

                //Dismiss progress dialog
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }


    /**
     * For each account not in status C, adds acc_login - cur_code and then its subaccounts not in
     * status C; a skipped account also hides all its subaccounts, since they are read only inside
     * its branch. Example: account A open with subaccounts B in C and D open gives rows blank, A,
     * D.
     */
    private void processCustomerResponse(String response) {
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        if(!parsedResponse.isEmpty()) {
            if("ER".equals(parsedResponse.get(0))) {
                Toast.makeText(getActivity(),Util.getPayload(parsedResponse),Toast.LENGTH_SHORT).show();
                //Dismiss dialog
                TransListingSearchDialogFragment.this.dismiss();
            } else if("OK".equals(parsedResponse.get(0))) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    //Clear array list
                    customersName.clear();
                    customersId.clear();
                    customersName.add("");
                    customersId.add("");

                    //Convert string to json array
                    JSONArray jsonArray = new JSONArray(jsonString);

                    for(int n = 0; n<jsonArray.length(); n++) {
                        JSONObject customer = jsonArray.getJSONObject(n);
                        String status = customer.getString("acc_status");
                        //Skip accounts with status "C"
                        if(!status.equals("C")) {
                            //Get main account name
                            customersName.add(customer.getString("acc_login")+" - "+customer.getString("cur_code"));
                            customersId.add(customer.getString("acc_id"));

                            // getJSONArray throws when an account has no subaccounts key, which
                            // stops parsing at that account while keeping the rows added so far.
                            JSONArray subAccountsArray = customer.getJSONArray("subaccounts");

                            //Get subaccount name
                            for(int m = 0; m<subAccountsArray.length(); m++) {
                                JSONObject subAccount = subAccountsArray.getJSONObject(m);
                                String subStatus = subAccount.getString("acc_status");
                                if(!subStatus.equals("C")) {
                                    customersName.add(subAccount.getString("acc_login")+" - "+subAccount.getString("cur_code"));
                                    customersId.add(subAccount.getString("acc_id"));
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any picker already under the date_dialog tag is removed in the same transaction, so only one
     * shows; addToBackStack lets Back pop the picker.
     */
    private void showFromDatePicker(String date) {
        // Create the datePickerFragment
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag("date_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        final DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance(date);
        newFragment.setListener(new DatePickerDialogFragment.DatePickerListener() {
            @Override
            public void setOnDatePicked(int year, int month, int day) {
                // The picked month is raised by one, and month and day are zero-padded: month 0
                // and day 5 give -01-05 after the year.
                fromBtn.setText(year+"-"+String.format(Locale.ENGLISH,"%02d",(month+1))+"-"+ String.format(Locale.ENGLISH,"%02d",day));
            }
        });

        // show it
        newFragment.show(ft, "date_dialog");
    }

    /**
     * Same steps as showFromDatePicker but writes to toBtn; both use the date_dialog tag, so
     * opening one replaces the other.
     */
    private void showToDatePicker(String date) {
        // Create the datePickerFragment
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag("date_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        final DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance(date);
        newFragment.setListener(new DatePickerDialogFragment.DatePickerListener() {
            @Override
            public void setOnDatePicked(int year, int month, int day) {
                toBtn.setText(year+"-"+String.format(Locale.ENGLISH,"%02d",(month+1))+"-"+String.format(Locale.ENGLISH,"%02d",day));
            }
        });

        // show it
        newFragment.show(ft, "date_dialog");
    }

    /**
     * Implemented by the host to run the search; every value arrives as a string, and blank rows
     * send "" or "0" as built in the id lists.
     */
    public interface DialogListener {
        void onSearchBtnClicked(String fromDate, String toDate, String siteId, String custId,String currId, String type, String status);
    }

}
