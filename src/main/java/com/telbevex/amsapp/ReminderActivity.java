/*
 * Lists the user's reminders with pull-to-refresh and, when opened with a reminder id, jumps
 * straight to that reminder's form. Every load goes through get, which toggles the refresh
 * spinner, parses the status%%payload reply in processResponse and replaces the list adapter. The
 * id from the launching intent is kept in reminderId until the next successful load consumes it.
 * onNewIntent refreshes that id along with the session token, url and edit-mode flag from private
 * preferences.
 */
package com.telbevex.amsapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.ReminderAdapter;
import com.telbevex.amsapp.model.Reminder;
import com.telbevex.amsapp.requestclient.ReminderRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderActivity extends AppCompatActivity {

    private ListView listView;
    private String sessionToken, url;
    /**
     * Controls the add button's visibility, the adapter's mode and whether the reminder form is
     * opened automatically; it is re-read in onNewIntent.
     */
    private boolean isEditMode;
    private SwipeRefreshLayout mRefreshLayout;

    // String from intent, to pass after onNewIntent() is called
    private String reminderId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);

        getSupportActionBar().setTitle(getString(R.string.reminder));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        isEditMode = mPrefs.getBoolean("is_edit_mode", false);

        // get remId passed from previous activity and store
        reminderId = getIntent().getStringExtra("reminder_id");

        get(sessionToken, url);

        listView = (ListView) findViewById(R.id.list_view);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // A swipe re-requests with the stored token and url; the request's onStart turns the
        // spinner on, and both outcomes turn it off.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                get(sessionToken, url);
            }
        });

        Button addBtn = (Button) findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addIntent = new Intent(ReminderActivity.this, ReminderFormActivity.class);
                startActivity(addIntent);
            }
        });

        // The click listener is attached either way; hiding the button with GONE is what keeps
        // users outside edit mode from reaching the add form here.
        if (!isEditMode) {
            addBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When activity is paused, by opening another activity, on return, get updated list
        get(sessionToken, url);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // getStringExtra returns null when the extra is absent, and the success handler treats
        // null like "0" and skips opening the form.
        reminderId = intent.getStringExtra("reminder_id");

        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        // get edit mode status
        isEditMode = mPrefs.getBoolean("is_edit_mode", false);

        get(sessionToken, url);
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

    private void get(final String sessionToken, String url) {
        ReminderRequestClient.get(this, sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mRefreshLayout.setRefreshing(false);

                Toast.makeText(ReminderActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();

                // Any other failure code only shows the toast and leaves the current list in
                // place.
                if (statusCode == 401) {
                    Util.restartApp(ReminderActivity.this);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                mRefreshLayout.setRefreshing(false);

                ArrayList<Reminder> currList = processResponse(responseString);

                ReminderAdapter mAdapter = new ReminderAdapter(ReminderActivity.this, currList, isEditMode);
                listView.setAdapter(mAdapter);

                // If text passed from reminder is not null & not "0", open new intent to pop-up reminder form
                // only if user is editmode
                if (reminderId != null && !reminderId.equals("0")) {

                    // Users outside edit mode get no form, yet the id is still consumed below, so
                    // a later refresh or resume never reopens this reminder.
                    if (isEditMode) {
                        Intent addIntent = new Intent(ReminderActivity.this, ReminderFormActivity.class);

                        // pass reminder id to popup form in next activity
                        addIntent.putExtra("rem_id", reminderId);

                        startActivity(addIntent);
                    }
                    // After pop-up form, reset data bundled
                    reminderId = "0";
                }
            }

            @Override
            public void onStart() {
                mRefreshLayout.setRefreshing(true);
            }
        });
    }

    /**
     * Returns a new list on every call. It is empty for an empty reply, an ER reply (whose message
     * is shown as a toast) or JSON that fails on the first item, and it holds the rows parsed so
     * far if a later item fails.
     */
    private ArrayList<Reminder> processResponse(String response) {
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        ArrayList<Reminder> reminderList = new ArrayList<>();

        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject reminder = jsonArray.getJSONObject(n);
                        String id, name, type, dayPick, typeText;
                        boolean isUnread;

                        id = reminder.getString("rem_id");
                        name = reminder.getString("rem_name");
                        type = reminder.getString("rem_type");
                        dayPick = reminder.getString("rem_day_pick");
                        typeText = reminder.getString("rem_type_text");
                        // isUnread is true only when rem_read is exactly "1"; "0" or any other
                        // value gives false.
                        isUnread = reminder.getString("rem_read").equals("1");

                        reminderList.add(new Reminder(id, name, type, dayPick, typeText, isUnread));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return reminderList;
    }
}
