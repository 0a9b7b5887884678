/*
 * Shows a server-side transaction listing filtered by date range and other criteria, and lets the
 * user delete or restore single entries. The filter fields start at today's date for both ends and
 * status "1"; the search button opens TransListingSearchDialogFragment with the current values,
 * and its callback stores the new ones and calls getListing again. getListing sends the filters,
 * processResponse turns the "%%"-separated reply into TransListing objects, and tapping a row
 * opens TransListingDialogFragment. Its delete or restore buttons send their own requests and
 * reload the listing afterwards. All requests share the single dialog field and the token and URL
 * read in onCreate.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.TransListingAdapter;
import com.telbevex.amsapp.dialog.TransListingDialogFragment;
import com.telbevex.amsapp.dialog.TransListingSearchDialogFragment;
import com.telbevex.amsapp.model.TransListing;
import com.telbevex.amsapp.requestclient.TransListingRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionListingActivity extends AppCompatActivity {

    private ProgressDialog dialog;
    private ListView listView;

    private String sessionToken;
    private String url;

    /**
     * Current filter state, sent with every listing request; empty strings are passed as they are,
     * and both dates are replaced in onCreate.
     */
    private String fromDate = "";
    private String toDate = "";
    private String siteId = "";
    private String custId = "";
    private String currId = "";
    private String type = "";
    private String status = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_listing);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.transaction_listing);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFACB7D3));

        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");
        // Both ends set to the same day, so the first load covers only today.
        fromDate = Util.getCurrentDate();
        toDate = Util.getCurrentDate();

        listView = findViewById(R.id.list_view);

        Button searchBtn = findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are read at click time, so the search dialog opens with the filters last
                // applied, not the initial ones.
                showSearchDialog(fromDate, toDate, siteId, custId, currId, type, status);
            }
        });

        getListing();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void getListing() {
        // Arguments are positional: after the two dates come custId, type, currId, siteId and
        // status, in that order rather than the field order.
        TransListingRequestClient.getTransactionListing(this, sessionToken, url, fromDate, toDate, custId, type, currId, siteId, status, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                // Each request creates a new dialog and replaces this shared reference, so
                // dismissal in the callbacks acts on the most recently created one.
                dialog = new ProgressDialog(TransactionListingActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        TransListingRequestClient.cancel();
                    }
                });
                dialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A 401 restarts the app through Util.restartApp; other failures close this
                // screen, and the toast follows either way.
                if (statusCode == 401) {
                    Util.restartApp(TransactionListingActivity.this);
                }
                else {
                    finish();
                }
                Toast.makeText(TransactionListingActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Final so the click listener can read the same list the adapter shows; row
                // position i is the index into this list.
                final ArrayList<TransListing> transListingArrayList = processResponse(responseString);
                TransListingAdapter mAdapter = new TransListingAdapter(TransactionListingActivity.this, transListingArrayList);
                listView.setAdapter(mAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        showDetailDialog(transListingArrayList.get(i));
                    }
                });
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private ArrayList<TransListing> processResponse(String response) {

        // Splits the body on "%%", dropping empty pieces and trimming each; "OK%%[...]" gives
        // ["OK", "[...]"], the status and then the JSON payload.
        List<String> parsedResponse = Splitter.on("%%")
                .omitEmptyStrings()
                .trimResults()
                .splitToList(response);

        ArrayList<TransListing> transList = new ArrayList<>();

        if (!parsedResponse.isEmpty()) {

            // On "ER" the second piece is shown as the message and the screen closes; the empty
            // list is still returned and set on the adapter.
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                finish();
            }
            // process successfully obtained
            else if (parsedResponse.get(0).equals("OK")) {

                String jsonString = Util.getPayload(parsedResponse);

                try {
                    JSONArray jsonArray = new JSONArray(jsonString);

                    JSONObject entry;
                    String balId;
                    String balType;
                    String balDate;
                    String reference;
                    double balPercent;
                    double balWl;
                    double balPr;
                    double balAmount;
                    String balDesc;
                    String accdName;
                    String curCurr;
                    String creator;
                    String balTimestamp;
                    String balSacc;
                    String balFdesc;
                    String fmDesc;
                    String accLogin;
                    int allowView;
                    int balStatus;

                    TransListing tl;
                    // Every listed key must exist with a suitable type; getDouble and getInt throw
                    // on missing or non-numeric values, ending the loop so only earlier rows are
                    // kept, and a toast tells the user.
                    for (int n = 0; n < jsonArray.length(); n++) {
                        entry = jsonArray.getJSONObject(n);

                        balId = entry.getString("ibal_id");
                        balType = entry.getString("ibal_type");
                        balDate = entry.getString("ibal_date");
                        reference = entry.getString("reference");
                        balPercent = entry.getDouble("ibal_spercent");
                        balWl = entry.getDouble("ibal_wl");
                        balPr = entry.getDouble("ibal_pr");
                        balAmount = entry.getDouble("ibal_amount");
                        balDesc = entry.getString("ibal_desc");
                        accdName = entry.getString("accd_name");
                        curCurr = entry.getString("cur_currency");
                        creator = entry.getString("creator");
                        balTimestamp = entry.getString("ibal_timestamp");
                        balSacc = entry.getString("ibal_sacc");
                        balFdesc = entry.getString("ibal_fdesc");
                        fmDesc = entry.getString("fm_desc");
                        accLogin = entry.getString("acc_login");
                        allowView = entry.getInt("allow_view");
                        balStatus = entry.getInt("ibal_status");

                        // Positional arguments: twelve strings, the four doubles, accLogin, then
                        // allowView and balStatus; swapping two same-typed values here would go
                        // unnoticed by the compiler.
                        tl = new TransListing(balId, balType, balDate, reference,
                                balDesc, accdName, curCurr, creator,
                                balTimestamp, balSacc, balFdesc, fmDesc,
                                balPercent, balWl, balPr, balAmount, accLogin,
                                allowView, balStatus);

                        transList.add(tl);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Never null; empty when the reply is empty, unknown or "ER", partial when parsing stops
        // midway.
        return transList;
    }

    private void showSearchDialog(String fromDate, String toDate, String siteId,
                                  String custId, String currId, String type,
                                  String status) {

        // Any earlier search dialog with this tag is removed in the same transaction that shows
        // the new one, so only one is open; addToBackStack lets back undo the transaction.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("trans_listing_search");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        TransListingSearchDialogFragment newFragment = TransListingSearchDialogFragment.newInstance(fromDate, toDate, siteId, custId, currId, type, status);
        // Copies the chosen filters into the activity fields before reloading, so the next search
        // dialog and later reloads reuse them.
        newFragment.setListener(new TransListingSearchDialogFragment.DialogListener() {
            @Override
            public void onSearchBtnClicked(String fromDate, String toDate, String siteId,
                                           String custId, String currId, String type,
                                           String status) {
                TransactionListingActivity.this.fromDate = fromDate;
                TransactionListingActivity.this.toDate = toDate;
                TransactionListingActivity.this.siteId = siteId;
                TransactionListingActivity.this.custId = custId;
                TransactionListingActivity.this.currId = currId;
                TransactionListingActivity.this.type = type;
                TransactionListingActivity.this.status = status;

                getListing();
            }
        });
        newFragment.show(ft, "trans_listing_search");
    }

    private void showDetailDialog(TransListing transListing) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Same replace-then-show pattern as the search dialog, keyed by "detail_dialog".
        Fragment prev = getSupportFragmentManager().findFragmentByTag("detail_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        TransListingDialogFragment newFragment = TransListingDialogFragment.newInstance(transListing);
        // Both buttons hand only the entry's balId to the request methods.
        newFragment.setListener(new TransListingDialogFragment.DialogListener() {
            @Override
            public void onDeleteBtnClicked(String balId) {
                deleteListing(balId);
            }

            @Override
            public void onRestoreBtnClicked(String balId) {
                restoreListing(balId);
            }
        });
        newFragment.show(ft, "detail_dialog");
    }

    /**
     * Sends a delete request for one entry; on success any message extracted by Util.getResult is
     * shown in an alert and the listing is reloaded with the current filters.
     */
    private void deleteListing(String balId) {
        TransListingRequestClient.deleteTransListing(this, sessionToken, url, balId, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = new ProgressDialog(TransactionListingActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling also reloads the listing, so the list reflects whatever state
                        // the server ended in.
                        TransListingRequestClient.cancel();
                        getListing();
                    }
                });
                dialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Same failure handling as the listing request, but with the cannot-process
                // message.
                if (statusCode == 401) {
                    Util.restartApp(TransactionListingActivity.this);
                }
                else {
                    finish();
                }
                Toast.makeText(TransactionListingActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // An empty result shows no alert; the listing is reloaded in both cases.
                String response = Util.getResult(responseString);
                if (!response.isEmpty()) {
                    Util.showAlertDialog(TransactionListingActivity.this, response);
                }

                getListing();
            }
        });
    }

    /**
     * Mirrors deleteListing with the restore request: same dialog, cancel reload, failure handling
     * and reload after success.
     */
    private void restoreListing(String balId) {
        TransListingRequestClient.restoreTransListing(this, sessionToken, url, balId, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = new ProgressDialog(TransactionListingActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        TransListingRequestClient.cancel();
                        // Reloads after cancelling, as in deleteListing.
                        getListing();
                    }
                });
                dialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (statusCode == 401) {
                    Util.restartApp(TransactionListingActivity.this);
                }
                else {
                    finish();
                }
                Toast.makeText(TransactionListingActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }

                String response = Util.getResult(responseString);
                if (!response.isEmpty()) {
                    Util.showAlertDialog(TransactionListingActivity.this, response);
                }

                // Reload runs after the alert is shown, so the refreshed list appears behind it.
                getListing();
            }
        });
    }
}
