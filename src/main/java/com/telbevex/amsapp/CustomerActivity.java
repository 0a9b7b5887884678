/*
 * Shows the signed-in user's customers, each with its sub-accounts, in an expandable list,
 * reloading from the server whenever the screen resumes or the user pulls to refresh. Session
 * token, server URL and edit-mode flag are read once from shared preferences in onCreate and
 * reused for every request. A successful response of the form "OK%%<json>" is parsed into Customer
 * objects, which become the adapter data and the `customers` field that the click listeners index
 * by position. Tapping a customer opens a dialog for it; tapping a sub-account opens its edit
 * form, but only in edit mode.
 */
package com.telbevex.amsapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.CustomerAdapter;
import com.telbevex.amsapp.dialog.CustomerDialogFragment;
import com.telbevex.amsapp.model.Customer;
import com.telbevex.amsapp.model.SubAccount;
import com.telbevex.amsapp.requestclient.CustomerRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerActivity extends AppCompatActivity {
    /**
     * Filled from shared preferences in onCreate; an empty string if the key was never stored.
     */
    private String url;
    private String sessionToken;
    /**
     * Gates the add button, the sub-account edit form, and is passed on to the customer dialog.
     */
    private boolean isEditMode;
    /**
     * Replaced on each successful fetch; the group and child click listeners read it by position,
     * so it must stay in the same order as the adapter's data.
     */
    private ArrayList<Customer> customers;

    private ExpandableListView mListView;
    private SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);

        getSupportActionBar().setTitle(getString(R.string.customer));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Every key falls back to a default ("" or false), so a missing login still lets the
        // screen open and the request is sent with empty values.
        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");
        isEditMode = mPrefs.getBoolean("is_edit_mode", false);

        mListView = (ExpandableListView) findViewById(R.id.expendable_list);

        Button addBtn = (Button) findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addIntent = new Intent(CustomerActivity.this, CustomerFormActivity.class);
                startActivity(addIntent);
            }
        });

        // Outside edit mode the button is removed from the layout entirely, so new customers can
        // only be added in edit mode.
        if (!isEditMode) addBtn.setVisibility(View.GONE);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Pull-to-refresh re-runs the same fetch that onResume does, with the cached token and
        // URL.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                get(sessionToken, url);
            }
        });
    }

    /**
     * The first load happens here rather than in onCreate, so returning from the add form or the
     * sub-account form also reloads the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        get(sessionToken, url);
    }

    /**
     * The parameters shadow the fields of the same name; both callers pass the fields.
     */
    private void get(String sessionToken, String url) {
        CustomerRequestClient.get(this, sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                customers = processResponse(responseString);
                // Every successful fetch builds a new adapter and re-registers both listeners, so
                // they always close over the latest `customers` list.
                CustomerAdapter mAdapter = new CustomerAdapter(CustomerActivity.this, customers);
                mListView.setAdapter(mAdapter);
                mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        showCustomerDialog(customers.get(groupPosition).getId(), customers.get(groupPosition).getName());
                        // Returning true marks the click as handled, so the group does not expand
                        // or collapse on tap; the dialog opens instead.
                        return true;
                    }
                });
                mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // Outside edit mode the tap is still consumed (true below) but does
                        // nothing.
                        if (isEditMode) {
                            Intent addIntent = new Intent(CustomerActivity.this, SubusernameFormActivity.class);
                            addIntent.putExtra("cust_id", customers.get(groupPosition).getId());
                            addIntent.putExtra("sub_id", customers.get(groupPosition).getSubAccounts().get(childPosition).getId());
                            addIntent.putExtra("username", customers.get(groupPosition).getSubAccounts().get(childPosition).getName());
                            addIntent.putExtra("status", customers.get(groupPosition).getSubAccounts().get(childPosition).getStatus(CustomerActivity.this));
                            addIntent.putExtra("cur_id", customers.get(groupPosition).getSubAccounts().get(childPosition).getCurId());
                            startActivity(addIntent);
                        }
                        return true;
                    }
                });

                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mSwipeLayout.setRefreshing(false);

                // A 401 restarts the app through Util.restartApp; the toast below is still shown
                // for every failure, 401 included.
                if (statusCode == 401) {
                    Util.restartApp(CustomerActivity.this);
                }

                Toast.makeText(CustomerActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStart() {
                // Called before the request is sent, so the spinner also shows on resume, not just
                // after a pull.
                mSwipeLayout.setRefreshing(true);
            }
        });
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
     * The old "dialog" fragment is removed in the same transaction that shows the new one, so only
     * one customer dialog is ever tagged "dialog". addToBackStack lets Back undo the whole
     * transaction.
     */
    private void showCustomerDialog(String id, String username) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        CustomerDialogFragment newFragment = CustomerDialogFragment.newInstance(id, username, isEditMode);
        newFragment.show(ft, "dialog");
    }

    private ArrayList<Customer> processResponse(String response) {
        // The body is split on "%%" with pieces trimmed and empty pieces dropped, so "OK%% [ ... ]
        // %%" gives ["OK", "[ ... ]"].
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        ArrayList<Customer> customerList = new ArrayList<>();

        if (!parsedResponse.isEmpty()) {
            // On "ER" the second piece is shown as a toast and an empty list is returned, which
            // leaves the list view empty.
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            }
            else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int n=0;n<jsonArray.length();n++) {
                        JSONObject customer = jsonArray.getJSONObject(n);
                        // getString throws when a key is missing, so every listed field is
                        // required for each customer.
                        String cusId = customer.getString("acc_id");
                        String displayName = customer.getString("acc_displayname");
                        String mobileNo = customer.getString("acc_mobile");
                        String status = customer.getString("acc_status");
                        String remarks = customer.getString("acc_remarks");
                        String accLogin = customer.getString("acc_login");
                        String curCode = customer.getString("cur_code");
                        String curCurrency = customer.getString("cur_currency");

                        Customer mCustomer = new Customer(cusId, displayName, mobileNo, status, remarks, accLogin, curCode, curCurrency);

                        // "subaccounts" must be present, even if it is an empty array; without it
                        // parsing stops at this customer.
                        JSONArray subAccountsArray = customer.getJSONArray("subaccounts");
                        for (int m=0;m<subAccountsArray.length();m++) {
                            JSONObject subAccount = subAccountsArray.getJSONObject(m);
                            String subId = subAccount.getString("acc_id");
                            String subLogin = subAccount.getString("acc_login");
                            String subCur = subAccount.getString("cur_currency");
                            String subStatus = subAccount.getString("acc_status");
                            String subCurId = subAccount.getString("cur_id");

                            SubAccount mSub = new SubAccount(subId, subLogin, subCur, subStatus, subCurId);
                            mCustomer.addSubAccount(mSub);
                        }
                        customerList.add(mCustomer);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return customerList;
    }
}
