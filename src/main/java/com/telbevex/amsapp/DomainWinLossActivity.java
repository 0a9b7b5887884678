/*
 * Loads a win/loss report for a date range, lists one row per account plus a grand-total row, and
 * lets the user open a more detailed report for a row. onCreate reads the session token and server
 * url from shared preferences, sets both search dates to today and runs the first request. Each
 * request's response goes through processResponse, which turns it into WinLoss rows. Picking dates
 * in the search dialog updates the two date fields and repeats the request. Tapping a row starts
 * another activity and passes it the current search dates.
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

import com.telbevex.amsapp.adapter.DomainWinLossAdapter;
import com.telbevex.amsapp.dialog.WinLossDateSearchDialogFragment;
import com.telbevex.amsapp.model.WinLoss;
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

public class DomainWinLossActivity extends AppCompatActivity
{
    /**
     * Shared by the request callbacks: onStart creates and shows it, and onSuccess and onFailure
     * dismiss it, so each new request replaces it.
     */
    private ProgressDialog dialog;
    private String sessionToken;
    private String url;
    /**
     * The two search dates are read at request time, by the search dialog as its starting values,
     * and by row clicks to pass on to the next report.
     */
    private String searchFromDate = "";
    private String searchToDate = "";
    /**
     * Kept as a field so the dialog callback can write the chosen range onto the button.
     */
    private Button searchBtn;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain_win_loss);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // set actionbar background
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFACB7D3));

        // set custom title
        getSupportActionBar().setTitle(R.string.domain_win_loss);

        // Get shared preferences
        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // get session id and url
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        // initialize search date
        searchFromDate = Util.getCurrentDate();
        // Both ends start on the same day, so the first load covers only today.
        searchToDate = Util.getCurrentDate();

        // list view
        listView = (ListView) findViewById(R.id.list_view);

        // search button
        searchBtn = (Button) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // show calendar to select from and to date
                showSearchDialog(searchFromDate, searchToDate);
            }
        });

        // get domain win lose
        getDomainWinLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action-bar Up arrow just closes this screen and returns to whatever is below it
            // on the back stack.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getDomainWinLoss()
    {
        // Sends the current field values, so this must run after searchFromDate and searchToDate
        // are set; it serves both the first load and every later search.
        WinLossRequestClient.getDomainWinLoss(this, sessionToken, url, searchFromDate, searchToDate, new TextHttpResponseHandler()
        {
            @Override
            public void onStart ()
            {
                // called before request is started
                dialog = new ProgressDialog(DomainWinLossActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog also cancels the request through the
                        // client, so neither callback is expected to update the list afterwards.
                        WinLossRequestClient.cancel();
                    }
                });
                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                // process the response
                final ArrayList<WinLoss> winLossArrayList = processResponse(responseString);

                // set the adapter
                DomainWinLossAdapter mAdapter = new DomainWinLossAdapter(DomainWinLossActivity.this, winLossArrayList);
                // A new adapter per response replaces the previous search's rows instead of adding
                // to them.
                listView.setAdapter(mAdapter);

                // The listener holds this response's list, so position i always indexes the rows
                // now shown, grand total included.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        // the grand total row ("-1") is not clickable
                        if (!winLossArrayList.get(i).getAccdId().equals("-1"))
                        {
                            // An id of "0" opens the customer report with the row name as
                            // acc_name; any other id opens the site report with the row name sent
                            // as group, and both get the current search dates.
                            if (winLossArrayList.get(i).getAccdId().equals("0"))
                            {
                                // if account id is "0", show customer winloss page
                                Intent custWinLossIntent = new Intent(DomainWinLossActivity.this, CustomerWinLossActivity.class);
                                custWinLossIntent.putExtra("acc_id", winLossArrayList.get(i).getAccdId());
                                custWinLossIntent.putExtra("acc_name", winLossArrayList.get(i).getAccdName());
                                custWinLossIntent.putExtra("from_date", searchFromDate);
                                custWinLossIntent.putExtra("to_date", searchToDate);
                                startActivity(custWinLossIntent);
                            }
                            else
                            {
                                // show site domain report page
                                Intent siteWinLossIntent = new Intent(DomainWinLossActivity.this, SiteWinLossActivity.class);
                                siteWinLossIntent.putExtra("acc_id", winLossArrayList.get(i).getAccdId());
                                siteWinLossIntent.putExtra("group", winLossArrayList.get(i).getAccdName());
                                siteWinLossIntent.putExtra("from_date", searchFromDate);
                                siteWinLossIntent.putExtra("to_date", searchToDate);
                                startActivity(siteWinLossIntent);
                            }
                        }
                    }
                });

                // if dialog is not null and if there is a dialog running, dismiss the dialog
                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                // if dialog is not null and if there is a dialog running, dismiss the dialog
                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }

                // 401 restarts the app toward login; any other failure closes this screen. The
                // toast below shows in both cases.
                if (statusCode == 401)
                {
                    // need to confirm session, so restart app and redirect to login page
                    Util.restartApp(DomainWinLossActivity.this);
                }
                else
                {
                    finish();
                }

                Toast.makeText(DomainWinLossActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Splits the response on "%%", drops empty parts and trims the rest, so "OK %% [..]" gives
     * ["OK", "[..]"]; the first part says whether the rest is an error message or JSON.
     */
    private ArrayList<WinLoss> processResponse(String response)
    {
        // convert response to list
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);

        // initialize array list
        ArrayList<WinLoss> winLossList = new ArrayList<>();

        // An empty response yields an empty list with no message and no grand-total row.
        if (!parsedResponse.isEmpty())
        {
            // On an error header the server's message is shown and the screen closes, but the
            // empty list is still returned and set on the list view.
            if (parsedResponse.get(0).equals("ER"))
            {
                // show error message
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                finish();
            }
            else if (parsedResponse.get(0).equals("OK"))
            {
                // get JSON String
                String jsonString = Util.getPayload(parsedResponse);

                // convert JSON String to JSON Array
                try
                {
                    // Throws JSONException if the payload is not a JSON array, in which case no
                    // rows at all are added.
                    JSONArray jsonArray = new JSONArray(jsonString);
                    // Running sums over all rows, used only to build the final grand-total row.
                    double winTotal = 0;
                    double loseTotal = 0;
                    double turnoverTotal = 0;
                    double totalTotal = 0;

                    // browse each node in the array
                    for (int n = 0; n < jsonArray.length(); n++)
                    {
                        // get object
                        JSONObject winLoss = jsonArray.getJSONObject(n);

                        // get object data
                        String id = winLoss.getString("accd_id");
                        String name = winLoss.getString("accd_name");
                        double win = winLoss.getDouble("win");
                        double lose = winLoss.getDouble("lose");
                        double turnover = winLoss.getDouble("turnover");
                        // getString and getDouble throw JSONException when a key is missing or a
                        // value is not numeric, which ends the loop at that record.
                        double total = winLoss.getDouble("total");

                        // put data to model
                        WinLoss wl = new WinLoss(id, name, win, lose, turnover, total);

                        // add to grand total
                        winTotal += wl.getWin();
                        loseTotal += wl.getLose();
                        turnoverTotal += wl.getTurnover();
                        // For example, two rows with win 10.0 and 5.5 give winTotal 15.5; lose,
                        // turnover and total add up the same way.
                        totalTotal += wl.getTotal();

                        // add to model list
                        winLossList.add(wl);
                    }

                    // create grand total
                    WinLoss tempWl = new WinLoss("-1", getString(R.string.grand_total), winTotal, loseTotal, turnoverTotal, totalTotal);

                    // add grand total to list
                    winLossList.add(tempWl);
                }
                catch (JSONException e)
                {
                    // Rows parsed before the bad record stay in the list, but no grand-total row
                    // is added.
                    e.printStackTrace();

                    // the list stops at the bad record, so tell the user it is incomplete
                    Toast.makeText(this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
                }
            }
        }

        return winLossList;
    }

    /**
     * Shows the date-range dialog seeded with the given dates; its callback stores the chosen
     * dates and reloads the report.
     */
    private void showSearchDialog(String fromDate, String toDate)
    {
        // remove any previously shown dialog
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any dialog still attached under the same tag is removed in the same transaction that
        // shows the new one, so only one is open at a time.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("winloss_date_search");
        if (prev != null)
        {
            ft.remove(prev);
        }

        // Putting the transaction on the back stack lets the Back key close the dialog before it
        // closes the activity.
        ft.addToBackStack(null);

        // Create and show the dialog.
        final WinLossDateSearchDialogFragment newFragment = WinLossDateSearchDialogFragment.newInstance(fromDate, toDate);
        newFragment.setListener(new WinLossDateSearchDialogFragment.DialogListener()
        {
            @Override
            public void onSearchBtnClicked(String fromDate, String toDate)
            {
                // set search date with selected dates
                searchFromDate = fromDate;
                // The fields are updated before getDomainWinLoss runs because that method reads
                // them, and row clicks then pass these same dates on.
                searchToDate = toDate;

                // change date in search btn
                searchBtn.setText(searchFromDate + "  -  " + searchToDate);

                // close the dialog and reload with the selected dates
                newFragment.dismiss();

                getDomainWinLoss();
            }
        });

        newFragment.show(ft, "winloss_date_search");
    }
}
