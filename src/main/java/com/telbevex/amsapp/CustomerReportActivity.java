/*
 * Shows a report of customer balance entries grouped by the keys of a JSON object, fetched for a
 * date range and an optional currency selection. onCreate reads the session token and server url
 * from the package's private preferences, sets both dates to Util.getCurrentDate() and sends the
 * first request. getCustomerReport sends the current fromDate, toDate and selectedCurrIds under a
 * cancelable progress dialog. On success, processReportResponse turns the "%%"-separated reply
 * into a flat row list for CustomerReportAdapter. The search button opens a dialog whose result
 * overwrites those three fields and repeats the request, so the fields alone define the query.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.CustomerReportAdapter;
import com.telbevex.amsapp.dialog.CustomerReportSearchDialogFragment;
import com.telbevex.amsapp.model.CustomerReport;
import com.telbevex.amsapp.requestclient.CustomerReportRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerReportActivity extends AppCompatActivity {

    private ListView listView;
    private ProgressDialog dialog;
    /**
     * Read from SharedPreferences under "session_id" and "url"; an absent entry yields an empty
     * string, which is still sent as is.
     */
    private String sessionToken;
    private String url;
    private Button searchBtn;
    private String fromDate = "";
    private String toDate = "";
    /**
     * Stays null until the search dialog returns a selection, so the first request passes null for
     * it.
     */
    private String selectedCurrIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_report);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));
        getSupportActionBar().setTitle(R.string.customer_report);

        final SharedPreferences mPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");
        fromDate = Util.getCurrentDate();
        toDate = Util.getCurrentDate();

        listView = findViewById(R.id.list_view);

        //DATE SEARCH
        searchBtn = findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog(fromDate, toDate, selectedCurrIds);
            }
        });

        // Loads the report for the default range at once, so the list is filled before any search.
        getCustomerReport();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void getCustomerReport() {
        // The fields are read at call time, so a search only has to update them and call this
        // again.
        CustomerReportRequestClient.getCustomerReport(this, sessionToken, url, fromDate, toDate, selectedCurrIds, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int status, Header[] headers, String response, Throwable error) {
                // Guarded because dialog is only assigned in onStart and may already have been
                // dismissed or cancelled.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A 401 status restarts the app through Util.restartApp; any other failure closes
                // this screen. The toast is shown in both cases.
                if (status == 401) {
                    Util.restartApp(CustomerReportActivity.this);
                } else {
                    finish();
                }
                Toast.makeText(CustomerReportActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, Header[] headers, String response) {
                // After an "ER" reply finish() has already been requested and the list is empty,
                // but the adapter below is still set, with no rows.
                final ArrayList<CustomerReport> customerReportArrayList = processReportResponse(response);

                CustomerReportAdapter mAdapter = new CustomerReportAdapter(CustomerReportActivity.this, customerReportArrayList);
                listView.setAdapter(mAdapter);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onStart() {
                // A new dialog replaces the field on every request; cancelling it calls
                // CustomerReportRequestClient.cancel() to abort the pending call.
                dialog = new ProgressDialog(CustomerReportActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        CustomerReportRequestClient.cancel();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Expects a reply such as "OK%%{json}" or "ER%%message". The text is split on "%%", empty
     * pieces are dropped and each piece is trimmed, so " OK %% {...} " gives ["OK", "{...}"]. An
     * empty reply, or a first piece other than "OK" or "ER", returns an empty list with no
     * message.
     */
    private ArrayList<CustomerReport> processReportResponse(String response) {
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);

        ArrayList<CustomerReport> customerReportArrayList = new ArrayList<>();

        if (!(parsedResponse.isEmpty())) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(CustomerReportActivity.this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                // A server-reported error is shown as a toast and the screen is closed; the empty
                // list is still returned to the caller.
                finish();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);

                    // Each key becomes one group whose value must be a JSON array of entry
                    // objects. Groups follow the JSONObject key iterator's order, with no sorting.
                    Iterator<?> iter = jsonObject.keys();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        try {
                            double wlTotal = 0;
                            double prTotal = 0;
                            double amtTotal = 0;
                            double balTotal = 0;

                            // If a key's value is not an array, getJSONArray throws and the outer
                            // catch skips that key before any row is added for it.
                            JSONArray currencies = jsonObject.getJSONArray(key);

                            try {
                                // Each group is framed by rows that carry no data except the key
                                // in the currency slot: mTitle with id "-1" and mHeader with id
                                // "-2" come before the entries, and mGap with id "-4" comes after
                                // them.
                                CustomerReport mTitle = new CustomerReport("-1", "", "", "", "", 0, 0 ,0 , 0, "", "", key, "", "", "", "", "");
                                customerReportArrayList.add(mTitle);

                                CustomerReport mHeader = new CustomerReport("-2", "", "", "", "", 0, 0 ,0 , 0, "", "", key, "", "", "", "", "");
                                customerReportArrayList.add(mHeader);

                                for (int n = 0; n < currencies.length(); n++) {
                                    // Every field read below is required, and getString or
                                    // getDouble throws on a missing key. That ends the group at
                                    // this entry: its marker rows and earlier entries stay in the
                                    // list, but mGap is not added.
                                    JSONObject customerReport = currencies.getJSONObject(n);

                                    String balId = customerReport.getString("ibal_id");
                                    String balType = customerReport.getString("ibal_type");

                                    String balDate = customerReport.getString("ibal_date");

                                    String reference = customerReport.getString("reference");
                                    String balPercent = customerReport.getString("ibal_spercent");

                                    double balWl = customerReport.getDouble("ibal_wl");
                                    double balPr = customerReport.getDouble("ibal_pr");
                                    double balAmount = customerReport.getDouble("ibal_amount");
                                    double balBal = customerReport.getDouble("ibal_bal");

                                    String balDesc = customerReport.getString("ibal_desc");
                                    String accdName = customerReport.getString("accd_name");
                                    String curCurrency = customerReport.getString("cur_currency");
                                    String creator = customerReport.getString("creator");

                                    String balTimestamp = customerReport.getString("ibal_timestamp");
                                    String balSacc = customerReport.getString("ibal_sacc");
                                    String balFdesc = customerReport.getString("ibal_fdesc");
                                    String fmDesc = customerReport.getString("fm_desc");

                                    CustomerReport mReport = new CustomerReport(balId, balType, balDate, reference, balPercent, balWl, balPr, balAmount, balBal,
                                            balDesc, accdName, curCurrency, creator, balTimestamp, balSacc, balFdesc, fmDesc);

                                    wlTotal = wlTotal + mReport.getBalWl();
                                    prTotal = prTotal + mReport.getBalPr();
                                    amtTotal = amtTotal + mReport.getBalAmount();
                                    balTotal = balTotal + mReport.getBalBal();

                                    customerReportArrayList.add(mReport);
                                }

                                CustomerReport mGap = new CustomerReport("-4", "", "", "", "", 0, 0 ,0 , 0, "", "", key, "", "", "", "", "");
                                customerReportArrayList.add(mGap);

                            } catch (JSONException e) {
                                continue;
                            }
                        } catch (JSONException e1) {
                            continue;
                        }
                    }

                } catch (JSONException e) {
                    // Reached only when the text after "OK" is not a JSON object; the stack trace
                    // is printed and an empty list is returned.
                    e.printStackTrace();
                }
            }
        }

        return customerReportArrayList;
    }

    /**
     * The parameters shadow the fields of the same names, so the listener below has to write
     * through CustomerReportActivity.this to change the query state.
     */
    private void showSearchDialog(String fromDate, String toDate, String selectedCurrIds) {
        // Any dialog already shown under the tag is removed in the same transaction, so repeated
        // taps never stack two search dialogs. The back stack entry lets back close the dialog.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment prev = getSupportFragmentManager().findFragmentByTag("winloss_date_search");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // The dialog is prefilled with the current range and currency selection, so reopening it
        // shows the last search.
        final CustomerReportSearchDialogFragment newFragment = CustomerReportSearchDialogFragment.newInstance(fromDate, toDate, selectedCurrIds);
        newFragment.setListener(new CustomerReportSearchDialogFragment.DialogListener() {
            @Override
            public void onSearchBtnClicked(String fD, String tD, String selectedCurIds) {
                CustomerReportActivity.this.fromDate = fD;
                CustomerReportActivity.this.toDate = tD;
                CustomerReportActivity.this.selectedCurrIds = selectedCurIds;
                // The label becomes the chosen range, e.g. "A" and "B" give "A  -  B" with two
                // spaces on each side of the dash. The dialog is then dismissed and the report
                // reloaded with the new fields.
                searchBtn.setText(fD + "  -  " + tD);

                newFragment.dismiss();
                getCustomerReport();
            }
        });
        newFragment.show(ft, "winloss_date_search");
    }
}
