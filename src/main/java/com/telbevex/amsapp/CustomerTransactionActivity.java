/*
 * Lists one customer's transactions for a date range and shows a detail dialog for a tapped row.
 * onCreate reads the session token and server url from preferences, then reads the customer and
 * date range from the starting intent, plus "accd_id" and "site_member" when present, and requests
 * the list. getListing sends all of these to TransactionRequestClient under a cancelable progress
 * dialog and binds the parsed rows to CustomerTransactionAdapter. The date search dialog only
 * rewrites searchFromDate and searchToDate and calls getListing again. custId, domainId and
 * siteMember stay as onCreate set them.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.CustomerTransactionAdapter;
import com.telbevex.amsapp.dialog.CustomerTransactionDialogFragment;
import com.telbevex.amsapp.dialog.WinLossDateSearchDialogFragment;
import com.telbevex.amsapp.model.Transaction;
import com.telbevex.amsapp.requestclient.TransactionRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerTransactionActivity extends AppCompatActivity {

    private String sessionToken;
    private String url;
    private String custId;
    private String searchFromDate = "";
    private String searchToDate = "";
    private ListView listView;
    private ProgressDialog dialog;
    private Button searchBtn;
    /**
     * Set only when the intent carries "accd_id"; otherwise domainId and siteMember stay null and
     * are sent as null.
     */
    private String domainId;
    private String siteMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_transaction);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));

        final SharedPreferences mPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        searchBtn = findViewById(R.id.search_btn);

        // These defaults last only when the intent has no extras. Both branches below replace them
        // with the "from_date" and "to_date" extras, and an absent extra becomes an empty string
        // rather than today's date.
        searchFromDate = Util.getCurrentDate();
        searchToDate = Util.getCurrentDate();

        Bundle extras = getIntent().getExtras();
        // Two intent shapes are accepted. Without "accd_id", only the customer and the range are
        // read. With it, the domain id and the site member are read as well. The two branches
        // otherwise do the same work.
        if (extras != null && extras.getString("accd_id") == null) {
            custId = extras.getString("cust_id");
            String custName = extras.getString("cust_name");

            searchFromDate = extras.getString("from_date");
            searchToDate = extras.getString("to_date");

            if (searchFromDate == null) {
                searchFromDate = "";
            }

            if (searchToDate == null) {
                searchToDate = "";
            }

            // An empty range labels the button with the plain search text. Otherwise the button
            // shows "from  -  to" with two spaces around the dash, matching the label set after a
            // search.
            if (searchFromDate.equals("") && searchToDate.equals("")) {
                searchBtn.setText(getString(R.string.search));
            } else {
                searchBtn.setText(searchFromDate + "  -  " + searchToDate);
            }

            getSupportActionBar().setTitle(custName + getString(R.string.s_transaction));
            TextView customerNameText = findViewById(R.id.customer_name_text);
            customerNameText.setText(custName);

        } else if (extras != null) {
            custId = extras.getString("cust_id");
            String custName = extras.getString("cust_name");
            domainId = extras.getString("accd_id");
            siteMember = extras.getString("site_member");

            searchFromDate = extras.getString("from_date");
            searchToDate = extras.getString("to_date");

            if (searchFromDate == null) {
                searchFromDate = "";
            }

            if (searchToDate == null) {
                searchToDate = "";
            }

            if (searchFromDate.equals("") && searchToDate.equals("")) {
                searchBtn.setText(getString(R.string.search));
            } else {
                searchBtn.setText(searchFromDate + "  -  " + searchToDate);
            }

            getSupportActionBar().setTitle(custName + getString(R.string.s_transaction));
            TextView customerNameText = findViewById(R.id.customer_name_text);
            customerNameText.setText(custName);
        } else {
            // With no extras there is no customer to list, so the screen is closed.
            finish();
            return;
        }

        listView = findViewById(R.id.list_view);

        //SEARCH DATE
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog(searchFromDate, searchToDate);
            }
        });

        // Requests the range the intent supplied, which may be a pair of empty strings.
        getListing();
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

    private void getListing() {
        // All query values are read at call time, so a new search only has to update the range
        // fields and call this again.
        TransactionRequestClient.getCustomerTransaction(this, sessionToken, url, custId, searchFromDate, searchToDate, domainId, siteMember, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int status, Header[] headers, String response, Throwable error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A 401 status restarts the app through Util.restartApp; any other failure closes
                // the screen. The toast appears in both cases.
                if (status == 401) {
                    Util.restartApp(CustomerTransactionActivity.this);
                } else {
                    finish();
                }
                Toast.makeText(CustomerTransactionActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int status, Header[] headers, String response) {
                // An "ER" reply only shows the server message and yields an empty list; this
                // screen stays open.
                final ArrayList<Transaction> transactionArrayList = processResponse(response);

                final CustomerTransactionAdapter mAdapter = new CustomerTransactionAdapter(CustomerTransactionActivity.this, transactionArrayList);
                listView.setAdapter(mAdapter);
                // The click position indexes the same list the adapter was built from. The
                // listener is replaced on every load, so it always refers to the latest list.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        showDetailDialog(transactionArrayList.get(i));
                    }
                });
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onStart() {
                // A fresh dialog replaces the field on each request; cancelling it calls
                // TransactionRequestClient.cancel() to abort the pending call.
                dialog = new ProgressDialog(CustomerTransactionActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        TransactionRequestClient.cancel();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Splits the reply on "%%", dropping empty pieces and trimming each one. It expects "OK"
     * followed by a JSON array, or "ER" followed by a message. For example, "OK%%[{...},{...}]"
     * gives two pieces and, if both objects have every field, two Transactions. Any other first
     * piece returns an empty list silently.
     */
    private ArrayList<Transaction> processResponse(String response) {
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);

        ArrayList<Transaction> transactionsList = new ArrayList<>();

        if (!(parsedResponse.isEmpty())) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(CustomerTransactionActivity.this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject entry = jsonArray.getJSONObject(n);
                        // Every field is required. ibal_bal is parsed as a number, while ibal_wl,
                        // ibal_pr, ibal_spercent and ibal_rate are kept as the server's text.
                        String dateEpoch = entry.getString("ibal_date");
                        double balance = entry.getDouble("ibal_bal");
                        String desc = entry.getString("ibal_desc");
                        String percent = entry.getString("ibal_spercent");
                        String wl = entry.getString("ibal_wl");
                        String pr = entry.getString("ibal_pr");
                        String desc2 = entry.getString("ibal_fdesc");
                        String accountName = entry.getString("accd_name");
                        String sacc = entry.getString("ibal_sacc");
                        String method = entry.getString("method");
                        String desc3 = entry.getString("fm_desc");
                        String rate = entry.getString("ibal_rate");
                        String type = entry.getString("ibal_type");

                        Transaction mTransaction = new Transaction(dateEpoch, balance, desc, percent, wl, pr,
                                desc2, accountName, sacc, method, desc3, rate, type);
                        transactionsList.add(mTransaction);
                    }
                } catch (JSONException e) {
                    // A missing field or a non-object entry stops the loop at that entry, and the
                    // rows added before it are still returned. Text that is not a JSON array gives
                    // an empty list.
                    e.printStackTrace();
                }
            }
        }
        return transactionsList;
    }

    /**
     * Removes any dialog already shown under "detail_dialog" before showing the new one. The back
     * stack entry lets back close it.
     */
    private void showDetailDialog(Transaction transaction) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment prev = getSupportFragmentManager().findFragmentByTag("detail_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        final CustomerTransactionDialogFragment newFragment = CustomerTransactionDialogFragment.newInstance(transaction);
        newFragment.show(ft, "detail_dialog");
    }

    /**
     * Follows the same remove-then-show pattern under the "date_search" tag. This dialog offers
     * only dates, so this screen has no currency selection.
     */
    private void showSearchDialog(String fromDate, String toDate) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment prev = getSupportFragmentManager().findFragmentByTag("date_search");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        final WinLossDateSearchDialogFragment newFragment = WinLossDateSearchDialogFragment.newInstance(fromDate, toDate);
        newFragment.setListener(new WinLossDateSearchDialogFragment.DialogListener() {
            @Override
            public void onSearchBtnClicked(String fD, String tD) {
                // The parameter names differ from the fields here, so plain assignment updates the
                // state that getListing reads.
                searchFromDate = fD;
                searchToDate = tD;
                searchBtn.setText(searchFromDate + "  -  " + searchToDate);

                newFragment.dismiss();
                getListing();
            }
        });
        newFragment.show(ft, "date_search");
    }
}
