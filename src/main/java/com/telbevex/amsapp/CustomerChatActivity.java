/*
 * Shows the user's chat history for a date range that defaults to today, in a read-only list. Each
 * successful history load sends a timestamp update, and only when that succeeds are the unread
 * chat count and unread reminder count fetched. Each count is stored in a field, and the launcher
 * icon badge is set to their sum. The search button opens a dialog whose chosen dates replace the
 * range and trigger a reload.
 */
package com.telbevex.amsapp;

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
import android.widget.ListView;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.ChatHistoryAdapter;
import com.telbevex.amsapp.dialog.ChatHistorySearchDialogFragment;
import com.telbevex.amsapp.model.ChatHistory;
import com.telbevex.amsapp.requestclient.MessagingRequestClient;
import com.telbevex.amsapp.requestclient.ReminderRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerChatActivity extends AppCompatActivity {
    private String url;
    private String sessionToken;
    /**
     * The current date range. Passed to the history request and pre-filled in the search dialog,
     * then replaced by its result.
     */
    private String searchFromDate;
    private String searchToDate;
    /**
     * The account whose chats are shown; empty shows all of the user's chats. Only the staff
     * screen (AdminChatCustomerListActivity) lets the search dialog change it.
     */
    protected String chatToAccId = "";
    /**
     * Start at 0 and are each updated by a separate request; setIconBadge always uses the latest
     * value of both.
     */
    private int chatCount;
    private int reminderCount;

    private Button searchBtn;
    private ListView listView;
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        getSupportActionBar().setTitle(R.string.chat_history);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        searchBtn = (Button) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog(searchFromDate, searchToDate);
            }
        });

        listView = (ListView) findViewById(R.id.list_view);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Swiping is disabled; the layout serves only as a progress spinner driven by the request
        // callbacks.
        mRefreshLayout.setEnabled(false);

        // Set before any click can reach showSearchDialog, so the dialog always receives non-null
        // dates.
        searchFromDate = Util.getCurrentDate();
        searchToDate = Util.getCurrentDate();

        // Shares a layout that has a send button, which is hidden here so the history stays
        // view-only.
        findViewById(R.id.send_btn).setVisibility(View.GONE);
        getChatHistory();
    }

    protected void getChatHistory() {
        MessagingRequestClient.getMsgHistory(this, sessionToken, url, searchFromDate, searchToDate, chatToAccId, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                ArrayList<ChatHistory> chatList = processResponse(responseString);
                ChatHistoryAdapter mAdapter = new ChatHistoryAdapter(CustomerChatActivity.this, chatList);
                listView.setAdapter(mAdapter);
                mRefreshLayout.setRefreshing(false);
                // The timestamp update, and with it the badge refresh, runs only after the history
                // has loaded successfully.
                updateTimestamp();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mRefreshLayout.setRefreshing(false);

                // A 401 triggers Util.restartApp; the failure toast is shown after it in every
                // case.
                if (statusCode == 401) {
                    Util.restartApp(CustomerChatActivity.this);
                }

                Toast.makeText(CustomerChatActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStart() {
                mRefreshLayout.setRefreshing(true);
            }
        });
    }

    private void updateTimestamp() {
        // On success both counts are requested in parallel. Their responses can arrive in either
        // order, so setIconBadge runs twice and only the second call is sure to see both new
        // values.
        MessagingRequestClient.updateTimestamp(this, sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                getChatCount();
                getReminderCount();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Util.restartApp(CustomerChatActivity.this);
                }
            }

            @Override
            public void onStart() {

            }
        });
    }

    private void getChatCount() {
        MessagingRequestClient.getChatCount(this, sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // Expects "OK%%<n>". Any error, such as a missing second piece or a number
                    // that does not parse, is swallowed, and chatCount keeps its previous value.
                    List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(responseString);
                    if (!parsedResponse.isEmpty() && parsedResponse.get(0).equals("OK")) {
                        chatCount = Integer.parseInt(Util.getPayload(parsedResponse));
                        setIconBadge();
                    }
                }
                catch (Exception e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Util.restartApp(CustomerChatActivity.this);
                }
            }

            @Override
            public void onStart() {

            }
        });
    }

    private void getReminderCount() {
        ReminderRequestClient.getUnreadReminder(this, sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // Same format and silent-failure handling as getChatCount, applied to
                    // reminderCount.
                    List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(responseString);
                    if (!parsedResponse.isEmpty() && parsedResponse.get(0).equals("OK")) {
                        reminderCount = Integer.parseInt(Util.getPayload(parsedResponse));
                        setIconBadge();
                    }
                }
                catch (Exception e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401) {
                    Util.restartApp(CustomerChatActivity.this);
                }
            }

            @Override
            public void onStart() {

            }
        });
    }

    private void setIconBadge() {
        // A sum of zero or less removes the badge instead of showing 0. For example, 3 unread
        // chats and 2 reminders show 5.
        if (chatCount + reminderCount <= 0) {
            ShortcutBadger.with(getApplicationContext()).remove();
        }
        else {
            ShortcutBadger.with(getApplicationContext()).count(chatCount + reminderCount);
        }
    }

    private ArrayList<ChatHistory> processResponse(String response) {
        // Same "STATUS%%payload" split as the other responses. "ER" shows its message and returns
        // an empty list; "OK" parses the JSON array of chats.
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        ArrayList<ChatHistory> chatHistoryList = new ArrayList<>();

        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            }
            else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                // Entries parsed before a JSON error are kept and returned; the error itself is
                // only printed.
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int n=0;n<jsonArray.length();n++) {
                        JSONObject chat = jsonArray.getJSONObject(n);

                        String id = chat.getString("chat_id");
                        String fromAccId = chat.getString("chat_from_acc_id");
                        String fromAccName = chat.getString("chat_from_acc_name");
                        String toAccId = chat.getString("chat_to_acc_id");
                        String toAccName = chat.getString("chat_to_acc_name");
                        String msg = chat.getString("chat_msg");
                        String status = chat.getString("chat_status");
                        String timestamp = chat.getString("chat_timestamp");

                        // The constructor takes timestamp before status, the reverse of the order
                        // they are read in above.
                        chatHistoryList.add(new ChatHistory(id, fromAccId, fromAccName, toAccId, toAccName, msg, timestamp, status));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return chatHistoryList;
    }

    /**
     * Removing any existing "chat_search_dialog" in the same transaction keeps only one search
     * dialog open. addToBackStack makes Back undo it.
     */
    private void showSearchDialog(String fromDate, String toDate) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("chat_search_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // The dialog starts with the current range and account; its customer spinner shows only
        // on the staff screen.
        final ChatHistorySearchDialogFragment newFragment = ChatHistorySearchDialogFragment.newInstance(fromDate, toDate, chatToAccId, !isStaffChat());
        newFragment.setListener(new ChatHistorySearchDialogFragment.DialogListener() {
            @Override
            public void onSearchBtnClicked(String fromDate, String toDate, String customerId) {
                // The new range is stored before getChatHistory runs, because that method reads
                // the fields rather than taking parameters. The button label is updated to show
                // the new dates.
                searchFromDate = fromDate;
                searchToDate = toDate;
                chatToAccId = customerId;
                Util.setSearchBtnText(CustomerChatActivity.this, searchBtn, searchFromDate, searchToDate);
                getChatHistory();
                // The listener dismisses the dialog itself after starting the reload.
                newFragment.dismiss();
            }
        });
        newFragment.show(ft, "chat_search_dialog");
    }

    protected boolean isStaffChat() {
        return false;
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
}
