/*
 * A form screen that creates a new customer account or edits an existing one through server
 * requests. onCreate reads the session token and base URL from preferences, fills the status
 * spinner and starts loading the currency list. When a cust_id extra was passed, the currency
 * response then triggers a load of that customer, whose fields are written into the form. The save
 * button turns the chosen status label into a one-letter code and the chosen currency position
 * into its id, then calls add or edit depending on whether custId is set. Replies are split on
 * "%%": the first token picks the error or success path, and the second carries a message or JSON.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.telbevex.amsapp.model.Currency;
import com.telbevex.amsapp.requestclient.CurrencyRequestClient;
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

public class CustomerFormActivity extends AppCompatActivity {
    private Spinner currSpinner, statusSpinner;
    private EditText usernameEdit, displaynameEdit, mobileEdit, emailEdit, passwordEdit, remarksEdit;
    /**
     * url and sessionToken fall back to "" when the preference is missing. A null or empty custId
     * means a new customer; it comes from the intent extra and is later replaced by the acc_id of
     * the loaded record.
     */
    private String url, sessionToken, custId;
    /**
     * One progress dialog is shared by all four requests. The currency and single-customer loads
     * reuse it if it exists, while add and edit always build a new one.
     */
    private ProgressDialog dialog;
    /**
     * The order of this list sets the spinner positions, and processSingleCustomer finds a
     * position by looking up the label with indexOf.
     */
    private ArrayList<String> statusList;
    /**
     * Filled in the same order as the currency spinner's adapter, so position i holds the id of
     * the currency shown at position i. The ids are stored as strings so they can be matched
     * against the customer's cur_id string.
     */
    private final ArrayList<String> currIds = new ArrayList<>();
    /**
     * Replaced by each parsed currency response. Save reads the id at the spinner's selected
     * position, so this list must stay in the same order as the adapter.
     */
    private ArrayList<Currency> currList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_form);

        getSupportActionBar().setTitle(R.string.customer_form);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Preferences are keyed by the package name in private mode. This is where the session_id
        // and url saved elsewhere in the app are read.
        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        currSpinner = (Spinner) findViewById(R.id.base_currency_spinner);
        statusSpinner = (Spinner) findViewById(R.id.status_spinner);

        // The labels come from string resources, so the save mapping and the load mapping both
        // compare against the same localized text.
        statusList = new ArrayList<>();
        statusList.add(getString(R.string.active));
        statusList.add(getString(R.string.suspended));
        statusList.add(getString(R.string.closed));

        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, statusList);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(mAdapter);

        usernameEdit = (EditText) findViewById(R.id.username_edit);
        displaynameEdit = (EditText) findViewById(R.id.displayname_edit);
        mobileEdit = (EditText) findViewById(R.id.mobile_edit);
        emailEdit = (EditText) findViewById(R.id.email_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        remarksEdit = (EditText) findViewById(R.id.remark_edit);

        Button saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mapping is active→"A", suspended→"S", closed→"C"; for example, picking the
                // suspended label sends "S". The currency id is read from currList at the
                // spinner's current position when the button is clicked.
                String status = "";
                String statusText = (String) statusSpinner.getSelectedItem();
                if (statusText.equals(getString(R.string.active)))
                    status = "A";
                else if (statusText.equals(getString(R.string.suspended)))
                    status = "S";
                else if (statusText.equals(getString(R.string.closed)))
                    status = "C";

                // without a currency (none loaded) nothing is sent; add customer if custId empty
                if (currSpinner.getSelectedItemPosition() < 0)
                    Toast.makeText(CustomerFormActivity.this, R.string.no_currency_is_selected, Toast.LENGTH_SHORT).show();
                else if (custId == null || custId.isEmpty())
                    addCustomer(sessionToken, url, usernameEdit.getText().toString(), displaynameEdit.getText().toString(), mobileEdit.getText().toString(),
                            emailEdit.getText().toString(), passwordEdit.getText().toString(), status, String.valueOf(currList.get(currSpinner.getSelectedItemPosition()).getId()), remarksEdit.getText().toString());
                else
                    editCustomer(sessionToken, url, custId, usernameEdit.getText().toString(), displaynameEdit.getText().toString(), mobileEdit.getText().toString(),
                            emailEdit.getText().toString(), passwordEdit.getText().toString(), status, String.valueOf(currList.get(currSpinner.getSelectedItemPosition()).getId()), remarksEdit.getText().toString());
            }
        });

        // The listener reads custId when it is clicked, so setting it here still counts. It must
        // be set before getBaseCurrency because that method's success handler checks it to decide
        // whether to load a customer.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            custId = extras.getString("cust_id");
        }

        // Starts the load chain: currencies first, then the customer record if custId is set.
        getBaseCurrency(sessionToken, url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow simply closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the form values as a new customer. The screen closes only when Util.getResult gives an
     * empty string; any other result text is shown in an alert and the form stays open.
     */
    private void addCustomer(String sessionToken, String url, String loginName, String displayName, String mobile, String email, String password, String status, String currencyId, String remarks) {
        CustomerRequestClient.addNewCustomer(this, sessionToken, url, loginName, displayName, mobile, email, password, status, currencyId, remarks, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // A 401 hands off to Util.restartApp. The toast below is still shown afterwards.
                if (statusCode == 401)
                    Util.restartApp(CustomerFormActivity.this);

                Toast.makeText(CustomerFormActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // The raw reply is reduced by Util.getResult. Empty means the request went
                // through, so the form is closed.
                String response = Util.getResult(responseString);
                if (response.isEmpty()) {
                    finish();
                } else {
                    Util.showAlertDialog(CustomerFormActivity.this, response);
                }
            }

            @Override
            public void onStart() {
                // A new dialog is always created here, replacing the shared field. Cancelling it
                // stops customer requests but leaves the form open so the user can retry.
                dialog = new ProgressDialog(CustomerFormActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        CustomerRequestClient.cancel();
                    }
                });
                dialog.show();
            }
        });
    }


    /**
     * Fetches the currency list and fills the currency spinner. For an existing customer, this
     * success handler also starts the customer load, so the form fields are filled only after the
     * currency ids they refer to are known.
     */
    private void getBaseCurrency(String sessionToken, String url) {
        CurrencyRequestClient.get(this, sessionToken, url, true, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                if (statusCode == 401)
                    Util.restartApp(CustomerFormActivity.this);

                Toast.makeText(CustomerFormActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // An "ER" reply closes the activity inside processBaseCurrResponse and returns an
                // empty list, so the spinner ends up with no entries.
                currList = processBaseCurrResponse(responseString);
                ArrayList<String> currSpinnerContent = new ArrayList<>();
                for (Currency curr : currList) {
                    currSpinnerContent.add(curr.getCurrency());
                    currIds.add(String.valueOf(curr.getId()));
                }

                ArrayAdapter<String> mAdapter = new ArrayAdapter<>(CustomerFormActivity.this, android.R.layout.simple_spinner_item, currSpinnerContent);
                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                currSpinner.setAdapter(mAdapter);

                // For a new customer the chain ends here, so the dialog is dismissed. Otherwise it
                // stays visible until getSingleCustomer finishes.
                if (custId == null || custId.isEmpty()) {
                    // new customer: nothing more to load
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                } else {
                    // existing customer: load its data into the form
                    getSingleCustomer(sessionToken, url, custId);
                }
            }

            @Override
            public void onStart() {
                // The existing dialog is reused if there is one. Cancelling during this load stops
                // the request and closes the screen.
                if (dialog == null) {
                    dialog = new ProgressDialog(CustomerFormActivity.this);
                    dialog.setMessage(getString(R.string.loading));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            CurrencyRequestClient.cancel();
                            finish();
                        }
                    });
                }
                if (!dialog.isShowing())
                    dialog.show();
            }
        });
    }

    /**
     * Parses a currency reply. Example: "OK%%[{...}]" splits into ["OK", "[{...}]"], with each
     * part trimmed and empty parts dropped. "ER" shows the second part, dismisses the dialog,
     * finishes the activity and returns an empty list. Any other first token also returns an empty
     * list.
     */
    private ArrayList<Currency> processBaseCurrResponse(String response) {
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        ArrayList<Currency> currencyList = new ArrayList<>();
        if (!parsedResponse.isEmpty()) {

            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                finish();

            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    // Every field read is required; a missing key throws, and the list then keeps
                    // only the currencies parsed before that element.
                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject currency = jsonArray.getJSONObject(n);
                        int id = currency.getInt("cur_id");
                        String curCurrency = currency.getString("cur_currency");
                        String domain = currency.getString("domain");
                        String description = currency.getString("cur_desc");
                        double rate = currency.getDouble("cur_rate");
                        String curText = currency.getString("cur_text");
                        String domainId = currency.getString("accd_id");
                        String curCode = currency.getString("cur_code");
                        Currency mCurr = new Currency(id, curCurrency, domain, description, curText, rate, domainId, curCode);
                        currencyList.add(mCurr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return currencyList;
    }

    /**
     * Loads one customer record and passes the reply to processSingleCustomer. On a 401 the app is
     * restarted through Util; any other failure closes the form.
     */
    private void getSingleCustomer(String sessionToken, String url, String custId) {
        CustomerRequestClient.getSingleCustomer(this, sessionToken, url, custId, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // Any other failure closes the form, so that a save can't blank the record.
                if (statusCode == 401)
                    Util.restartApp(CustomerFormActivity.this);
                else
                    finish();

                Toast.makeText(CustomerFormActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The fields are filled first and the dialog is dismissed afterwards, so the form
                // stays covered while the values are being set.
                processSingleCustomer(responseString);
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }

            @Override
            public void onStart() {
                // This dialog is non-cancelable only when it is created here. It is normally still
                // the dialog from the currency load, which keeps that dialog's cancel listener.
                if (dialog == null) {
                    dialog = new ProgressDialog(CustomerFormActivity.this);
                    dialog.setMessage(getString(R.string.loading));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                }
                if (!dialog.isShowing())
                    dialog.show();
            }
        });
    }

    /**
     * Writes a customer record into the form. It follows the same split rules as the currency
     * parser: "ER" shows the message and closes the screen, and "OK" carries a JSON object. A
     * missing key stops the filling at that field.
     */
    private void processSingleCustomer(String response) {
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                finish();

            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);

                    // The server's acc_id replaces custId, so a later save edits this exact
                    // record.
                    String custId = jsonObject.getString("acc_id");
                    this.custId = custId;

                    String displayName = jsonObject.getString("acc_displayname");
                    displaynameEdit.setText(displayName);

                    String loginName = jsonObject.getString("acc_login");
                    usernameEdit.setText(loginName);

                    String mobile = jsonObject.getString("acc_mobile");
                    mobileEdit.setText(mobile);

                    String email = jsonObject.getString("acc_email");
                    emailEdit.setText(email);

                    String status = jsonObject.getString("acc_status");
                    // A status other than A, S or C leaves the spinner at its current selection.
                    switch (status) {
                        case "A":
                            statusSpinner.setSelection(statusList.indexOf(getString(R.string.active)));
                            break;
                        case "S":
                            statusSpinner.setSelection(statusList.indexOf(getString(R.string.suspended)));
                            break;
                        case "C":
                            statusSpinner.setSelection(statusList.indexOf(getString(R.string.closed)));
                            break;
                    }

                    String remarks = jsonObject.getString("acc_remarks");
                    remarksEdit.setText(remarks);

                    String curId = jsonObject.getString("cur_id");
                    // Matched by string against the ids loaded earlier; for example, a cur_id of
                    // "3" selects the position whose currency id was 3.
                    currSpinner.setSelection(currIds.indexOf(curId));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works like addCustomer but also sends custId. The same rule applies on success: an empty
     * result from Util.getResult closes the screen, and any other text is shown in an alert.
     */
    private void editCustomer(String sessionToken, String url, String custId, String loginName, String displayName, String mobile, String email, String password, String status, String currencyId, String remarks) {
        CustomerRequestClient.editCustomer(this, sessionToken, url, custId, loginName, displayName, mobile, email, password, status, currencyId, remarks, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                if (statusCode == 401)
                    Util.restartApp(CustomerFormActivity.this);

                Toast.makeText(CustomerFormActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                String response = Util.getResult(responseString);
                if (response.isEmpty()) {
                    finish();
                } else {
                    Util.showAlertDialog(CustomerFormActivity.this, response);
                }
            }

            @Override
            public void onStart() {
                // As with add, a new cancelable dialog replaces the shared one. Cancelling it
                // stops the request but keeps the form open.
                dialog = new ProgressDialog(CustomerFormActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        CustomerRequestClient.cancel();
                    }
                });
                dialog.show();
            }
        });
    }
}
