/*
 * Shows a win/loss list for a single account or a sub-group over a date range, loaded through a
 * chain of two network requests. onCreate reads the session token and server url from shared
 * preferences and the account, group and dates from the intent extras, then calls getUserData,
 * which shows a progress dialog and reads the user's "showfullname" flag. Its success handler then
 * calls getOtherCustWinLoss when accId is "0", or getCustWinLoss otherwise. Each of these parses a
 * "%%"-delimited reply into CustomerWinLoss rows plus a trailing totals row, binds them to the
 * list, and opens CustomerTransactionActivity for a tapped account row. The date button opens a
 * search dialog whose callback rewrites the shared date fields and restarts the whole chain.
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

import com.telbevex.amsapp.adapter.CustomerWinLossAdapter;
import com.telbevex.amsapp.dialog.WinLossCustomerDateSearchDialogFragment;
import com.telbevex.amsapp.model.CustomerWinLoss;
import com.telbevex.amsapp.requestclient.LoginRequestClient;
import com.telbevex.amsapp.requestclient.WinLossRequestClient;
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

public class CustomerWinLossActivity extends AppCompatActivity {

    private ListView listView;
    private Button searchBtn;
    /**
     * Compared with "0" in getUserData to choose which win/loss request to send, and forwarded as
     * "accd_id" when opening a customer's transactions.
     */
    private String accId;
    /**
     * group2 and group3 are set only in the sub-group branch of onCreate, so in the account branch
     * they stay null and are passed to getCustWinLoss as null.
     */
    private String group2;
    private String group3;
    /**
     * Created anew in each getUserData onStart and shared by the later win/loss handlers, whose
     * onStart swaps its cancel listener, so getUserData must run before either win/loss request.
     */
    private ProgressDialog dialog;
    /**
     * Both branches of onCreate that continue overwrite these with the intent's "from_date" and
     * "to_date" extras; after that only the search dialog callback changes them.
     */
    private String searchFromDate = "";
    private String searchToDate = "";
    private String url;
    private String sessionToken;
    /**
     * Stays false unless the user data reply carries "showfullname" equal to "1"; it is handed to
     * each new adapter.
     */
    private boolean showFullName = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_win_loss);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));

        //Keep login_session
        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Missing preferences fall back to empty strings, which are passed unchanged to every
        // request client call.
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        searchFromDate = Util.getCurrentDate();
        searchToDate = Util.getCurrentDate();
        listView = (ListView) findViewById(R.id.list_view);
        searchBtn = (Button) findViewById(R.id.search_btn);
        Bundle extras = getIntent().getExtras();
        // "acc_name" is tested before "group", so an intent carrying both is handled as a
        // single-account view.
        if(extras != null && extras.get("acc_name") != null){
            accId = extras.getString("acc_id");
            String accName = extras.getString("acc_name");
            searchFromDate = extras.getString("from_date");
            searchToDate = extras.getString("to_date");
            searchBtn.setText(searchFromDate + "  -  " + searchToDate);
            getSupportActionBar().setTitle(getString(R.string.win_loss) + " - " + accName);
        }else if(extras != null && extras.get("group") != null){ //Sub group win loss
            accId = extras.getString("acc_id");
            String group = extras.getString("group");
            group2 = extras.getString("group_2");
            group3 = extras.getString("group_3");
            searchFromDate = extras.getString("from_date");
            searchToDate = extras.getString("to_date");
            searchBtn.setText(searchFromDate + "  -  " + searchToDate);
            getSupportActionBar().setTitle(getString(R.string.win_loss) + " - " + group+ " - " + group2+ " - " + group3);

        }else{
            // Returning here keeps the data request and click listener from being set up on an
            // activity that is already finishing.
            finish();
            return;
        }

        // Starts the load chain: the user data request, then one of the two win/loss requests.
        getUserData();

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current range so the dialog opens prefilled with the dates now shown
                // on the button.
                showSearchDialog(searchFromDate, searchToDate);
            }
        });



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar up arrow simply finishes this activity, returning to whatever started
            // it.
            case android.R.id.home:
                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    private void getCustWinLoss(){
        // Sends the account id, both sub-group values and the date range; in the account branch
        // the two group values are null.
        WinLossRequestClient.getCustWinLoss(this, sessionToken, url, accId, group2, group3, searchFromDate, searchToDate, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // On an "ER" reply processResponse has already called finish and returns an empty
                // list, which is still bound to the list view.
                final ArrayList<CustomerWinLoss> winLossArrayList = processResponse(responseString);
                CustomerWinLossAdapter mAdapter = new CustomerWinLossAdapter(CustomerWinLossActivity.this, winLossArrayList, showFullName);
                listView.setAdapter(mAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the same list the adapter shows; the trailing
                        // totals row, with its empty id, opens nothing.
                        if(winLossArrayList.get(position).getAccId().isEmpty()){
                            return;
                        }
                        Intent customerTransIntent = new Intent(CustomerWinLossActivity.this, CustomerTransactionActivity.class);
                        customerTransIntent.putExtra("cust_id", winLossArrayList.get(position).getAccId());
                        customerTransIntent.putExtra("cust_name", winLossArrayList.get(position).getAccLogin());
                        customerTransIntent.putExtra("accd_id", accId);
                        customerTransIntent.putExtra("site_member", group3);
                        customerTransIntent.putExtra("from_date", searchFromDate);
                        customerTransIntent.putExtra("to_date", searchToDate);
                        startActivity(customerTransIntent);
                    }
                });

                // Dismissed only after the adapter is bound, so the spinner covers both the user
                // data and win/loss requests.
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
            }

            @Override
            public void onStart() {
                // Replaces the listener set in getUserData so that cancelling now aborts the
                // win/loss request rather than the finished login request.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        WinLossRequestClient.cancel();
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }

                // A 401 status goes to Util.restartApp; any other failure just closes the
                // activity, and the toast is shown in both cases.
                if(statusCode == 401){
                    Util.restartApp(CustomerWinLossActivity.this);
                }else {
                    finish();
                }
                Toast.makeText(CustomerWinLossActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getOtherCustWinLoss(){
        // Used when accId is "0": only the session, url and date range are sent, with no account
        // or group.
        WinLossRequestClient.getOtherCustWinLoss(this,sessionToken, url,  searchFromDate, searchToDate, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                final ArrayList<CustomerWinLoss> winLossArrayList = processOtherResponse(responseString);
                CustomerWinLossAdapter mAdapter = new CustomerWinLossAdapter(CustomerWinLossActivity.this, winLossArrayList, showFullName);
                listView.setAdapter(mAdapter);

                // Unlike the account path, this intent carries no "accd_id" or date range, only
                // the tapped row's id and login.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(winLossArrayList.get(position).getAccId().isEmpty()){
                            return;
                        }
                        Intent customerTransIntent = new Intent(CustomerWinLossActivity.this, CustomerTransactionActivity.class);
                        customerTransIntent.putExtra("cust_id", winLossArrayList.get(position).getAccId());
                        customerTransIntent.putExtra("cust_name", winLossArrayList.get(position).getAccLogin());
                        startActivity(customerTransIntent);
                    }
                });

                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
            }

            @Override
            public void onStart() {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        WinLossRequestClient.cancel();
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }

                if(statusCode == 401){
                    Util.restartApp(CustomerWinLossActivity.this);
                }else {
                    finish();
                }
                Toast.makeText(CustomerWinLossActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private ArrayList<CustomerWinLoss> processResponse(String response){
        // Splits on "%%", trims each piece and drops empty ones, so "OK%%[...]" gives ["OK",
        // "[...]"]: the status comes first and the payload or error message second.
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        ArrayList<CustomerWinLoss> winLossList = new ArrayList<CustomerWinLoss>();
        // An empty reply, or a status other than "ER" or "OK", returns an empty list with no
        // totals row.
        if(!parsedResponse.isEmpty()){
            //Error
            if(parsedResponse.get(0).equals("ER")){
                // Shows the server's error text and closes the activity; the empty list is still
                // returned to the caller.
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                finish();
            }
            //Success
            else if(parsedResponse.get(0).equals("OK")){
                String jsonString = Util.getPayload(parsedResponse);
                double winTotal = 0;
                double loseTotal = 0;
                double turnoverTotal = 0;
                double totalTotal = 0;

                try {
                    // The "OK" payload for this request is expected to be a JSON array of row
                    // objects.
                    JSONArray jsonArray = new JSONArray(jsonString);
                    String accLogin;
                    double curRate;
                    String curCode;
                    String accDisplay;
                    String accId;
                    double win;
                    double lose;
                    double turnover;
                    double total;
                    CustomerWinLoss wl;
                    JSONObject winLoss;
                    // Any missing key throws JSONException and leaves the loop: rows added so far
                    // remain in the list, but the totals row is not appended.
                    for(int n = 0; n < jsonArray.length(); n++){
                        winLoss = jsonArray.getJSONObject(n);
                        accLogin = winLoss.getString("acc_login");
                        curRate = winLoss.getDouble("cur_rate");
                        curCode = winLoss.getString("cur_code");
                        accDisplay = winLoss.getString("acc_displayname");
                        accId = winLoss.getString("acc_id");
                        win = winLoss.getDouble("win");
                        lose = winLoss.getDouble("lose");
                        turnover = winLoss.getDouble("turnover");
                        total = winLoss.getDouble("total");
                        wl = new CustomerWinLoss(accLogin, curCode, accDisplay, accId, curRate,win, lose, turnover,total);
                        // Totals add the raw per-row values without applying cur_rate; for
                        // example, rows with win 10 and 5 give a totals row with win 15.
                        winTotal += wl.getWin();
                        loseTotal += wl.getLose();
                        turnoverTotal += wl.getTurnover();
                        totalTotal += wl.getTotal();
                        winLossList.add(wl);
                    }

                    // The totals row has blank strings and a rate of 0 and is always last, so it
                    // is shown and counted by the adapter like any other row.
                    CustomerWinLoss tempWl = new CustomerWinLoss("", "", "", "", 0,winTotal, loseTotal, turnoverTotal,totalTotal);
                    winLossList.add(tempWl);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return winLossList;
    }

    private ArrayList<CustomerWinLoss> processOtherResponse(String response){
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        ArrayList<CustomerWinLoss> winLossList = new ArrayList<CustomerWinLoss>();
        if(!parsedResponse.isEmpty()){
            //Error
            if(parsedResponse.get(0).equals("ER")){
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                finish();
            }
            //Success
            else if(parsedResponse.get(0).equals("OK")){
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    double winTotal = 0;
                    double loseTotal = 0;
                    double turnoverTotal = 0;
                    double totalTotal = 0;
                    String accLogin;
                    double curRate;
                    String curCode;
                    String accDisplay;
                    String accId;
                    double win;
                    double lose;
                    double turnover;
                    double total;
                    CustomerWinLoss wl;
                    JSONObject winLoss;
                    // Here the payload is a JSON object whose values are the row objects; the keys
                    // are only used to look up those values.
                    JSONObject jsonObject = new JSONObject(jsonString);
                    Iterator<?> iter = jsonObject.keys();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        // The nested catches skip a value that is not an object, or an object
                        // missing a field, and go on to the next key, so the totals cover only the
                        // rows that parsed.
                        try {
                            winLoss = jsonObject.getJSONObject(key);
                            try {
                                accLogin = winLoss.getString("acc_login");
                                curRate = winLoss.getDouble("cur_rate");
                                curCode = winLoss.getString("cur_code");
                                accDisplay = winLoss.getString("acc_displayname");
                                accId = winLoss.getString("acc_id");
                                win = winLoss.getDouble("win");
                                lose = winLoss.getDouble("lose");
                                turnover = winLoss.getDouble("turnover");
                                total = winLoss.getDouble("total");
                                wl = new CustomerWinLoss(accLogin , curCode , accDisplay, accId,curRate , win, lose, turnover, total);
                                winTotal += wl.getWin();
                                loseTotal += wl.getLose();
                                turnoverTotal += wl.getTurnover();
                                totalTotal += wl.getTotal();
                                winLossList.add(wl);
                            } catch (JSONException e) {

                            }
                        }catch (JSONException e){

                        }
                    }
                    // Appended even if every entry was skipped, in which case the list holds a
                    // single all-zero totals row.
                    CustomerWinLoss tempWl = new CustomerWinLoss("", "", "", "", 0,winTotal, loseTotal, turnoverTotal,totalTotal);
                    winLossList.add(tempWl);
                } catch (JSONException e) {
                    // Reached only when the payload is not a JSON object; the list is then
                    // returned with no rows at all.
                    e.printStackTrace();
                }
            }
        }
        return winLossList;
    }

    private void showSearchDialog(String fromDate, String toDate) {

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The same tag is given to show() below, so any dialog still open from an earlier tap is
        // removed first.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("winloss_date_search");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adds the transaction to the back stack so Back pops the dialog instead of leaving the
        // activity.
        ft.addToBackStack(null);


        // Built with the current range so the date pickers start from the dates now in use.
        final WinLossCustomerDateSearchDialogFragment newFragment = WinLossCustomerDateSearchDialogFragment.newInstance(fromDate, toDate);
        newFragment.setListener(new WinLossCustomerDateSearchDialogFragment.DialogListener() {
            @Override
            public void onSearchBtnClicked(String fromDate, String toDate){
                // The fields are written before getUserData runs so that the next win/loss request
                // and the transaction intents use the new range.
                searchFromDate = fromDate;
                searchToDate = toDate;
                searchBtn.setText(searchFromDate + "  -  " + searchToDate);
                newFragment.dismiss();
                // Reruns the whole chain, including a new progress dialog and the user data
                // request, not just the win/loss request.
                getUserData();
            }
        });

        // Create and show the dialog.
        newFragment.show(ft, "winloss_date_search");

    }

    private void getUserData(){
        LoginRequestClient.getUserData(this, sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                // A new dialog replaces the field on every run; the win/loss handlers later reuse
                // this instance.
                dialog = new ProgressDialog(CustomerWinLossActivity.this);
                dialog.setMessage(CustomerWinLossActivity.this.getString(R.string.loading));
                dialog.setIndeterminate(true);
                // Cancelable so Back aborts the login request and closes the activity through the
                // listener below.
                dialog.setCancelable(true);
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
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Same "%%" reply format as the win/loss requests: a status first, then the JSON
                // payload or error message.
                List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(responseString);
                if(!parsedResponse.isEmpty()){
                    //Error
                    if(parsedResponse.get(0).equals("ER")){
                        Toast.makeText(CustomerWinLossActivity.this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                        if(dialog != null && dialog.isShowing()){
                            dialog.dismiss();
                        }
                        finish();
                        return;
                    }
                    //Success
                    else if(parsedResponse.get(0).equals("OK")){
                        String jsonString = Util.getPayload(parsedResponse);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(jsonString);
                            // Only the exact string "1" turns full names on; if the JSON fails to
                            // parse, showFullName keeps its previous value.
                            showFullName = jsonObject.getString("showfullname").equals("1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The string "0" selects the request that sends no account or group; any other id
                // selects the filtered request.
                if(accId.equals("0")){
                    getOtherCustWinLoss();
                }else {
                    getCustWinLoss();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }

                // A 401 goes to Util.restartApp; other failures close the activity, and the toast
                // is shown either way.
                if(statusCode == 401){
                    Util.restartApp(CustomerWinLossActivity.this);
                }else {
                    finish();
                }
                Toast.makeText(CustomerWinLossActivity.this, R.string.failed_to_retrieve_information, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
