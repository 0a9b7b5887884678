/*
 * Shows one account's win/loss totals per group for a date range, loaded from the server, and lets
 * the user drill into a group's member details. onCreate reads the session token and server URL
 * from the app's private preferences. It reads the account id, group and date range from the
 * launching intent, then calls getSiteWinLoss. That request shows a cancellable progress dialog.
 * On success, processResponse splits the "%%"-delimited reply, parses the JSON rows and appends a
 * grand-total row before the list is bound. The date button opens a search dialog whose picks
 * overwrite the stored range and repeat the request.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.SiteWinLossAdapter;
import com.telbevex.amsapp.dialog.WinLossDateSearchDialogFragment;
import com.telbevex.amsapp.model.SiteWinLoss;
import com.telbevex.amsapp.requestclient.WinLossRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteWinLossActivity extends AppCompatActivity {

    /**
     * sessionToken and url come from shared preferences and are an empty string when never stored;
     * every request sends both.
     */
    private String sessionToken;
    private String url;
    private String accId;
    private String group;

    /**
     * This range is sent with every request and forwarded to the member screen. Extras replace the
     * defaults, and later dialog picks replace the extras.
     */
    private String searchFromDate = "";
    private String searchToDate = "";
    private ListView listView;
    private Button searchBtn;
    /**
     * Shared by the request's start and result callbacks. Each request replaces it with a new
     * dialog.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_win_loss);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.domain_win_loss));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFACB7D3));

        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        searchBtn = (Button) findViewById(R.id.search_btn);
        // Today's date is only the fallback. When extras are present, from_date and to_date
        // replace it and are shown on the search button.
        searchFromDate = Util.getCurrentDate();
        searchToDate = Util.getCurrentDate();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            accId = extras.getString("acc_id");
            group = extras.getString("group");
            searchFromDate = extras.getString("from_date");
            searchToDate = extras.getString("to_date");
            searchBtn.setText(searchFromDate+"  -  "+searchToDate);
            getSupportActionBar().setTitle(getString(R.string.win_loss) + " - " + group);
        } else {
            // Without extras there is no account or group to query, so the screen closes.
            finish();
            return;
        }

        listView = (ListView) findViewById(R.id.list_view);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current range so the dialog opens with it filled in.
                showSearchDialog(searchFromDate, searchToDate);
            }
        });

        // The first load runs at once with the range taken from the intent.
        getSiteWinLoss();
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

    /**
     * Sends the session, URL, account id and current date range. It is called from onCreate and
     * again after every date search, and each call rebinds the list with a fresh adapter.
     */
    private void getSiteWinLoss() {
        WinLossRequestClient.getSiteWinLoss(this, sessionToken, url, accId, searchFromDate, searchToDate, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                // A new dialog is made for each request. Cancelling it aborts the call through
                // WinLossRequestClient.cancel, which leaves the list as it was.
                dialog = new ProgressDialog(SiteWinLossActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        WinLossRequestClient.cancel();
                    }
                });
                dialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A 401 hands off to Util.restartApp. Any other failure closes this screen. The
                // toast is shown in both cases.
                if (statusCode == 401) {
                    Util.restartApp(SiteWinLossActivity.this);
                } else {
                    finish();
                }
                Toast.makeText(SiteWinLossActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Kept final because the click listener below captures it to look up the tapped
                // row.
                final ArrayList<SiteWinLoss> winLossArrayList = processResponse(responseString);
                SiteWinLossAdapter mAdapter = new SiteWinLossAdapter(SiteWinLossActivity.this, winLossArrayList);
                listView.setAdapter(mAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Position i indexes the same list the adapter was built from. The
                        // appended grand-total row, known by its label as in the adapter, opens
                        // nothing.
                        if (winLossArrayList.get(i).getGroup().equals(getString(R.string.grand_total))) {
                            return;
                        }
                        Intent siteMemberIntent = new Intent(SiteWinLossActivity.this, SiteMemberWinLossActivity.class);
                        siteMemberIntent.putExtra("acc_id", accId);
                        siteMemberIntent.putExtra("group", group);
                        siteMemberIntent.putExtra("group_2", winLossArrayList.get(i).getGroup());
                        siteMemberIntent.putExtra("from_date", searchFromDate);
                        siteMemberIntent.putExtra("to_date", searchToDate);
                        startActivity(siteMemberIntent);
                    }
                });
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Splits on "%%", trimming and dropping empty pieces, so "OK %% [...]" gives ["OK", "[...]"].
     * For "ER" the second piece is toasted, the screen closes and an empty list is returned. Any
     * other first token, or an empty reply, also yields an empty list. On a JSON error, rows
     * parsed before the error are kept and no total row is added.
     */
    private ArrayList<SiteWinLoss> processResponse(String response) {
        final List<String> resultList = Splitter.on("%%")
                .omitEmptyStrings()
                .trimResults()
                .splitToList(response);
        ArrayList<SiteWinLoss> winLossList = new ArrayList<>();
        if (!resultList.isEmpty()) {
            if (resultList.get(0).equals("ER")) {
                Toast.makeText(SiteWinLossActivity.this, Util.getPayload(resultList), Toast.LENGTH_SHORT).show();
                finish();
            } else if (resultList.get(0).equals("OK")) {
                String jsonString = Util.getPayload(resultList);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    // Running sums for the grand-total row. For example, rows with win 10 and 5
                    // give winTotal 15.
                    double winTotal = 0, loseTotal = 0, turnoverTotal = 0, totalTotal = 0;
                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject winLoss = jsonArray.getJSONObject(n);
                        String accName = winLoss.getString("ibal_sacc");
                        String group = winLoss.getString("pro_group");
                        double win = winLoss.getDouble("win");
                        double lose = winLoss.getDouble("lose");
                        double turnover = winLoss.getDouble("turnover");
                        double total = winLoss.getDouble("total");
                        SiteWinLoss wl = new SiteWinLoss(accName, group, win, lose, turnover, total);
                        winTotal += wl.getWin();
                        loseTotal += wl.getLose();
                        turnoverTotal += wl.getTurnover();
                        totalTotal += wl.getTotal();
                        winLossList.add(wl);
                    }
                    // The total row goes last, with an empty account name and the grand-total
                    // label as its group, so it shows at the bottom and is counted like any other
                    // row.
                    SiteWinLoss tempWl = new SiteWinLoss("", getString(R.string.grand_total), winTotal, loseTotal, turnoverTotal, totalTotal);
                    winLossList.add(tempWl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return winLossList;
    }

    /**
     * Removes any dialog already shown under the same tag, so only one search dialog exists at a
     * time. The back-stack entry lets Back pop it.
     */
    private void showSearchDialog(String fromDate, String toDate) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("winloss_date_search");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        final WinLossDateSearchDialogFragment newFragment = WinLossDateSearchDialogFragment.newInstance(fromDate, toDate);
        newFragment.setListener(new WinLossDateSearchDialogFragment.DialogListener() {
            @Override
            public void onSearchBtnClicked(String fromDate, String toDate) {
                searchFromDate = fromDate;
                searchToDate = toDate;
                searchBtn.setText(searchFromDate+"  -  "+searchToDate);
                newFragment.dismiss();
                getSiteWinLoss();
            }
        });
        newFragment.show(ft, "winloss_date_search");
    }

}
