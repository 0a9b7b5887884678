/*
 * Shows a dated listing of payment entries split into two lists, entries with a negative balance
 * and all others, and lets the user narrow the listing or open a contra form. Every listing
 * request goes through getListing, which runs on each resume and after each search. Its handler
 * shows a progress dialog on start; on success processResponse refills the shared winEntry and
 * loseEntry lists, and fresh adapters are bound to both list views. The search fields hold the
 * current filter: both dates start as today, and the site and currency IDs start as null. They are
 * passed both to the request and to the customer transaction screen.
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

public class ContraActivity extends AppCompatActivity {

    private ListView winListView;
    private ListView loseListView;
    /**
     * Filled only by processResponse, which clears it first; each success builds a new adapter
     * over this same list object, so the list is emptied and refilled, never replaced.
     */
    private final ArrayList<PaymentEntry> winEntry = new ArrayList<>();
    /**
     * Holds entries whose balance is below zero; a balance of exactly zero goes to winEntry
     * instead.
     */
    private final ArrayList<PaymentEntry> loseEntry = new ArrayList<>();
    /**
     * Created anew in each request's onStart and dismissed by whichever of onSuccess or onFailure
     * runs; the null and isShowing checks keep dismissal from acting on a dialog that was never
     * created or was already cancelled.
     */
    private ProgressDialog dialog;
    /**
     * Current filter; siteId and currId stay null until the search dialog returns values, and the
     * dates are also handed to CustomerTransactionActivity as from_date and to_date.
     */
    private String searchFromDate, searchToDate, searchSiteId, searchCurrId;
    /**
     * Read once in onCreate from shared preferences, defaulting to empty strings, and sent with
     * every listing request.
     */
    private String sessionToken, url;
    /**
     * Passed to both adapters; because it is a final false, both lists are always built in the
     * same display mode.
     */
    final boolean showFullName = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contra);
        getSupportActionBar().setTitle(getString(R.string.contra));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Session token and server URL come from the preferences file named after the package;
        // MODE_PRIVATE keeps the file private to the app.
        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");
        winListView = (ListView) findViewById(R.id.win_list);
        loseListView = (ListView) findViewById(R.id.lose_list);
        Button searchBtn = (Button) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current filter so the dialog opens prefilled with the values from the
                // last search.
                showSearchDialog(searchFromDate, searchToDate, searchSiteId, searchCurrId);
            }
        });
        //init search parameter
        searchFromDate = Util.getCurrentDate();
        // Both ends are set to today, so the first listing covers a single day until the user
        // searches.
        searchToDate = Util.getCurrentDate();
        Button contraBtn = (Button) findViewById(R.id.con_btn);
        contraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //show contra form
                Intent contraIntent = new Intent(ContraActivity.this, ContraFormActivity.class);
                // No result is awaited from the form; onResume reloads the listing when the user
                // comes back.
                startActivity(contraIntent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first display and on return from the contra form or a customer's transactions,
        // so changes made there appear without a manual refresh.
        getListing();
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

    private void getListing() {
        // Site and currency IDs may still be null here on the first load.
        PaymentRequestClient.getEntryListing(this, sessionToken, url, searchSiteId,
                searchCurrId, searchFromDate, searchToDate, new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Every failure shows the toast; a 401 also restarts the app through
                        // Util.restartApp.
                        Toast.makeText(ContraActivity.this, getString(R.string.failed_to_retrieve_information),
                                Toast.LENGTH_SHORT).show();
                        //Unauthorized catch
                        if (statusCode == 401) {
                            //restart app
                            Util.restartApp(ContraActivity.this);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // Must run before the adapters are built, because it refills the lists
                        // they wrap.
                        processResponse(responseString);
                        PaymentEntryAdapter mWinAdapter = new PaymentEntryAdapter(ContraActivity.this,
                                winEntry, showFullName);
                        // Tapping a customer opens their transactions with this listing's date
                        // range, so both screens agree on the period.
                        mWinAdapter.setListener(new PaymentEntryAdapter.OnCustomerClicked() {
                            @Override
                            public void onCustomerClicked(String accountId, String username) {
                                //show user's transaction
                                Intent customerTransIntent = new Intent(ContraActivity.this,
                                        CustomerTransactionActivity.class);
                                customerTransIntent.putExtra("cust_id", accountId);
                                customerTransIntent.putExtra("cust_name", username);
                                customerTransIntent.putExtra("from_date", searchFromDate);
                                customerTransIntent.putExtra("to_date", searchToDate);
                                startActivity(customerTransIntent);
                            }
                        });
                        winListView.setAdapter(mWinAdapter);
                        PaymentEntryAdapter mLoseAdapter = new PaymentEntryAdapter(ContraActivity.this,
                                loseEntry, showFullName);
                        mLoseAdapter.setListener(new PaymentEntryAdapter.OnCustomerClicked() {
                            @Override
                            public void onCustomerClicked(String accountId, String username) {
                                //show user's transaction
                                Intent customerTransIntent = new Intent(ContraActivity.this,
                                        CustomerTransactionActivity.class);
                                customerTransIntent.putExtra("cust_id", accountId);
                                customerTransIntent.putExtra("cust_name", username);
                                customerTransIntent.putExtra("from_date", searchFromDate);
                                customerTransIntent.putExtra("to_date", searchToDate);
                                startActivity(customerTransIntent);
                            }
                        });
                        loseListView.setAdapter(mLoseAdapter);
                        // Dismissed only after both adapters are set, so the dialog stays up until
                        // the lists are filled.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onStart() {
                        //create dialog
                        dialog = new ProgressDialog(ContraActivity.this);
                        dialog.setMessage(getString(R.string.loading));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(true);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Backing out of the dialog asks PaymentRequestClient to cancel
                                // its requests.
                                PaymentRequestClient.cancel();
                            }
                        });
                        dialog.show();
                    }
                });
    }

    /**
     * Expects a reply made of a status and a payload separated by %%, with empty pieces dropped
     * and each piece trimmed. ER shows the payload as a toast; OK parses the payload as a JSON
     * array of entry objects. Example: OK%%[{...,"balance":-12.5}] puts one entry in loseEntry,
     * while a balance of 0 or 40 would put it in winEntry.
     */
    private void processResponse(String response) {
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList
                (response);
        // Cleared before parsing, so an ER reply, an unknown status or an empty reply leaves both
        // lists empty instead of showing the previous results.
        winEntry.clear();
        loseEntry.clear();
        //Got Result
        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject entry = jsonArray.getJSONObject(n);
                        // getString and getDouble throw JSONException when a key is missing or a
                        // value is not numeric; the catch then ends the loop, entries already
                        // added are kept and a toast tells the user.
                        String accId = entry.getString("acc_id");
                        String login = entry.getString("acc_login");
                        String curCurrency = entry.getString("cur_currency");
                        String displayname = entry.getString("acc_displayname");
                        double rate = entry.getDouble("cur_rate");
                        double bf = entry.getDouble("bf");
                        double sr = entry.getDouble("sr");
                        double sp = entry.getDouble("sp");
                        double sl = entry.getDouble("sl");
                        double sw = entry.getDouble("sw");
                        double pr = entry.getDouble("pr");
                        double wl = entry.getDouble("wl");
                        double balance = entry.getDouble("balance");
                        PaymentEntry mEntry = new PaymentEntry(accId, login, curCurrency, displayname,
                                rate, bf, sr, sp, sl, sw, pr, wl, balance);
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

    private void showSearchDialog(String fromDate, String toDate, String siteId, String currId) {
        // Removes any earlier search dialog with the same tag before adding the new one, so only
        // one is attached at a time.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("payment_entry_search");
        if (prev != null) {
            ft.remove(prev);
        }
        // Putting the transaction on the back stack lets Back close the dialog.
        ft.addToBackStack(null);
        // Create and show the dialog.
        final PaymentEntrySearchDialogFragment newFragment = PaymentEntrySearchDialogFragment.newInstance
                (fromDate, toDate, siteId, currId);
        // On search, the new filter is stored before getListing runs, so both the request and
        // later customer taps use it.
        newFragment.setListener(new PaymentEntrySearchDialogFragment.DialogListener() {
            @Override
            public void onSearchBtnClicked(String fromDate, String toDate, String siteId, String currId) {
                searchFromDate = fromDate;
                searchToDate = toDate;
                searchSiteId = siteId;
                searchCurrId = currId;
                newFragment.dismiss();
                getListing();
            }
        });
        newFragment.show(ft, "payment_entry_search");
    }
}
