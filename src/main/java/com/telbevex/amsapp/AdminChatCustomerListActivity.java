/*
 * Extends the customer chat screen for staff: isStaffChat returns true, the send button is shown,
 * and the history reloads on every onRestart. Tapping send requests the customer list through
 * CustomerRequestClient and shows a cancellable progress dialog meanwhile. On success,
 * processResponse fills two parallel lists and showCustomerSelection offers the names in a dialog.
 * The picked position indexes both lists, so the name and the id passed to SendMessageActivity
 * belong to the same account.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.ChatCustomerSelectionAdapter;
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

/**
 * The staff's chat screen: the history of all chats, which the search dialog can narrow to one
 * customer, and a send button that picks a customer and opens SendMessageActivity for that
 * customer alone.
 */
public class AdminChatCustomerListActivity extends CustomerChatActivity {

    /**
     * Parallel to customersId: index n of each list is the same account, and processResponse
     * clears and refills both together.
     */
    private final ArrayList<String> customersName = new ArrayList<>();
    private final ArrayList<String> customersId = new ArrayList<>();
    /**
     * The progress dialog of the latest customer request, created in onStart and dismissed when
     * the reply arrives.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View sendBtn = findViewById(R.id.send_btn);
        sendBtn.setVisibility(View.VISIBLE);
        // Each tap sends a fresh request, and the picker is rebuilt from that reply.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCustomers();
            }
        });
    }

    /** Back from SendMessageActivity: reloads, so a chat just sent shows in the history. */
    @Override
    protected void onRestart() {
        super.onRestart();
        getChatHistory();
    }

    @Override
    protected boolean isStaffChat() {
        return true;
    }

    private void getCustomers() {
        // The session id and server address come from the app's private preferences, keyed by the
        // package name; an empty string is sent for either one when it is missing.
        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        CustomerRequestClient.get(this, mPrefs.getString("session_id", ""), mPrefs.getString("url", ""), new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = new ProgressDialog(AdminChatCustomerListActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Backing out of the progress dialog cancels the request through the
                        // client.
                        CustomerRequestClient.cancel();
                    }
                });
                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                processResponse(responseString);
                // The picker is built only after parsing, so it lists just the accounts from this
                // reply.
                showCustomerSelection();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A 401 reply restarts the app through Util.restartApp, and the failure toast
                // below is still shown after that.
                if (statusCode == 401) {
                    Util.restartApp(AdminChatCustomerListActivity.this);
                }
                Toast.makeText(AdminChatCustomerListActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fills customersName and customersId in the same order: each open account followed by its
     * open sub-accounts ("C" marks a closed one).
     */
    private void processResponse(String responseString) {
        // The reply is a status and a payload separated by "%%", with empty pieces dropped and the
        // rest trimmed; "OK%%[...]" splits into "OK" and "[...]", and the payload is read through
        // Util.getPayload.
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(responseString);
        customersName.clear();
        customersId.clear();

        // An empty reply, or a status other than ER or OK, leaves both lists empty, so
        // showCustomerSelection shows nothing.
        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            } else if (parsedResponse.get(0).equals("OK")) {
                try {
                    JSONArray jsonArray = new JSONArray(Util.getPayload(parsedResponse));
                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject customer = jsonArray.getJSONObject(n);
                        // A closed parent account is skipped together with all of its
                        // sub-accounts, because the inner loop is never reached for it.
                        if (customer.getString("acc_status").equals("C")) {
                            continue;
                        }
                        customersName.add(customer.getString("acc_login"));
                        customersId.add(customer.getString("acc_id"));

                        // getJSONArray throws when subaccounts is missing; the catch below then
                        // stops parsing and keeps whatever was already added.
                        JSONArray subAccounts = customer.getJSONArray("subaccounts");
                        for (int m = 0; m < subAccounts.length(); m++) {
                            JSONObject subAccount = subAccounts.getJSONObject(m);
                            if (!subAccount.getString("acc_status").equals("C")) {
                                customersName.add(subAccount.getString("acc_login"));
                                customersId.add(subAccount.getString("acc_id"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showCustomerSelection() {
        // When there are no open accounts, no dialog opens and the tap appears to do nothing.
        if (customersId.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.send_message)
                .setAdapter(new ChatCustomerSelectionAdapter(this, customersName), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        Intent sendIntent = new Intent(AdminChatCustomerListActivity.this, SendMessageActivity.class);
                        // This flag marks a send to the one picked account, and ids carries that
                        // single account id.
                        sendIntent.putExtra("send_custom_message", true);
                        sendIntent.putExtra("ids", customersId.get(position));
                        sendIntent.putExtra("customer_name", customersName.get(position));
                        startActivity(sendIntent);
                    }
                })
                .show();
    }
}
