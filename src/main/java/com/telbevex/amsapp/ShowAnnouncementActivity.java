/*
 * Loads two lists of announcements each time the screen resumes: a company-wide list requested
 * with an empty account id, and a personal list requested with the stored account id. The session
 * token, server address and account id are read once from the package's shared preferences in
 * onCreate, and both requests reuse them. The two requests share one progress dialog. Each
 * handler's onStart clears its own finished flag and shows the dialog, and whichever request ends
 * second dismisses it, because each handler checks the other's flag. Both success paths pass the
 * raw reply text through processResponse, which builds Announcement objects for a
 * ShowAnnouncementAdapter.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.ShowAnnouncementAdapter;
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

public class ShowAnnouncementActivity extends AppCompatActivity {

  private ListView companyListView;
  private ListView personalListView;

  private ProgressDialog dialog;
  private String sessionToken;
  private String url;
  private String accId;
  /**
   * Completion flags for the two requests. Each is cleared in its handler's onStart and set on
   * success or failure, so the shared dialog is dismissed only when both are true.
   */
  private boolean isCompanyFinished;
  private boolean isPersonalFinished;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_show_announcement);

    // Show the Up button in the action bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#acb7d3")));

    // Shared Preference
    SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    // Missing keys fall back to empty strings, so the requests are still sent, carrying empty
    // values.
    sessionToken = mPrefs.getString("session_id", "");
    url = mPrefs.getString("url", "");
    accId = mPrefs.getString("acc_id", "");

    getSupportActionBar().setTitle(R.string.announcements);

    companyListView = (ListView) findViewById(R.id.company_list_view);
    personalListView = (ListView) findViewById(R.id.personal_list_view);

  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, not only the first, so returning to the screen reloads both lists
    // under the one shared spinner.
    getCompanyAnnouncements(sessionToken, url);
    getPersonalAnnouncements(sessionToken, url, accId);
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

  private void getCompanyAnnouncements(String sessionToken, String url) {
    // The empty fourth argument is what separates this request from the personal one, which passes
    // the account id in that position.
    CustomerRequestClient.getAnnouncements(this, sessionToken, url, "", new TextHttpResponseHandler() {

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString,
          Throwable throwable) {
        Toast.makeText(ShowAnnouncementActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
        // Marks this half as done before the dismissal check. If the personal request has already
        // finished, the dialog closes here; otherwise the personal handler closes it.
        isCompanyFinished = true;
        if (dialog != null && dialog.isShowing() && isPersonalFinished) {
          dialog
              .dismiss();
        }
        // Restart app if session expired
        if (statusCode == 401) {
          Util.restartApp(ShowAnnouncementActivity.this);
        }
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, String responseString) {
        isCompanyFinished = true;
        ArrayList<Announcement> annList = processResponse(responseString);
        ShowAnnouncementAdapter mAdapter = new ShowAnnouncementAdapter(ShowAnnouncementActivity.this, annList);

        companyListView.setAdapter(mAdapter);

        if (dialog != null && dialog.isShowing() && isPersonalFinished) {
          dialog.dismiss();
        }

      }

      @Override
      public void onStart() {
        isCompanyFinished = false;
        // Created by whichever request starts first, then reused by the other request and by later
        // resumes. Cancelling it stops the pending requests and closes the screen.
        if (dialog == null) {
          dialog = new ProgressDialog(ShowAnnouncementActivity.this);
          dialog.setMessage(getString(R.string.loading));
          dialog.setIndeterminate(true);
          dialog.setCancelable(true);
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
              //Dismiss dialog and cancel the task
              CustomerRequestClient.cancel();
              finish();
            }
          });
        }
        // Keeps the second request's onStart from showing a dialog that is already visible.
        if (!dialog.isShowing()) {
          dialog.show();
        }
      }
    });

  }

  private void getPersonalAnnouncements(String sessionToken, String url, String accId) {
    CustomerRequestClient.getAnnouncements(this, sessionToken, url, accId, new TextHttpResponseHandler() {

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString,
          Throwable throwable) {
        Toast.makeText(ShowAnnouncementActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
        isPersonalFinished = true;
        if (dialog != null && dialog.isShowing() && isCompanyFinished) {
          dialog
              .dismiss();
        }
        // Restart app if session expired
        if (statusCode == 401) {
          Util.restartApp(ShowAnnouncementActivity.this);
        }
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, String responseString) {
        ArrayList<Announcement> annList = processResponse(responseString);
        ShowAnnouncementAdapter mAdapter = new ShowAnnouncementAdapter(ShowAnnouncementActivity.this, annList);

        personalListView.setAdapter(mAdapter);
        isPersonalFinished = true;
        if (dialog != null && dialog.isShowing() && isCompanyFinished) {
          dialog.dismiss();
        }

      }

      @Override
      public void onStart() {
        isPersonalFinished = false;
        if (dialog == null) {
          dialog = new ProgressDialog(ShowAnnouncementActivity.this);
          dialog.setMessage(getString(R.string.loading));
          dialog.setIndeterminate(true);
          dialog.setCancelable(true);
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
              //Dismiss dialog and cancel the task
              CustomerRequestClient.cancel();
              finish();
            }
          });
        }
        if (!dialog.isShowing()) {
          dialog.show();
        }
      }
    });

  }

  /**
   * Splits the reply on "%%", drops blank pieces, trims the rest and reads the first piece as a
   * status. For "OK%%[{"msg_id":"7","msg_en":"Hi"}]" the second piece is parsed as a JSON array
   * and yields one Announcement with id "7" and message "Hi". For "ER" the second piece is shown
   * as a toast. Any other status or an empty reply returns an empty list, so the list view is
   * cleared.
   */
  private ArrayList<Announcement> processResponse(String response) {
    List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
    ArrayList<Announcement> announcementList = new ArrayList<>();
    if (!parsedResponse.isEmpty()) {

      if (parsedResponse.get(0).equals("ER")) {
        Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
      } else if (parsedResponse.get(0).equals("OK")) {
        String jsonString = Util.getPayload(parsedResponse);

        try {
          JSONArray jsonArray = new JSONArray(jsonString);

          for (int n = 0; n < jsonArray.length(); n++) {
            JSONObject announcement = jsonArray.getJSONObject(n);
            String id = announcement.getString("msg_id");
            String enMsg = announcement.getString("msg_en");

            // The msg_en text fills both message arguments of the Announcement.
            Announcement mAnn = new Announcement(id, enMsg, enMsg);

            announcementList.add(mAnn);

          }

        } catch (JSONException e) {
          // A JSON error is only logged, and entries parsed before the failing one stay in the
          // returned list.
          e.printStackTrace();
        }
      }
    }

    return announcementList;
  }

}
