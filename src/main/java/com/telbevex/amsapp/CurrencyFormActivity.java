/*
 * Shows a form that creates, edits or deletes one currency record on the server. onCreate reads
 * the session token and server url from shared preferences. When an existing record is passed in,
 * it fills the fields from the intent extras. It then starts two loads at once: currency codes for
 * the first spinner and sites for the second. Save validates the input and then either adds or
 * edits, depending on whether curId was set. Add, edit and delete each finish the activity when
 * the server result is empty, and otherwise show the returned text in an alert.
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

import com.telbevex.amsapp.requestclient.CurrencyRequestClient;
import com.telbevex.amsapp.requestclient.SiteRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyFormActivity extends AppCompatActivity {

    /**
     * curId stays null for a new record and selects the add path on save; existingCurCode and
     * existingDomainId are kept only so the spinners can be preselected once their lists arrive.
     */
    private String sessionToken, url, curId, existingCurCode, existingDomainId;
    /**
     * One dialog field is shared by every request: the code load creates it only if none exists,
     * while add, edit and delete replace it in their onStart, so dismiss calls always act on the
     * latest one.
     */
    private ProgressDialog dialog;
    private Spinner currencySpinner, domainSpinner;
    private ArrayList<String> currencyList;
    /**
     * siteNames and siteIds are parallel lists: the spinner position i shows siteNames[i] and
     * saves siteIds[i], with index 0 always the blank entry whose id is 0.
     */
    private final ArrayList<String> siteNames = new ArrayList<>();
    private final ArrayList<Integer> siteIds = new ArrayList<>();
    private EditText nameView, descriptionView, rateView;
    /**
     * Each flag is set by its load's success handler; whichever load succeeds second sees the
     * other flag and dismisses the dialog the code load opened.
     */
    private boolean currencyCodeReady, domainSiteReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // styling
        setContentView(R.layout.activity_currency_form);
        //noinspection ConstantConditions
        getSupportActionBar().setTitle(R.string.currency_form);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The preferences file is named after the package; missing keys fall back to an empty
        // token and url.
        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        currencySpinner = (Spinner) findViewById(R.id.currency_spinner);
        domainSpinner = (Spinner) findViewById(R.id.site_spinner);
        nameView = (EditText) findViewById(R.id.currency_name);
        descriptionView = (EditText) findViewById(R.id.currency_desc);
        rateView = (EditText) findViewById(R.id.currency_rate);

        Button saveBtn = (Button) findViewById(R.id.save_btn);
        //noinspection ConstantConditions
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInputValid()) {
                    // curId is null only when no extras or no cur_id extra arrived, so that case
                    // posts a new currency and every other case edits.
                    if (curId == null) {
                        addCurrency(
                                sessionToken, url,
                                (String) currencySpinner.getSelectedItem(),
                                nameView.getText().toString(),
                                siteIds.get(domainSpinner.getSelectedItemPosition()) + "",
                                descriptionView.getText().toString(),
                                rateView.getText().toString()
                        );
                    } else {
                        editCurrency(
                                sessionToken, url, curId,
                                (String) currencySpinner.getSelectedItem(),
                                nameView.getText().toString(),
                                siteIds.get(domainSpinner.getSelectedItemPosition()) + "",
                                descriptionView.getText().toString(),
                                rateView.getText().toString()
                        );
                    }
                }
            }
        });

        Button deleteBtn = (Button) findViewById(R.id.delete_btn);
        // Hidden by default and shown below only for a record with a non-empty id, so new entries
        // cannot be deleted.
        deleteBtn.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            curId = extras.getString("cur_id");
            existingCurCode = extras.getString("cur_code");
            String curCurrency = extras.getString("cur_currency");
            nameView.setText(curCurrency);

            existingDomainId = extras.getString("accd_id");
            // A null, empty or "0" site id means the record has no site, so the picker and its
            // title are hidden; its selection stays on position 0, and save then sends site id
            // "0".
            if (existingDomainId == null || existingDomainId.length() == 0 || existingDomainId.equals("0") ) {
                domainSpinner.setVisibility(View.GONE);
                findViewById(R.id.site_title).setVisibility(View.GONE);
            }

            String curDesc = extras.getString("cur_desc");
            descriptionView.setText(curDesc);

            String curRate = extras.getString("cur_rate");
            rateView.setText(curRate);

            if (curId != null && !curId.isEmpty()){
                deleteBtn.setVisibility(View.VISIBLE);

                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteCurrency(sessionToken, url, curId);
                    }
                });
            }
        }

        // Both requests run at once and may finish in either order, which is why readiness is
        // tracked by the two flags instead of by call order.
        getCurrencyCodes(sessionToken, url);
        getSiteDomain(sessionToken, url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes the form without saving.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both checks always run, so an invalid rate and an empty name each show their own toast. A
     * rate such as "1.25" passes, while "" or "abc" makes parseDouble throw.
     */
    private boolean isInputValid(){
        boolean isValid = true;

        try {
            Double.parseDouble(rateView.getText().toString());
        } catch (NumberFormatException e){
            Toast.makeText(this, R.string.invalid_rate, Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        if (nameView.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.currency_name_cant_be_empty, Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        return isValid;
    }

    private void getCurrencyCodes(String sessionToken, String url){
        CurrencyRequestClient.getCurrencyCodes(this, sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                // The dialog is reused when one already exists, so repeated starts do not stack
                // dialogs.
                if (dialog == null) {
                    dialog = new ProgressDialog(CurrencyFormActivity.this);
                    dialog.setMessage(getString(R.string.loading));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the dialog asks CurrencyRequestClient to cancel its
                            // pending requests.
                            CurrencyRequestClient.cancel();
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

                // A 401 restarts the app because the session is no longer accepted; any other
                // failure closes the form, since it cannot be filled without the code list.
                if (statusCode == 401){
                    Util.restartApp(CurrencyFormActivity.this);
                } else {
                    finish();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                currencyCodeReady = true;
                // The dialog closes here only if the site load has already succeeded; otherwise
                // that load's handler closes it.
                if (domainSiteReady && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                currencyList = processCurrencyCode(responseString);
                ArrayAdapter<String> mAdapter = new ArrayAdapter<>(CurrencyFormActivity.this, android.R.layout.simple_spinner_item, currencyList);
                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                currencySpinner.setAdapter(mAdapter);

                if (existingCurCode != null) {
                    // The stored code is looked up by its position in the freshly built list, so
                    // the spinner opens on the record's current code.
                    currencySpinner.setSelection(currencyList.indexOf(existingCurCode));
                }
            }
        });
    }

    private void addCurrency(String sessionToken, String url, String curCode, String curName, String siteId, String curDesc, String curRate) {
        CurrencyRequestClient.addNewCurrency(this, sessionToken, url, curCode, curName, siteId, curDesc, curRate, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                // A fresh dialog is created for each save, replacing whatever the shared field
                // held.
                dialog = new ProgressDialog(CurrencyFormActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        CurrencyRequestClient.cancel();
                    }
                });
                dialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // A 401 starts an app restart, and the toast below is still shown afterwards.
                if (statusCode == 401){
                    Util.restartApp(CurrencyFormActivity.this);
                }

                Toast.makeText( CurrencyFormActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Util.getResult's output decides the outcome: an empty string counts as success
                // and closes the form, while any text is shown to the user and keeps the form
                // open.
                String response = Util.getResult(responseString);

                if (response.isEmpty()) {
                    finish();
                } else {
                    Util.showAlertDialog(CurrencyFormActivity.this, response);
                }
            }
        });
    }

    private void editCurrency(String sessionToken, String url, String curId, String curCode, String curName, String siteId, String curDesc, String curRate) {
        CurrencyRequestClient.editCurrency(this, sessionToken, url, curId, curCode, curName, siteId, curDesc, curRate, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                // The edit request uses the same dialog setup as add and also replaces the shared
                // field.
                dialog = new ProgressDialog(CurrencyFormActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        CurrencyRequestClient.cancel();
                    }
                });
                dialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Here the toast comes before the 401 check, so it is queued before any restart
                // begins.
                Toast.makeText( CurrencyFormActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();

                if (statusCode == 401){
                    Util.restartApp(CurrencyFormActivity.this);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // As in add, an empty result closes the form and any other text is shown in an
                // alert.
                String response = Util.getResult(responseString);

                if (response.isEmpty()) {
                    finish();
                } else {
                    Util.showAlertDialog(CurrencyFormActivity.this, response);
                }
            }
        });
    }

    private void deleteCurrency(String sessionToken, String url, String curId) {
        // Only the record id is sent; the form fields are ignored for deletion.
        CurrencyRequestClient.deleteCurrency(this, sessionToken, url, curId, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = new ProgressDialog(CurrencyFormActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        CurrencyRequestClient.cancel();
                    }
                });
                dialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (statusCode == 401){
                    Util.restartApp(CurrencyFormActivity.this);
                }

                Toast.makeText( CurrencyFormActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                String response = Util.getResult(responseString);

                // An empty result means the record is gone, so the form closes; any other text
                // keeps it open with an alert.
                if (response.isEmpty()) {
                    finish();
                } else {
                    Util.showAlertDialog(CurrencyFormActivity.this, response);
                }
            }
        });
    }


    private void getSiteDomain(String sessionToken, String url) {
        // No dialog is opened here; the loading dialog comes from the currency code request
        // started just before.
        SiteRequestClient.get(CurrencyFormActivity.this, sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // As with the code list, any other failure closes the form, since a save needs
                // the site list.
                if (statusCode == 401){
                    Util.restartApp(CurrencyFormActivity.this);
                } else {
                    finish();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                domainSiteReady = true;
                if (currencyCodeReady && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Both lists are cleared first so that a repeated success cannot append duplicate
                // sites or shift ids against names.
                siteIds.clear();
                siteNames.clear();

                // blank first entry standing for no site (id 0)
                siteIds.add(0);
                siteNames.add("");

                // processSiteDomain appends to the same two lists after the blank entry, which
                // keeps names and ids at matching indexes.
                processSiteDomain(responseString);

                ArrayAdapter<String> mAdapter = new ArrayAdapter<>(CurrencyFormActivity.this, android.R.layout.simple_spinner_item, siteNames);
                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                domainSpinner.setAdapter(mAdapter);

                if (existingDomainId != null && !existingDomainId.isEmpty()) {
                    // The stored id is parsed to an Integer and looked up in siteIds; for example
                    // "7" with siteIds [0, 3, 7] selects position 2.
                    domainSpinner.setSelection(siteIds.indexOf(Integer.parseInt(existingDomainId)));
                }
            }
        });
    }

    /**
     * The response is split on "%%", trimmed, and empty parts are dropped. If the first part is
     * "ER", the second is shown as a toast. If it is "OK", the second is a JSON array of code
     * strings; for example OK%%["USD","EUR"] gives [USD, EUR]. Any other header or a JSON error
     * returns an empty list.
     */
    private ArrayList<String> processCurrencyCode(String response) {
        List<String> parsedResponse = Splitter.on("%%")
                .omitEmptyStrings()
                .trimResults()
                .splitToList(response);
        ArrayList<String> currencyList = new ArrayList<>();
        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    // Each array element is read as a string and appended in server order, which
                    // fixes the spinner order.
                    for (int n = 0; n < jsonArray.length(); n++) {
                        currencyList.add(jsonArray.getString(n));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return currencyList;
    }

    /**
     * Uses the same "%%" framing as processCurrencyCode, but writes straight into siteIds and
     * siteNames instead of returning a list.
     */
    private void processSiteDomain(String response) {
        List<String> parsedResponse = Splitter.on("%%")
                .omitEmptyStrings()
                .trimResults()
                .splitToList(response);

        if(!parsedResponse.isEmpty()) {
            if(parsedResponse.get(0).equals("ER")) {
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            } else if(parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int n = 0; n < jsonArray.length(); n++)
                    {
                        JSONObject siteObject = jsonArray.getJSONObject(n);
                        // accd_id arrives as a string and is parsed to an int so later lookups by
                        // Integer value can find it; the name is added at the same step to keep
                        // both lists aligned.
                        siteIds.add(Integer.parseInt(siteObject.getString("accd_id")));
                        siteNames.add(siteObject.getString("accd_name"));
                    }
                } catch (JSONException e) {
                    // On a JSON error partway through, the entries already appended stay in both
                    // lists.
                    e.printStackTrace();
                }
            }
        }
    }
}
