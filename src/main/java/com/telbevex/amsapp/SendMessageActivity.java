/*
 * Screen that composes and sends a message, as SMS or chat, to the customer accounts passed in
 * through intent extras. In bulk mode, onCreate starts three requests: one for the description,
 * one for the template list and one for the user settings. The user-settings reply then starts the
 * balance request, so the customer list adapter is built only after showFullName is known. In
 * custom mode only the message box is used, and the upper layout is hidden. Every server reply is
 * split on "%%" into a status token ("OK" or "ER") and a payload. A 401 failure restarts the app.
 * One progress dialog is shared by all requests.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.SelectedCustomersAdapter;
import com.telbevex.amsapp.model.CustomerBalance;
import com.telbevex.amsapp.model.MessageTemplate;
import com.telbevex.amsapp.requestclient.AdminReportRequestClient;
import com.telbevex.amsapp.requestclient.LoginRequestClient;
import com.telbevex.amsapp.requestclient.MessagingRequestClient;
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
 * Single-activity flow. Its fields hold the session, the mode and the parsed server data that the
 * asynchronous handlers below read and write on the UI thread.
 */
public class SendMessageActivity extends AppCompatActivity {

    /**
     * Assigned only in bulk mode and null otherwise, so getSelectedCustomersBalance may run only
     * on the bulk path.
     */
    private ListView selectedCustomersList;
    private TextView descriptionText;
    private Spinner templateSpinner;
    private EditText messageEdit;

    /**
     * Created lazily by whichever request's onStart runs first and reused after that. Each onStart
     * replaces its cancel listener, so cancelling aborts the client of the request that started
     * most recently.
     */
    private ProgressDialog dialog;

    private String sessionToken;
    private String url;

    /**
     * templateList and templateTitleList are filled together in the same order, so spinner
     * position i in the titles always matches templateList.get(i).
     */
    private final ArrayList<MessageTemplate> templateList = new ArrayList<>();
    private final ArrayList<String> templateTitleList = new ArrayList<>();

    /**
     * Stays false unless the user-data reply carries "showfullname" equal to "1". It must be set
     * before the balance adapter is created.
     */
    private boolean showFullName;

    /**
     * Passed unchanged to both the balance request and the send request. In bulk mode fromDate and
     * toDate go with it.
     */
    private String ids;
    private String fromDate;
    private String toDate;

