/*
 * Shows two lists of account payment entries for a date range, split by balance sign, and lets the
 * user re-filter them or open one customer's transactions. Each load is a chain: onResume or a
 * search runs getUserData, whose onStart opens the shared progress dialog and whose success sets
 * showFullName and then calls getListing. getListing's success fills winEntry and loseEntry
 * through processResponse and builds both adapters. The dialog field is created only by
 * getUserData and reused by getListing, so getListing relies on being called from that chain. Both
 * requests send the session token and server url read from the app's private preferences.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.telbevex.amsapp.adapter.PaymentEntryAdapter;
import com.telbevex.amsapp.dialog.PaymentEntrySearchDialogFragment;
import com.telbevex.amsapp.model.PaymentEntry;
import com.telbevex.amsapp.requestclient.LoginRequestClient;
import com.telbevex.amsapp.requestclient.PaymentRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentEntryActivity extends AppCompatActivity {

    /**
     * The search fields hold the current filter. Both dates start as today's date in onCreate,
     * while the site and currency ids stay null until the search dialog sets them, and every
     * reload sends whatever they hold.
     */
    private String sessionToken, url, searchFromDate, searchToDate, searchSiteId, searchCurrId;
    /**
     * Created in getUserData's onStart and shared with getListing, so it is null until the first
     * request starts; every dismiss checks for null and isShowing first.
     */
    private ProgressDialog dialog;
    /**
     * Read by the adapters in getListing, so getUserData must set it before the listing arrives;
     * it keeps its last value if the user-data reply is ER or cannot be parsed.
     */
    boolean showFullName;

    private ListView winListView;
    private ListView loseListView;

    /**
     * Filled in place by processResponse and handed to new adapters on each success; the lists are
     * final, so only their contents change between loads.
     */
    private final ArrayList<PaymentEntry> winEntry = new ArrayList<>();
    private final ArrayList<PaymentEntry> loseEntry = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_entry);

        getSupportActionBar().setTitle(getString(R.string.do_adj_contra));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        winListView = (ListView) findViewById(R.id.win_list);
        loseListView = (ListView) findViewById(R.id.lose_list);

        searchFromDate = Util.getCurrentDate();
        searchToDate = Util.getCurrentDate();

        Button searchBtn = (Button) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog(searchFromDate, searchToDate, searchSiteId, searchCurrId);
            }
        });

        // Wired only when the stored edit-mode flag is true; otherwise it is hidden with GONE so
        // it takes no space in the layout.
        Button adjContraBtn = (Button) findViewById(R.id.do_adj_con_btn);

        // get edit mode status
        boolean isEditMode = mPrefs.getBoolean("is_edit_mode", false);

        if (isEditMode) {
            adjContraBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent adjContraFormIntent = new Intent(PaymentEntryActivity.this, AdjContraFormActivity.class);
                    startActivity(adjContraFormIntent);
                }
            });
        } else {
            adjContraBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads on every resume, which covers the first display after onCreate and each return from
     * the customer or adjust form screens, so changes made there appear without a new search.
     */
    @Override
    public void onResume() {
        super.onResume();
        getUserData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only reached from getUserData's success, while the progress dialog is already showing; a
     * failure shows a toast, then restarts the app on 401 or closes this screen for any other
     * code.
     */
    private void getListing() {
        PaymentRequestClient.getEntryListing(this, sessionToken, url, searchSiteId, searchCurrId, searchFromDate, searchToDate, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                Toast.makeText(PaymentEntryActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();

                if (statusCode == 401) {
                    Util.restartApp(PaymentEntryActivity.this);
                } else {
                    finish();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Parsing runs first so the adapters below are built from the freshly filled
                // lists; an ER reply or bad JSON leaves one or both lists empty but still replaces
                // the adapters.
                processResponse(responseString);

                PaymentEntryAdapter mWinAdapter = new PaymentEntryAdapter(PaymentEntryActivity.this, winEntry, showFullName);
                // Both listeners open the same transaction screen and pass the current filter
                // dates, so the customer view covers the period shown here.
                mWinAdapter.setListener(new PaymentEntryAdapter.OnCustomerClicked() {
                    @Override
                    public void onCustomerClicked(String accountId, String username) {
                        Intent customerTransIntent = new Intent(PaymentEntryActivity.this, CustomerTransactionActivity.class);
                        customerTransIntent.putExtra("cust_id", accountId);
                        customerTransIntent.putExtra("cust_name", username);
                        customerTransIntent.putExtra("from_date", searchFromDate);
                        customerTransIntent.putExtra("to_date", searchToDate);
                        startActivity(customerTransIntent);
                    }
                });
                winListView.setAdapter(mWinAdapter);

                PaymentEntryAdapter mLoseAdapter = new PaymentEntryAdapter(PaymentEntryActivity.this, loseEntry, showFullName);
                mLoseAdapter.setListener(new PaymentEntryAdapter.OnCustomerClicked() {
                    @Override
                    public void onCustomerClicked(String accountId, String username) {
                        Intent customerTransIntent = new Intent(PaymentEntryActivity.this, CustomerTransactionActivity.class);
                        customerTransIntent.putExtra("cust_id", accountId);
                        customerTransIntent.putExtra("cust_name", username);
                        customerTransIntent.putExtra("from_date", searchFromDate);
                        customerTransIntent.putExtra("to_date", searchToDate);
                        startActivity(customerTransIntent);
                    }
                });
                loseListView.setAdapter(mLoseAdapter);

                // The dialog is dismissed only after both adapters are set, so it stays on screen
                // through the whole user-data and listing chain.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onStart() {
                // Replaces the listener set in getUserData, since that request has finished:
                // cancelling the dialog now aborts the listing request and closes the screen. This
                // assumes dialog is non-null, which holds when getListing is called from
                // getUserData.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        PaymentRequestClient.cancel();
                        finish();
                    }
                });
            }
        });
    }

    private void processResponse(String response) {
        // Replies have the form status%%payload, with parts trimmed and empty parts dropped; for
        // example " OK %% [...] " yields ["OK", "[...]"], and an ER reply carries a message that
        // is shown as a toast.
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);

        // Cleared before parsing so a reload never appends to old rows; on a JSONException, the
        // entries read before the bad one stay in the lists and a toast tells the user.
        winEntry.clear();
        loseEntry.clear();

        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject entry = jsonArray.getJSONObject(n);
                        String accId, login, curCurrency, displayname;
                        double rate, bf, sr, sp, sl, sw, pr, wl, balance;

                        accId = entry.getString("acc_id");
                        login = entry.getString("acc_login");
                        curCurrency = entry.getString("cur_currency");
                        displayname = entry.getString("acc_displayname");
                        rate = entry.getDouble("cur_rate");
                        bf = entry.getDouble("bf");
                        sr = entry.getDouble("sr");
                        sp = entry.getDouble("sp");
                        sl = entry.getDouble("sl");
                        sw = entry.getDouble("sw");
                        pr = entry.getDouble("pr");
                        wl = entry.getDouble("wl");
                        balance = entry.getDouble("balance");

                        PaymentEntry mEntry = new PaymentEntry(accId, login, curCurrency, displayname, rate, bf, sr, sp, sl, sw, pr, wl, balance);

                        // Entries are split by sign: a balance of -12.5 goes to the lose list,
                        // while 0 and any positive balance go to the win list.
                        if (balance < 0) {
                            loseEntry.add(mEntry);
                        } else {
                            winEntry.add(mEntry);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * First step of every load: it fetches the user's settings, then calls getListing at the end
     * of every successful reply but an "ER" one, which closes the screen.
     */
    private void getUserData() {
        LoginRequestClient.getUserData(this, sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Unlike in getListing, the toast here is shown after restartApp or finish has
                // been requested.
                if (statusCode == 401) {
                    Util.restartApp(PaymentEntryActivity.this);
                } else {
                    finish();
                }

                Toast.makeText(PaymentEntryActivity.this, R.string.failed_to_retrieve_information, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(responseString);

                if (!parsedResponse.isEmpty()) {
                    if (parsedResponse.get(0).equals("ER")) {
                        Toast.makeText(PaymentEntryActivity.this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        finish();
                        return;
                    } else if (parsedResponse.get(0).equals("OK")) {
                        String jsonString = Util.getPayload(parsedResponse);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);

                            // Only the exact string "1" turns full names on; "0" or any other
                            // value turns them off.
                            showFullName = jsonObject.getString("showfullname").equals("1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                getListing();
            }

            @Override
            public void onStart() {
                // A new dialog is made on each load; it is cancelable, and cancelling during this
                // request aborts it and closes the screen.
                dialog = new ProgressDialog(PaymentEntryActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        LoginRequestClient.cancel();
                        finish();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Opens the filter dialog prefilled with the current criteria; the new values take effect only
     * when its search button is pressed.
     */
    private void showSearchDialog(String fromDate, String toDate, String siteId, String currId) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Removing any dialog still tagged payment_entry_search in the same transaction keeps at
        // most one filter dialog open, and addToBackStack lets the back button undo the show.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("payment_entry_search");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        final PaymentEntrySearchDialogFragment newFragment = PaymentEntrySearchDialogFragment.newInstance(fromDate, toDate, siteId, currId);
        newFragment.setListener(new PaymentEntrySearchDialogFragment.DialogListener() {
            @Override
            public void onSearchBtnClicked(String fromDate, String toDate, String siteId, String currId) {
                // The fourth value arrives as currId and is stored as the currency id that the
                // next getListing call sends.
                searchFromDate = fromDate;
                searchToDate = toDate;
                searchSiteId = siteId;
                searchCurrId = currId;

                newFragment.dismiss();
                // Re-running getUserData rather than getListing reopens the progress dialog that
                // getListing needs, and refreshes showFullName.
                getUserData();
            }
        });

        // Create and show the dialog.
        newFragment.show(ft, "payment_entry_search");
    }
}
