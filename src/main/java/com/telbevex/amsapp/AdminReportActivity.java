/*
 * Shows a per-currency admin win/lose report for a date range and lets the user pick accounts to
 * message. On create, and again after each search, getUserData shows a cancelable progress dialog
 * and fetches the full-name flag. Its success handler then calls getCustomerReport, which reuses
 * that same dialog, builds the list with processReportResponse and dismisses the dialog. The
 * dialog, the dates, the currency filter and showFullName are fields shared across these
 * asynchronous callbacks, so the report request must come after the user-data request. The
 * adapter's selection callbacks swap what the send button does when clicked.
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

import com.telbevex.amsapp.adapter.AdminReportAdapter;
import com.telbevex.amsapp.dialog.AdminReportSearchDialogFragment;
import com.telbevex.amsapp.model.AdminReport;
import com.telbevex.amsapp.requestclient.AdminReportRequestClient;
import com.telbevex.amsapp.requestclient.LoginRequestClient;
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

public class AdminReportActivity extends AppCompatActivity {

    /**
     * fromDate and toDate hold the active range. They start empty, but onCreate sets both to today
     * before the first request, and the search dialog later overwrites them. selectedCurrId stays
     * null until a search is made.
     */
    private String fromDate = "", toDate = "", sessionToken, url, selectedCurrId;
    private ListView listView;
    /**
     * Read from the user-data response and passed into each new adapter; it stays false if that
     * response lacks the flag or fails to parse.
     */
    private boolean showFullName = false;
    private AdminReportAdapter mAdapter;
    /**
     * Created in getUserData's onStart and shared with getCustomerReport, which only re-targets
     * its cancel listener, so one dialog spans both requests.
     */
    private ProgressDialog dialog;
    private Button sendBtn, searchBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_report);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));
        getSupportActionBar().setTitle(R.string.admin_report);

        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");
        boolean isEditMode = mPrefs.getBoolean("is_edit_mode", false);
        boolean allowChat = mPrefs.getBoolean("is_allow_chat", false);
        boolean allowSms = mPrefs.getBoolean("is_allow_sms", false);

        listView = (ListView) findViewById(R.id.list_view);

        searchBtn = (Button) findViewById(R.id.search_btn);
        // The listener reads the fields at click time, so it sees the dates set below and any
        // later search values.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog(fromDate, toDate, selectedCurrId);
            }
        });

        fromDate = Util.getCurrentDate();
        toDate = Util.getCurrentDate();

        sendBtn = (Button) findViewById(R.id.send_btn);

        // The send button is usable only in edit mode with chat or SMS allowed. Until a
        // multi-selection starts, clicking it just asks the user to pick customers.
        if (isEditMode && (allowChat || allowSms)) {
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(AdminReportActivity.this, R.string.please_select_customers, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            sendBtn.setVisibility(View.GONE);
        }

        // Starts the request chain; the report itself is fetched only from getUserData's success
        // handler.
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
     * Fetches the report for the current dates and currency filter and binds it to the list. It
     * relies on getUserData having already created and shown the dialog. On failure a 401 restarts
     * the app and any other status closes the screen, with a toast either way.
     */
    private void getCustomerReport() {
        AdminReportRequestClient.getAdminReport(AdminReportActivity.this, sessionToken, url, fromDate, toDate, selectedCurrId, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                // Swaps the shared dialog's cancel action so that cancelling now aborts this
                // report request instead of the finished user-data one, then closes the screen.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AdminReportRequestClient.cancel();
                        finish();
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                ArrayList<AdminReport> adminReportArrayList = processReportResponse(response);
                // A new adapter is built on every successful fetch, so old selections are
                // discarded and the listener below is bound again.
                mAdapter = new AdminReportAdapter(AdminReportActivity.this, adminReportArrayList, showFullName);
                mAdapter.setListener(new AdminReportAdapter.ReportItemListener() {

                    @Override
                    public void OnMultiSelectionActivated() {
                        // While multi-selection is on, the send button sends the adapter's
                        // selected ids and the current range to SendMessageActivity, or shows the
                        // hint when nothing is selected.
                        sendBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mAdapter != null && !mAdapter.getSelectedIds().isEmpty()) {
                                    Intent sendIntent = new Intent(AdminReportActivity.this, SendMessageActivity.class);
                                    sendIntent.putExtra("ids", mAdapter.getSelectedIds());
                                    sendIntent.putExtra("from_date", fromDate);
                                    sendIntent.putExtra("to_date", toDate);
                                    startActivity(sendIntent);
                                } else {
                                    Toast.makeText(AdminReportActivity.this, R.string.please_select_customers, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void OnMultiSelectionDeactivated() {
                        sendBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(AdminReportActivity.this, R.string.please_select_customers, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // A single selection skips the send button and opens SendMessageActivity at
                    // once with one account id.
                    @Override
                    public void OnSingleSelection(String accId) {
                        Intent sendIntent = new Intent(AdminReportActivity.this, SendMessageActivity.class);
                        sendIntent.putExtra("ids", accId);
                        sendIntent.putExtra("from_date", fromDate);
                        sendIntent.putExtra("to_date", toDate);
                        startActivity(sendIntent);
                    }
                });
                listView.setAdapter(mAdapter);
                // Dismissed only after the adapter is set, so the loading dialog covers both
                // chained requests.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (statusCode == 401) {
                    Util.restartApp(AdminReportActivity.this);
                } else {
                    finish();
                }
                Toast.makeText(AdminReportActivity.this, R.string.failed_to_retrieve_information, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Turns the raw reply into a flat, ordered row list. The reply is split on "%%", with pieces
     * trimmed and empties dropped, so "OK %% {json}" gives ["OK", "{json}"]. "ER" shows the second
     * piece as a toast and closes the screen. "OK" parses the second piece as a JSON object whose
     * keys each hold an array of account rows. Any other reply, or bad JSON, yields an empty or
     * partly filled list.
     */
    private ArrayList<AdminReport> processReportResponse(String response) {
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        ArrayList<AdminReport> reportList = new ArrayList<>();

        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(AdminReportActivity.this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                finish();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    Iterator<String> iter = jsonObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // The sums restart for each key, so each group's win and lose totals cover
                        // only its own accounts.
                        double winWlTotal = 0.0, winPrTotal = 0.0, winTotal = 0.0, winBfTotal = 0.0;
                        double loseWlTotal = 0.0, losePrTotal = 0.0, loseTotal = 0.0, loseBfTotal = 0.0;

                        ArrayList<AdminReport> winList = new ArrayList<>();
                        ArrayList<AdminReport> loseList = new ArrayList<>();

                        JSONArray currencies = jsonObject.getJSONArray(key);
                        // The first constructor argument tags each row's kind: -1 is the group
                        // title carrying the key, then each section has -2 subtitle, -3 header, 1
                        // for account rows, -4 total, and finally -5 is a closing gap.
                        AdminReport mTitle = new AdminReport(-1, "", "", 0, 0, 0, 0, 0, 0, key, "");
                        reportList.add(mTitle);
                        for (int n = 0; n < currencies.length(); n++) {
                            JSONObject adminReport = currencies.getJSONObject(n);

                            String displayName = adminReport.getString("acc_displayname");
                            String loginName = adminReport.getString("acc_login");
                            String accId = adminReport.getString("acc_id");
                            double bf = adminReport.getDouble("bf");
                            double sw = adminReport.getDouble("sw");
                            double sl = adminReport.getDouble("sl");
                            double sp = adminReport.getDouble("sp");
                            double sr = adminReport.getDouble("sr");
                            double total = adminReport.getDouble("total");

                            AdminReport mReport = new AdminReport(1, displayName, loginName, bf, sw, sl, sp, sr, total, key, accId);

                            // Zero totals count as wins. The W/L sum adds sw and sl, and the P/R
                            // sum adds sr and sp; for example, sw 10, sl -4, sr 2, sp 1 adds 6 and
                            // 3.
                            if (total >= 0) {
                                winList.add(mReport);
                                winWlTotal += mReport.getSw() + mReport.getSl();
                                winPrTotal += mReport.getSr() + mReport.getSp();
                                winTotal += mReport.getTotal();
                                winBfTotal += mReport.getBf();
                            } else {
                                loseList.add(mReport);
                                loseWlTotal += mReport.getSw() + mReport.getSl();
                                losePrTotal += mReport.getSr() + mReport.getSp();
                                loseTotal += mReport.getTotal();
                                loseBfTotal += mReport.getBf();
                            }
                        }

                        AdminReport mWinSubtitle = new AdminReport(-2, getString(R.string.win), "", 0, 0, 0, 0, 0, 0, key, "");
                        reportList.add(mWinSubtitle);

                        AdminReport mWinHeader = new AdminReport(-3, "", "", 0, 0, 0, 0, 0, 0, key, "");
                        reportList.add(mWinHeader);

                        for (AdminReport mReport : winList) {
                            reportList.add(mReport);
                        }

                        // The total row puts the combined W/L sum in the sw slot and the combined
                        // P/R sum in the sp slot, with zero in sl and sr.
                        AdminReport mWinTotal = new AdminReport(-4, getString(R.string.total), "", winBfTotal, winWlTotal, 0, winPrTotal, 0, winTotal, key, "");
                        reportList.add(mWinTotal);

                        AdminReport mLoseSubtitle = new AdminReport(-2, getString(R.string.lose), "", 0, 0, 0, 0, 0, 0, key, "");
                        reportList.add(mLoseSubtitle);

                        AdminReport mLoseHeader = new AdminReport(-3, "", "", 0, 0, 0, 0, 0, 0, key, "");
                        reportList.add(mLoseHeader);

                        for (AdminReport mReport : loseList) {
                            reportList.add(mReport);
                        }

                        AdminReport mLoseTotal = new AdminReport(-4, getString(R.string.total), "", loseBfTotal, loseWlTotal, 0, losePrTotal, 0, loseTotal, key, "");
                        reportList.add(mLoseTotal);

                        // For a key with one account totalling 5 and one totalling -3, the group
                        // adds ten rows: title, win subtitle, header, the 5 row, win total, lose
                        // subtitle, header, the -3 row, lose total, gap. Win and lose sections are
                        // added even when they are empty.
                        AdminReport mGap = new AdminReport(-5, "", "", 0, 0, 0, 0, 0, 0, key, "");
                        reportList.add(mGap);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return reportList;
    }

    /**
     * Removes any dialog already shown under the same tag, then shows a new one seeded with the
     * current range and currency filter; the transaction is added to the back stack.
     */
    private void showSearchDialog(String fromDate, String toDate, String selectedCurrIds) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("admin_report_search");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        final AdminReportSearchDialogFragment newFragment = AdminReportSearchDialogFragment.newInstance(fromDate, toDate, selectedCurrIds);
        newFragment.setListener(new AdminReportSearchDialogFragment.DialogListener() {
            @Override
            public void onSearchBtnClicked(String fromDate, String toDate, String selectedCurrIds) {
                // Stores the chosen values before refetching, since both requests read these
                // fields, and updates the button text to show the new range.
                AdminReportActivity.this.fromDate = fromDate;
                AdminReportActivity.this.toDate = toDate;
                AdminReportActivity.this.selectedCurrId = selectedCurrIds;
                Util.setSearchBtnText(AdminReportActivity.this, searchBtn, fromDate, toDate);
                newFragment.dismiss();
                getUserData();
            }
        });
        newFragment.show(ft, "admin_report_search");
    }

    /**
     * Creates and shows the cancelable loading dialog, reads whether full names should be shown,
     * then chains into getCustomerReport. That call sits outside the reply branches, so it runs on
     * every successful HTTP response but an "ER" reply, including one whose body could not be
     * parsed.
     */
    private void getUserData() {
        LoginRequestClient.getUserData(AdminReportActivity.this, sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = new ProgressDialog(AdminReportActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                // getCustomerReport's onStart later replaces this listener; until then, cancelling
                // aborts the user-data request and closes the screen.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LoginRequestClient.cancel();
                        finish();
                    }
                });
                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);

                if (!parsedResponse.isEmpty()) {
                    if (parsedResponse.get(0).equals("ER")) {
                        Toast.makeText(AdminReportActivity.this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        finish();
                        return;
                    } else if (parsedResponse.get(0).equals("OK")) {
                        String jsonString = Util.getPayload(parsedResponse);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);

                            // Only the string "1" enables full names; any other value sets the
                            // flag to false.
                            showFullName = jsonObject.getString("showfullname").equals("1");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                getCustomerReport();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // A 401 status restarts the app through Util.restartApp, and any other failure
                // closes this screen. The toast is shown in both cases.
                if (statusCode == 401) {
                    Util.restartApp(AdminReportActivity.this);
                } else {
                    finish();
                }
                Toast.makeText(AdminReportActivity.this, R.string.failed_to_retrieve_information, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
