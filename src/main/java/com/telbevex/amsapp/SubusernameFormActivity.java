/*
 * A form that creates or edits a sub-username under a customer, with a username, a currency and a
 * status. onCreate reads the session and URL from preferences and cust_id from the intent. A
 * non-empty sub_id, together with cur_id, username and status, switches the form to edit mode by
 * building mSubAccount. getBaseCurrency loads the currencies, fills the currency spinner,
 * pre-fills the fields in edit mode and only then wires the save button; until that request
 * succeeds the button has no click listener. Saving maps the status label to a one-letter code and
 * calls addSubusername or editSubusername. Both close the form when Util.getResult returns empty
 * and otherwise show its text in an alert.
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
import com.telbevex.amsapp.model.SubAccount;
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

public class SubusernameFormActivity extends AppCompatActivity {

    /**
     * Parent customer id, sent as parentCustIds in both add and edit requests.
     */
    private String custId;
    /**
     * Null means add mode; non-null holds the values being edited. The third constructor argument
     * is always an empty string here.
     */
    private SubAccount mSubAccount;
    /**
     * Currency ids as strings, in the same order as currList and the spinner entries. It is used
     * to find the spinner position of the edited account's cur_id.
     */
    private final ArrayList<String> currIds = new ArrayList<>();
    /**
     * Replaced by each parse. Saving reads the id at the spinner's selected position, so its order
     * must match the spinner's.
     */
    private ArrayList<Currency> currList = new ArrayList<>();

    private EditText usernameEdit;
    private Spinner currencySpinner;
    private Spinner statusSpinner;
    private Button saveBtn;

    /**
     * Three localized labels in a fixed order: active, suspended, closed. Pre-selection looks
     * labels up in it, and saving maps them back to A, S or C.
     */
    private ArrayList<String> statusList;

    /**
     * Shared by the currency load and the save requests. The currency load reuses it if it already
     * exists, while each save request replaces it with a new dialog.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subusername_form);
        getSupportActionBar().setTitle(R.string.subusername_form);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFACB7D3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        final String sessionToken = mPrefs.getString("session_id", "");
        final String url = mPrefs.getString("url", "");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            custId = extras.getString("cust_id");
            String subId = extras.getString("sub_id");
            // Only a non-empty sub_id selects edit mode. Otherwise mSubAccount stays null and the
            // form adds a new sub-username.
            if (subId != null && !subId.isEmpty()) {
                String curId = extras.getString("cur_id");
                String username = extras.getString("username");
                String status = extras.getString("status");
                mSubAccount = new SubAccount(subId, username, "", status, curId);
            }
        } else {
            // Without extras there is no customer to attach the sub-username to, so the form
            // closes.
            finish();
        }

        usernameEdit = (EditText) findViewById(R.id.username_edit);
        currencySpinner = (Spinner) findViewById(R.id.currency_spinner);
        statusSpinner = (Spinner) findViewById(R.id.status_spinner);

        statusList = new ArrayList<>();
        statusList.add(getString(R.string.active));
        statusList.add(getString(R.string.suspended));
        statusList.add(getString(R.string.closed));
        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, statusList);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(mAdapter);

        // The save listener is attached only inside this request's success callback, after the
        // currency list exists.
        getBaseCurrency(sessionToken, url);

        saveBtn = (Button) findViewById(R.id.save_btn);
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

    /**
     * Loads the currency list with the flag set to true. Success fills the spinners, pre-fills
     * edit-mode values and enables saving, while failure leaves the currency spinner empty and the
     * save button inert.
     */
    private void getBaseCurrency(final String sessionToken, final String url) {
        CurrencyRequestClient.get(this, sessionToken, url, true, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                // The dialog is created only once. Cancelling it here both aborts the request and
                // closes the whole form, unlike the save dialogs, which only abort.
                if (dialog == null) {
                    dialog = new ProgressDialog(SubusernameFormActivity.this);
                    dialog.setMessage(getString(R.string.loading));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            CurrencyRequestClient.cancel();
                            SubusernameFormActivity.this.finish();
                        }
                    });
                }
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A 401 hands off to Util.restartApp. Other failures leave the form open with no
                // currencies. The toast is shown either way.
                if (statusCode == 401) {
                    Util.restartApp(SubusernameFormActivity.this);
                }
                Toast.makeText(SubusernameFormActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // currIds is filled in step with the spinner labels. For example, currencies with
                // ids 3 and 7 give currIds ["3", "7"], so an edited account with cur_id "7"
                // selects position 1.
                currList = processBaseCurrResponse(responseString);
                ArrayList<String> currSpinnerContent = new ArrayList<>();
                for (Currency curr :
                        currList) {
                    currSpinnerContent.add(curr.getCurrency());
                    currIds.add(String.valueOf(curr.getId()));
                }
                ArrayAdapter<String> mAdapter = new ArrayAdapter<>(SubusernameFormActivity.this, android.R.layout.simple_spinner_item, currSpinnerContent);
                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                currencySpinner.setAdapter(mAdapter);

                if (mSubAccount != null) {
                    usernameEdit.setText(mSubAccount.getName());

                    // The "status" extra is the localized label (CustomerActivity passes
                    // getStatus), so it is looked up among the same labels the spinner shows.
                    statusSpinner.setSelection(statusList.indexOf(getIntent().getStringExtra("status")));

                    currencySpinner.setSelection(currIds.indexOf(mSubAccount.getCurId()));
                }

                saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The selected label is compared with the same strings the list was built
                        // from, so it maps to A, S or C; status stays empty only if none match.
                        String statusText = (String)statusSpinner.getSelectedItem();
                        String status = "";
                        if (statusText.equals(getString(R.string.active)))
                            status = "A";
                        else if (statusText.equals(getString(R.string.suspended)))
                            status = "S";
                        else if (statusText.equals(getString(R.string.closed)))
                            status = "C";
                        if (currencySpinner.getSelectedItemPosition() < 0) {
                            // An empty currency list leaves none selected, so nothing is sent.
                            Toast.makeText(SubusernameFormActivity.this, R.string.no_currency_is_selected, Toast.LENGTH_SHORT).show();
                        } else if (mSubAccount == null) {
                            // The currency id comes from currList at the spinner's selected
                            // position, which relies on currList and the spinner sharing one
                            // order. In add mode the new entry is attached to custId.
                            addSubusername(sessionToken, url, usernameEdit.getText().toString(), String.valueOf(currList.get(currencySpinner.getSelectedItemPosition()).getId()), status, custId);
                        } else {
                            editSubusername(sessionToken, url, mSubAccount.getId(), usernameEdit.getText().toString(), String.valueOf(currList.get(currencySpinner.getSelectedItemPosition()).getId()), status, custId);
                        }
                    }
                });

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Uses the same "%%" reply format as the other screens. For "ER" the message is toasted, the
     * dialog dismissed and the form closed. For "OK" each JSON element becomes a Currency. Because
     * org.json getters throw on a missing key, one incomplete element stops parsing, but elements
     * read before it are kept.
     */
    private ArrayList<Currency> processBaseCurrResponse(String response) {
        final List<String> resultList = Splitter.on("%%")
                .omitEmptyStrings()
                .trimResults()
                .splitToList(response);
        ArrayList<Currency> currencyList = new ArrayList<>();
        if (!resultList.isEmpty()) {
            if (resultList.get(0).equals("ER")) {
                Toast.makeText(SubusernameFormActivity.this, Util.getPayload(resultList), Toast.LENGTH_SHORT).show();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                finish();
            } else if (resultList.get(0).equals("OK")) {
                String jsonString = Util.getPayload(resultList);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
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
     * Each call creates a new progress dialog and stores it in the shared field. Cancelling it
     * aborts the request but keeps the form open.
     */
    private void addSubusername(final String sessionToken, final String url, String username, String curId, String status, String parentCustIds){
        CustomerRequestClient.addSubusername(this, sessionToken, url, username, curId, status, parentCustIds, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = new ProgressDialog(SubusernameFormActivity.this);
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

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (statusCode == 401) {
                    Util.restartApp(SubusernameFormActivity.this);
                }
                Toast.makeText(SubusernameFormActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // An empty result from Util.getResult counts as success and closes the form. Any
                // other text is shown in an alert, and the form stays open so the input can be
                // corrected.
                String response = Util.getResult(responseString);
                if (response.isEmpty()) {
                    finish();
                } else {
                    Util.showAlertDialog(SubusernameFormActivity.this, response);
                }
            }
        });
    }

    /**
     * Works like addSubusername, but also sends the edited account's id, and it ends the same way:
     * the form closes on an empty result, or an alert shows the returned text.
     */
    private void editSubusername(final String sessionToken, final String url, String subId, String username, String curId, String status, String parentCustIds){
        CustomerRequestClient.editSubusername(this, sessionToken, url, subId, username, curId, status, parentCustIds, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = new ProgressDialog(SubusernameFormActivity.this);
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

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A 401 hands off to Util.restartApp. Every failure also shows the cannot-process
                // toast and leaves the form's input in place.
                if (statusCode == 401) {
                    Util.restartApp(SubusernameFormActivity.this);
                }
                Toast.makeText(SubusernameFormActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                String response = Util.getResult(responseString);
                if (response.isEmpty()) {
                    finish();
                } else {
                    Util.showAlertDialog(SubusernameFormActivity.this, response);
                }
            }
        });
    }

}