    /**
     * Chosen by the caller. True means a message to a single named customer with no dates and no
     * templates.
     */
    private boolean sendCustomMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);

        getSupportActionBar().setTitle(getString(R.string.send_message));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#acb7d3")));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Session token and server base URL are stored by earlier screens. Missing entries become
        // empty strings and are sent as they are.
        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        boolean allowSms = mPrefs.getBoolean("is_allow_sms", false);
        boolean allowChat = mPrefs.getBoolean("is_allow_chat", false);

        descriptionText = (TextView) findViewById(R.id.description_text);
        templateSpinner = (Spinner) findViewById(R.id.template_spinner);
        messageEdit = (EditText) findViewById(R.id.message_edit);

        Bundle extras = getIntent().getExtras();

        sendCustomMessage = extras.getBoolean("send_custom_message");

        ids = extras.getString("ids");

        // Bulk mode. The spinner starts disabled, and because both send handlers check
        // templateSpinner.isEnabled(), nothing can be sent until the template request succeeds.
        if (!sendCustomMessage) {
            templateSpinner.setEnabled(false);

            fromDate = extras.getString("from_date");
            toDate = extras.getString("to_date");

            selectedCustomersList = (ListView) findViewById(R.id.customers_list);

            // These three requests run concurrently; only the balance request waits, because
            // getUserData starts it from its success handler.
            getDescription();
            getTemplates();
            getUserData();
        } else {
            String customerName = extras.getString("customer_name");

            // No template request is made in custom mode, so the spinner keeps its layout-defined
            // enabled state, and that state alone decides whether the buttons send.
            findViewById(R.id.upper_layout).setVisibility(View.GONE);

            getSupportActionBar().setTitle(getString(R.string.send_message) + " - " + customerName);
        }

        Button sendSmsBtn = (Button) findViewById(R.id.send_sms_btn);

        // Each button is hidden unless the matching permission flag was saved as true. A missing
        // flag defaults to hidden.
        if (!allowSms) {
            sendSmsBtn.setVisibility(View.GONE);
        } else {
            sendSmsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In bulk mode a failed template request leaves the spinner disabled, so the
                    // button then does nothing at all, with no message to the user.
                    if (templateSpinner.isEnabled()) {
                        if (sendCustomMessage) {
                            // Type 2 is sent from the SMS button and type 1 from the chat button.
                            // Custom mode passes empty strings instead of dates.
                            sendMessage("", "", ids, messageEdit.getText().toString(), 2);
                        } else {
                            sendMessage(fromDate, toDate, ids, messageEdit.getText().toString(), 2);
                        }
                    }
                }
            });
        }

        Button sendChatBtn = (Button) findViewById(R.id.send_chat_btn);

        if (!allowChat) {
            sendChatBtn.setVisibility(View.GONE);
        } else {
            sendChatBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (templateSpinner.isEnabled()) {
                        if (sendCustomMessage) {
                            sendMessage("", "", ids, messageEdit.getText().toString(), 1);
                        } else {
                            sendMessage(fromDate, toDate, ids, messageEdit.getText().toString(), 1);
                        }
                    }
                }
            });
        }
    }

    private void getDescription() {
        MessagingRequestClient.getDescription(this, sessionToken, url, new TextHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                // For example, "OK%%{...}" becomes ["OK", "{...}"]. trimResults strips whitespace
                // around each piece, and omitEmptyStrings drops the empty pieces that leading or
                // doubled separators produce.
                List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(responseString);

                if (!parsedResponse.isEmpty()) {
                    // On "ER" the second token is the server's error text and is shown as a toast.
                    if (parsedResponse.get(0).equals("ER"))
                        Toast.makeText(SendMessageActivity.this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                    else if (parsedResponse.get(0).equals("OK")) {
                        String jsonString = Util.getPayload(parsedResponse);

                        try {
                            JSONObject object = new JSONObject(jsonString);

                            String description = object.getString("text");

                            // The description text is rendered as HTML, so tags in it are shown as
                            // formatting, not as literal text.
                            descriptionText.setText(Html.fromHtml(description));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Only 401 is acted on. Any other failure leaves the description text as the
                // layout set it.
                if (statusCode == 401)
                    Util.restartApp(SendMessageActivity.this);
            }
        });
    }

    private void getTemplates() {
        MessagingRequestClient.getTemplates(this, sessionToken, url, new TextHttpResponseHandler() {

            @Override
            public void onStart() {
                // Disabled while loading, which also blocks both send buttons in the meantime.
                templateSpinner.setEnabled(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Enabled before the reply is parsed. Even an "ER" reply or bad JSON leaves the
                // spinner enabled, and sending becomes possible with whatever is in the message
                // box.
                templateSpinner.setEnabled(true);

                processResponse(responseString);

                // The adapter is given the title list itself, so it shows the titles that
                // processResponse just placed in it.
                ArrayAdapter<String> mAdapter = new ArrayAdapter<>(SendMessageActivity.this, android.R.layout.simple_spinner_item, templateTitleList);
                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                templateSpinner.setAdapter(mAdapter);
                templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Selecting a template overwrites anything typed in the message box with
                        // that template's text.
                        messageEdit.setText(templateList.get(i).getMessage());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Kept disabled on failure, so in bulk mode sending stays blocked for the life of
                // this screen.
                templateSpinner.setEnabled(false);

                if (statusCode == 401)
                    Util.restartApp(SendMessageActivity.this);
            }
        });
    }

    /**
     * Both lists are cleared only on an "OK" reply. An "ER" reply keeps the previous entries, and
     * a JSON error partway through keeps the entries parsed before it.
     */
    private void processResponse(String response) {

        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);

        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER"))
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            else if (parsedResponse.get(0).equals("OK")) {
                templateList.clear();
                templateTitleList.clear();

                String jsonString = Util.getPayload(parsedResponse);

                try {
                    JSONArray array = new JSONArray(jsonString);

                    for (int n = 0; n < array.length(); n++) {
                        JSONObject object = array.getJSONObject(n);

                        String id = object.getString("sms_id");
                        String title = object.getString("sms_title");
                        String msg = object.getString("sms_msg");

                        templateList.add(new MessageTemplate(id, title, msg));
                        templateTitleList.add(title);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The reply is handled through Util: an empty result from Util.getResult counts as success,
     * and anything else is shown as an error.
     */
    private void sendMessage(String fromDate, String toDate, String accIds, String message, int type) {
        MessagingRequestClient.send(this, sessionToken, url, fromDate, toDate, accIds, message, type, new TextHttpResponseHandler() {

            @Override
            public void onStart() {
                // Built on first use only. Whichever of the three dialog-using requests starts
                // first creates it, and the others reuse it.
                if (dialog == null) {
                    dialog = new ProgressDialog(SendMessageActivity.this);
                    dialog.setMessage(getString(R.string.loading));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(true);
                }

                // Cancelling the dialog aborts the messaging client and closes the screen without
                // sending a result back.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        MessagingRequestClient.cancel();
                        finish();
                    }
                });

                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // An empty string from Util.getResult is taken as success. The OK text is then
                // shown in a dialog whose button closes the screen, while any other text appears
                // in a plain alert and the screen stays open for another try.
                String response = Util.getResult(responseString);

                if (response.isEmpty())
                    Util.showCustomAlertDialog(SendMessageActivity.this, Util.getSpecificResult(responseString, "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                else
                    Util.showAlertDialog(SendMessageActivity.this, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // There is no else, so the "can't process" toast is also shown right after a 401
                // restart is started.
                if (statusCode == 401)
                    Util.restartApp(SendMessageActivity.this);

                Toast.makeText(SendMessageActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the user's settings for the showFullName flag. Its success handler is the only place
     * where the balance request is started.
     */
    private void getUserData() {
        LoginRequestClient.getUserData(this, sessionToken, url, new TextHttpResponseHandler() {

            @Override
            public void onStart() {
                if (dialog == null) {
                    dialog = new ProgressDialog(SendMessageActivity.this);
                    dialog.setMessage(getString(R.string.loading));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(true);
                }

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        LoginRequestClient.cancel();
                        finish();
                    }
                });

                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(responseString);

                if (!parsedResponse.isEmpty()) {
                    // The server refused the user data, so the dialog is dismissed and the screen
                    // closes after showing the error, without requesting the balances.
                    if (parsedResponse.get(0).equals("ER")) {
                        Toast.makeText(SendMessageActivity.this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        finish();
                        return;
                    } else if (parsedResponse.get(0).equals("OK")) {
                        String jsonString = Util.getPayload(parsedResponse);

                        try {
                            JSONObject object = new JSONObject(jsonString);

                            // Only the exact string "1" turns full names on. A missing key throws,
                            // and the flag then keeps its previous value.
                            showFullName = object.getString("showfullname").equals("1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Called after the status handling (except after ER), so the balance list is
                // requested with showFullName already settled.
                getSelectedCustomersBalance();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Any failure other than 401 closes the screen. The failure toast is shown in both
                // cases.
                if (statusCode == 401)
                    Util.restartApp(SendMessageActivity.this);
                else
                    finish();

                Toast.makeText(SendMessageActivity.this, R.string.failed_to_retrieve_information, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getSelectedCustomersBalance() {
        // Sends the same ids and date range that the bulk send will use, so the list shows the
        // accounts that will receive the message.
        AdminReportRequestClient.getCustomersBalance(this, sessionToken, url, ids, fromDate, toDate, new TextHttpResponseHandler() {

            @Override
            public void onStart() {
                if (dialog == null) {
                    dialog = new ProgressDialog(SendMessageActivity.this);
                    dialog.setMessage(getString(R.string.loading));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(true);
                }

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        AdminReportRequestClient.cancel();
                        finish();
                    }
                });

                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // This dialog is dismissed only here, in this request's handlers, because it is
                // the last one in the chain.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // An empty or "ER" reply gives an empty list, and the adapter is still set, so the
                // list view then shows no rows.
                ArrayList<CustomerBalance> customerList = processSelectedCustomersBalance(responseString);

                SelectedCustomersAdapter mAdapter = new SelectedCustomersAdapter(SendMessageActivity.this, customerList, showFullName);
                selectedCustomersList.setAdapter(mAdapter);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                if (statusCode == 401)
                    Util.restartApp(SendMessageActivity.this);
                else
                    finish();

                Toast.makeText(SendMessageActivity.this, R.string.failed_to_retrieve_information, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Always returns a list, never null. It is empty for an empty reply, for "ER" or for an
     * unknown status, and holds the entries parsed before any JSON error.
     */
    private ArrayList<CustomerBalance> processSelectedCustomersBalance(String response) {

        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);

        ArrayList<CustomerBalance> customerList = new ArrayList<>();

        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER"))
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);

                try {
                    JSONArray jsonArray = new JSONArray(jsonString);

                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject object = jsonArray.getJSONObject(n);

                        String cusId = object.getString("acc_id");
                        String displayName = object.getString("acc_displayname");
                        String loginName = object.getString("acc_login");
                        double balance = object.getDouble("balance");

                        // The constructor takes the login before the display name, the reverse of
                        // the order in which they are read above.
                        CustomerBalance mCustomer = new CustomerBalance(cusId, loginName, displayName, balance);
                        customerList.add(mCustomer);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return customerList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home (up arrow) item finishes this activity instead of navigating to a parent, and
        // all other items go to the superclass.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                finish();
                return true;
        }
    }
}
