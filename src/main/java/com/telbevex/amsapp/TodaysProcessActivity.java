/*
 * Loads today's process entries from the server and shows them in a list. onCreate reads the
 * session token and server URL from the app's private preferences, then getTodaysProcess sends the
 * request. Its handler shows a cancelable progress dialog, passes a successful body through
 * processResponse and sets the result on a TodaysProcessAdapter. Failures close the dialog, then
 * restart the app on a 401 or finish the screen otherwise.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.TodaysProcessAdapter;
import com.telbevex.amsapp.model.TodaysProcess;
import com.telbevex.amsapp.requestclient.TodaysProcessRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodaysProcessActivity extends AppCompatActivity {

    private ListView listView;
    /**
     * Created in onStart and shared by the callbacks, which check null and isShowing before
     * dismissing it.
     */
    private ProgressDialog dialog;

    private String sessionToken;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_process);

        // show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFACB7D3));
        getSupportActionBar().setTitle(getString(R.string.today_process));

        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // Missing keys fall back to empty strings, so the request is still sent with an empty
        // token or URL instead of failing here.
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        listView = findViewById(R.id.list_view);

        // Called last so listView and both preference values are set before any callback can use
        // them.
        getTodaysProcess();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void getTodaysProcess() {
        TodaysProcessRequestClient.get(this, sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = new ProgressDialog(TodaysProcessActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        TodaysProcessRequestClient.cancel();
                    }
                });
                dialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A 401 restarts the app through Util.restartApp; any other status just closes
                // this screen, and the toast is shown in both cases.
                if (statusCode == 401) {
                    Util.restartApp(TodaysProcessActivity.this);
                }
                else {
                    finish();
                }
                Toast.makeText(TodaysProcessActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // On an "ER" reply processResponse has already called finish; the empty list it
                // returns is still set on the adapter.
                ArrayList<TodaysProcess> todaysProcessArrayList = processResponse(responseString);
                TodaysProcessAdapter mAdapter = new TodaysProcessAdapter(TodaysProcessActivity.this, todaysProcessArrayList);
                listView.setAdapter(mAdapter);
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private ArrayList<TodaysProcess> processResponse(String response) {

        // Splits the body on "%%", drops empty pieces and trims the rest; " OK %% [...] " becomes
        // ["OK", "[...]"], the status followed by the payload.
        List<String> parsedResponse = Splitter.on("%%")
                .omitEmptyStrings()
                .trimResults()
                .splitToList(response);

        ArrayList<TodaysProcess> processArrayList = new ArrayList<>();

        if (!parsedResponse.isEmpty()) {

            // Any status other than "ER" or "OK" leaves the list empty without a message.
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                finish();
            }
            // process successfully obtained
            else if (parsedResponse.get(0).equals("OK")) {

                String jsonString = Util.getPayload(parsedResponse);

                try {
                    JSONArray jsonArray = new JSONArray(jsonString);

                    String id;
                    String name;
                    String done;
                    TodaysProcess tp;

                    // getString throws when a key is missing, and the catch then keeps only the
                    // entries added before the failing element.
                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject process = jsonArray.getJSONObject(n);

                        id = process.getString("accd_id");
                        name = process.getString("accd_name");
                        done = process.getString("done");

                        tp = new TodaysProcess(id, name, done);

                        processArrayList.add(tp);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Never null: an empty body, an unknown status or a parse error yields an empty or partial
        // list.
        return processArrayList;
    }
}
