/*
 * Lists announcements for one customer whose id and name come from the launching intent. The list
 * is fetched in onResume and on swipe-to-refresh, so returning from the form reloads it, and the
 * request's start and finish callbacks drive the refresh spinner. Tapping a row opens
 * AnnouncementFormActivity for that announcement. The add button, shown only in edit mode, opens
 * the same form without an announcement id.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.AnnouncementAdapter;
import com.telbevex.amsapp.model.Announcement;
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

public class AnnouncementActivity extends AppCompatActivity {

    private ListView listView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Filled once in onCreate from shared preferences and intent extras, and reused by every
     * refresh.
     */
    private String sessionToken, url, custId, custName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));

        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");
        boolean isEditMode = mPrefs.getBoolean("is_edit_mode", false);

        Bundle extras = getIntent().getExtras();
        // Without extras the screen is finished, and custId and custName stay null.
        if (extras != null) {
            custId = extras.getString("cust_id");
            custName = extras.getString("username");
            getSupportActionBar().setTitle(custName + getString(R.string.s_announcement));
        } else {
            finish();
        }

        listView = (ListView) findViewById(R.id.list_view);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                get(sessionToken, url, custId);
            }
        });

        Button addBtn = (Button) findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding passes only the customer id, while editing below also passes the name and
                // the announcement id.
                Intent addIntent = new Intent(AnnouncementActivity.this, AnnouncementFormActivity.class);
                addIntent.putExtra("cust_id", custId);
                AnnouncementActivity.this.startActivity(addIntent);
            }
        });
        if (!isEditMode) {
            addBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // Runs after onCreate and after each return from the form, so the list shows saved
        // changes.
        super.onResume();
        get(sessionToken, url, custId);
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

    private void showAnnouncementEdit(String annId) {
        Intent editIntent = new Intent(AnnouncementActivity.this, AnnouncementFormActivity.class);
        editIntent.putExtra("cust_id", custId);
        editIntent.putExtra("cust_name", custName);
        editIntent.putExtra("ann_id", annId);
        AnnouncementActivity.this.startActivity(editIntent);
    }

    /**
     * The parameters shadow the fields of the same names; callers pass those fields.
     */
    private void get(String sessionToken, String url, String custId) {
        CustomerRequestClient.getAnnouncements(AnnouncementActivity.this, sessionToken, url, custId, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                mRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // A new adapter replaces the old list each time; an ER reply or bad JSON yields an
                // empty list.
                mRefreshLayout.setRefreshing(false);
                final ArrayList<Announcement> annList = processResponse(response);
                AnnouncementAdapter mAdapter = new AnnouncementAdapter(AnnouncementActivity.this, annList);
                listView.setAdapter(mAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions map directly into annList because the adapter is built from
                        // that same list.
                        showAnnouncementEdit(annList.get(position).getId());
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable throwable) {
                mRefreshLayout.setRefreshing(false);
                Toast.makeText(AnnouncementActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
                // The failure toast shows for every status; only a 401 also restarts the app.
                if (statusCode == 401) {
                    Util.restartApp(AnnouncementActivity.this);
                }
            }
        });
    }

    /**
     * Splits on "%%" into trimmed, non-empty pieces. "ER" shows the second piece as a toast, while
     * "OK" parses it as a JSON array of objects with msg_id and msg_en.
     */
    private ArrayList<Announcement> processResponse(String response) {
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        ArrayList<Announcement> announcementList = new ArrayList<>();

        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(AnnouncementActivity.this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject announcement = jsonArray.getJSONObject(n);

                        String id = announcement.getString("msg_id");
                        String enMsg = announcement.getString("msg_en");

                        // msg_en is passed for both text arguments.
                        Announcement mAnn = new Announcement(id, enMsg, enMsg);
                        announcementList.add(mAnn);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return announcementList;
    }
}
