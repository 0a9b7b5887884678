/*
 * Shows the win/loss figures for members under one group pair over a date range, and lets the user
 * drill down into a single member. The account id, both group names and the date range come from
 * the launching intent; the session token and server address come from shared preferences.
 * getSiteMemberWinLoss sends the request, and on success processResponse turns the reply into rows
 * plus a grand-total row for SiteMemberWinLossAdapter. The search button opens a date dialog whose
 * callback stores the new range, relabels the button and repeats the request. Tapping a member's row
 * starts CustomerWinLossActivity with the same context plus that row's account name.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import com.telbevex.amsapp.adapter.SiteMemberWinLossAdapter;
import com.telbevex.amsapp.dialog.WinLossDateSearchDialogFragment;
import com.telbevex.amsapp.model.SiteMemberWinLoss;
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

public class SiteMemberWinLossActivity extends AppCompatActivity {

  private ListView listView;
  private ProgressDialog dialog;
  private String sessionToken;
  private String url;
  private String accId;
  private String group;
  private String group2;
  /**
   * The range starts empty, is set to today in onCreate and is then replaced by the intent's
   * range. The search dialog later overwrites it, and both the request and the drill-down intent
   * read these fields.
   */
  private String searchFromDate = "";
  private String searchToDate = "";
  private Button searchBtn;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_site_member_win_loss);

    // Show the Up button in the action bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#acb7d3")));

    // Shared Preference
    SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    sessionToken = mPrefs.getString("session_id", "");
    url = mPrefs.getString("url", "");

    // Search button
    searchBtn = (Button) findViewById(R.id.search_btn);
    // Today's date is only a fallback; when extras are present, the intent's dates replace it.
    searchFromDate = Util.getCurrentDate();
    searchToDate = Util.getCurrentDate();

    Bundle extras = getIntent().getExtras();
    // Without extras there is no account or group to query, so the activity finishes.
    if (extras != null) {
      accId = extras.getString("acc_id");
      group = extras.getString("group");
      group2 = extras.getString("group_2");
      searchFromDate = extras.getString("from_date");
      searchToDate = extras.getString("to_date");
      searchBtn.setText(searchFromDate + "  -  " + searchToDate);
      getSupportActionBar().setTitle(getString(R.string.win_loss) + " - " + group + " - " + group2);
    } else {
      finish();
      return;
    }

    listView = (ListView) findViewById(R.id.list_view);

    searchBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showSearchDialog(searchFromDate, searchToDate);
      }
    });

    // The first load happens once in onCreate; later loads come only from the search dialog.
    getSiteMemberWinLoss();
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

  private void getSiteMemberWinLoss() {
    // group2 is sent together with the date range. group is carried only for the title and the
    // drill-down intent.
    WinLossRequestClient
        .getSiteMemberWinLoss(this, sessionToken, url, accId, group2, searchFromDate, searchToDate,
            new TextHttpResponseHandler() {
              @Override
              public void onFailure(int statusCode, Header[] headers, String responseString,
                  Throwable throwable) {
                // A failure always ends the screen: a 401 restarts the app, any other error closes
                // this activity, and the toast is shown in both cases.
                if (dialog != null && dialog.isShowing()) {
                  dialog.dismiss();
                }
                // Restart app if session expired
                if (statusCode == 401) {
                  Util.restartApp(SiteMemberWinLossActivity.this);
                } else {
                  finish();
                }
                Toast.makeText(SiteMemberWinLossActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
              }

              @Override
              public void onSuccess(int statusCode, Header[] headers, String responseString) {

                // Final so the click listener can index into it. Position i maps directly to this
                // list, including the grand-total row appended last.
                final ArrayList<SiteMemberWinLoss> winLossArrayList = processResponse(responseString);
                SiteMemberWinLossAdapter mAdapter = new SiteMemberWinLossAdapter(SiteMemberWinLossActivity.this, winLossArrayList);
                listView.setAdapter(mAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The grand-total row, known by its label as in the adapter, opens nothing.
                    if (winLossArrayList.get(i).getAccName().equals(getString(R.string.grand_total))) {
                      return;
                    }
                    Intent customerIntent = new Intent(SiteMemberWinLossActivity.this, CustomerWinLossActivity.class);
                    customerIntent.putExtra("acc_id", accId);
                    customerIntent.putExtra("group", group);
                    customerIntent.putExtra("group_2", group2);
                    // The clicked row's account name becomes the third group level for the next
                    // screen. The date range passed along is whatever is currently stored in the
                    // fields.
                    customerIntent.putExtra("group_3", winLossArrayList.get(i).getAccName());
                    customerIntent.putExtra("from_date", searchFromDate);
                    customerIntent.putExtra("to_date", searchToDate);

                    startActivity(customerIntent);
                  }
                });

                if (dialog != null && dialog.isShowing()) {
                  dialog.dismiss();
                }
              }

              @Override
              public void onStart() {
                // A new dialog is built for every request, so each search shows its own spinner.
                // The field points to the newest dialog, which the handlers dismiss.
                dialog = new ProgressDialog(SiteMemberWinLossActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                // Cancelling stops the pending request but, unlike the failure path, keeps the
                // screen open with the list it already shows.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                    //Dismiss dialog and cancel the task
                    WinLossRequestClient.cancel();
                  }
                });
                dialog.show();
              }
            });
  }

  /**
   * Splits the reply on "%%", drops blank pieces, trims the rest and reads the first piece as a
   * status. "ER" shows the second piece as a toast and closes the activity; "OK" parses the second
   * piece as a JSON array of member rows. Any other status or an empty reply returns an empty
   * list.
   */
  private ArrayList<SiteMemberWinLoss> processResponse(String response) {
    List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
    ArrayList<SiteMemberWinLoss> winLossList = new ArrayList<>();
    if (!parsedResponse.isEmpty()) {

      if (parsedResponse.get(0).equals("ER")) {
        Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
        finish();
      } else if (parsedResponse.get(0).equals("OK")) {
        String jsonString = Util.getPayload(parsedResponse);
        try {
          JSONArray jsonArray = new JSONArray(jsonString);

          // Running sums of each column, built up from the model getters as each row is created.
          double winTotal = 0;
          double loseTotal = 0;
          double turnoverTotal = 0;
          double totalTotal = 0;

          for (int n = 0; n < jsonArray.length(); n++) {
            JSONObject winLoss = jsonArray.getJSONObject(n);

            String accName = winLoss.getString("ibal_sacc");
            double win = winLoss.getDouble("win");
            double lose = winLoss.getDouble("lose");
            double turnover = winLoss.getDouble("turnover");
            double total = winLoss.getDouble("total");

            SiteMemberWinLoss wl = new SiteMemberWinLoss(accName, win, lose, turnover, total);

            winTotal += wl.getWin();
            loseTotal += wl.getLose();
            turnoverTotal += wl.getTurnover();
            totalTotal += wl.getTotal();

            winLossList.add(wl);

          }

          // Added after the loop, so it is always the last row. With rows of win 10, lose 4 and
          // win 5, lose 1, this row shows win 15 and lose 5, and turnover and total are summed the
          // same way. An empty array still yields this single row of zeros.
          SiteMemberWinLoss tempWl = new SiteMemberWinLoss(getString(R.string.grand_total), winTotal, loseTotal,
              turnoverTotal, totalTotal);

          winLossList.add(tempWl);

        } catch (JSONException e) {
          // A JSON error is only logged. Rows parsed so far stay in the list, but the grand-total
          // row is skipped because the exception jumps past it.
          e.printStackTrace();
        }
      }
    }

    return winLossList;
  }

  /**
   * Any earlier dialog under the same tag is removed in the same transaction before the new one is
   * shown, so only one date dialog exists at a time. Adding the transaction to the back stack lets
   * Back pop it.
   */
  private void showSearchDialog(String fromDate, String toDate) {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    Fragment prev = getSupportFragmentManager().findFragmentByTag("winloss_date_search");
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack(null);

    // Create and show the dialog.
    final WinLossDateSearchDialogFragment newFragment = WinLossDateSearchDialogFragment.newInstance(fromDate, toDate);
    newFragment.setListener(new WinLossDateSearchDialogFragment.DialogListener() {

      @Override
      public void onSearchBtnClicked(String fromDate, String toDate) {
        // The chosen range is stored before dismissing and reloading, because getSiteMemberWinLoss
        // reads these fields rather than taking arguments.
        searchFromDate = fromDate;
        searchToDate = toDate;
        searchBtn.setText(searchFromDate + "  -  " + searchToDate);
        newFragment.dismiss();
        getSiteMemberWinLoss();
      }
    });
    newFragment.show(ft, "winloss_date_search");
  }
}
