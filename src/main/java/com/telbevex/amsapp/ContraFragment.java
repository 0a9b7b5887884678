/*
 * Builds a form that moves an amount from one account to another (a contra payment) and talks to
 * the server through the request clients. onCreateView reads the session token and server URL from
 * the app's private preferences, wires the views and starts the account load. Once accounts
 * arrive, both account spinners are filled from the same parallel lists, and each selection
 * fetches the currencies of the two chosen accounts and one balance. Every server reply is text
 * split on "%%" whose first token is "OK" or "ER", with the remainder passed to Util.getPayload.
 * The account, currency and submit requests share the ProgressDialog in dialog, while balance
 * lookups use balanceDialog; saving runs validateInput, asks for confirmation, then calls
 * submitContra with ids looked up by spinner position.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telbevex.amsapp.dialog.DatePickerDialogFragment;
import com.telbevex.amsapp.requestclient.CurrencyRequestClient;
import com.telbevex.amsapp.requestclient.CustomerRequestClient;
import com.telbevex.amsapp.requestclient.PaymentRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContraFragment extends Fragment {

    /**
     * Read once in onCreateView and passed, together with url, to every request made by this
     * fragment.
     */
    private String sessionToken;
    private String url;
    /**
     * Shared by the account, currency and submit requests. getValidCustomers and submitContra
     * replace it in onStart, while the currency requests reuse any existing one so that both
     * currency calls sit behind a single dialog.
     */
    private ProgressDialog dialog;
    /**
     * Created by the first balance request and kept for later ones; see getBalance.
     */
    private ProgressDialog balanceDialog;
    private Button dateBtn;
    private Spinner paymentSpinner;
    private Spinner receiveSpinner;
    private Spinner currencySpinner;
    private TextView currencyDesc;
    private EditText amountEdit;
    private EditText remarkEdit;
    private CheckBox stayCheckBox;
    private TextView fromBalance;
    private TextView toBalance;

    /**
     * Parallel lists indexed by position in both account spinners: the shown label, the account id
     * sent to the server, and that account's currency id. processResponse always puts an empty
     * placeholder at index 0, so position 0 in either spinner means no account is chosen.
     */
    private final ArrayList<String> customersName = new ArrayList<>();
    private final ArrayList<String> customersId = new ArrayList<>();
    private final ArrayList<String> customerCurrId = new ArrayList<>();

    /**
     * Parallel lists behind the currency spinner, cleared by getCurrency and grown by one entry
     * per successful currency reply; currenciesRate holds the numeric rate that
     * setupCurrencySpinner divides.
     */
    private final ArrayList<String> currenciesName = new ArrayList<>();
    private final ArrayList<String> currenciesId = new ArrayList<>();
    private final ArrayList<Double> currenciesRate = new ArrayList<>();

    public static ContraFragment newInstance() {
        return new ContraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences mPrefs = getActivity()
                .getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        // Missing keys fall back to an empty string, which is then passed unchanged to the
        // requests.
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        View v = inflater.inflate(R.layout.fragment_contra, container, false);

        dateBtn = v.findViewById(R.id.date_btn);
        // The default text uses the same yyyy-MM-dd shape that the date picker callback writes
        // back, so the button always holds one date format.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        dateBtn.setText(date);
        dateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current button text is handed to the picker so it opens on the date already
                // shown.
                showDatePicker(dateBtn.getText().toString());
            }
        });

        paymentSpinner = v.findViewById(R.id.payment_spinner);
        receiveSpinner = v.findViewById(R.id.receive_spinner);
        currencySpinner = v.findViewById(R.id.currency_spinner);
        currencyDesc = v.findViewById(R.id.currency_desc);
        amountEdit = v.findViewById(R.id.amount_edit);
        remarkEdit = v.findViewById(R.id.remark_edit);
        Button saveBtn = v.findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput()) {
                    // Spinner positions become ids only after confirmation; a position indexes the
                    // parallel lists, so payment position 3 sends customersId.get(3) as the paying
                    // account and the receive position supplies the target.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.payment_entry))
                            .setMessage(getString(R.string.do_you_want_to_submit_this_payment))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    submitContra(customersId.get(paymentSpinner.getSelectedItemPosition())
                                            , customersId.get(receiveSpinner.getSelectedItemPosition())
                                            , currenciesId.get(currencySpinner.getSelectedItemPosition())
                                            , amountEdit.getText().toString()
                                            , dateBtn.getText().toString()
                                            , remarkEdit.getText().toString());
                                }})
                            .setNegativeButton(android.R.string.no, null).show();
                }
            }
        });

        stayCheckBox = v.findViewById(R.id.stay_checkbox);

        fromBalance = v.findViewById(R.id.from_balance);
        toBalance = v.findViewById(R.id.to_balance);

        // Started last, after every view field is assigned, because the reply handlers write to
        // the spinners and balance views.
        getValidCustomers(sessionToken, url);

        return v;
    }

    /**
     * Checks run in order and stop at the first failure with a single toast. Position 0 in either
     * account spinner is the blank placeholder, so it counts as no selection; the amount is only
     * checked for being non-empty, not parsed.
     */
    private boolean validateInput() {
        if (amountEdit.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.amount_cant_be_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (dateBtn.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.date_cant_be_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (receiveSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), getString(R.string.please_select_a_customer), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (paymentSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), getString(R.string.please_select_a_customer), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Loads the account list, then gives each account spinner its own adapter over the same
     * customersName list, plus a listener that fetches currencies and a balance whenever the
     * selection changes. The handlers capture the token and url parameters rather than the fields.
     */
    private void getValidCustomers(final String sessionToken, final String url) {
        CustomerRequestClient.get(getActivity(), sessionToken, url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A 401 restarts the app through Util.restartApp; the toast below is still shown.
                if (statusCode == 401) {
                    Util.restartApp(getActivity());
                }
                Toast.makeText(getActivity(), getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The three customer lists are filled before the adapters are built, so spinner
                // positions line up with the parallel lists.
                processResponse(response);

                ArrayAdapter<String> mPaymentAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                        customersName);
                mPaymentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                paymentSpinner.setAdapter(mPaymentAdapter);
                // Each payment selection looks up both accounts' currency ids, the receive side by
                // its current position, which is the empty placeholder until chosen; the paying
                // account's balance is written into toBalance.
                paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        getCurrency(sessionToken, url, customerCurrId.get(i)
                                , customerCurrId.get(receiveSpinner.getSelectedItemPosition()));

                        getBalance(sessionToken, url, customersId.get(i), toBalance);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                ArrayAdapter<String> mReceiveAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                        customersName);
                mReceiveAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                receiveSpinner.setAdapter(mReceiveAdapter);
                // Mirror of the payment listener: the payment spinner's current position supplies
                // the other currency id, and this account's balance goes to fromBalance.
                receiveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        getCurrency(sessionToken, url, customerCurrId.get(paymentSpinner.getSelectedItemPosition())
                                , customerCurrId.get(i));

                        getBalance(sessionToken, url, customersId.get(i), fromBalance);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onStart() {
                // Cancelling this dialog cancels the account request and closes the whole
                // activity, since the form has nothing to offer without accounts.
                dialog = new ProgressDialog(getActivity());
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        CustomerRequestClient.cancel();
                        getActivity().finish();
                    }
                });
                dialog.show();

            }
        });
    }

    /**
     * Clears the currency lists and requests each non-empty currency id separately; each success
     * appends one entry, so the spinner is built only once two entries exist. With one empty id
     * (the placeholder at position 0) only one request runs, the count stays at 1, and the dialog
     * is closed by the branch that checks the other id. With both ids empty nothing is requested
     * and the lists stay empty.
     */
    private void getCurrency(String sessionToken, String url, final String currId1, final String currId2) {
        currenciesName.clear();
        currenciesId.clear();
        currenciesRate.clear();

        if (!currId1.isEmpty()) {
            CurrencyRequestClient.getSingleCurrency(getActivity(), sessionToken, url, currId1, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (statusCode == 401) {
                        Util.restartApp(getActivity());
                    } else {
                        // Any failure other than 401 closes the activity.
                        getActivity().finish();
                    }
                    Toast.makeText(getActivity(), getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    processCurrency(response);

                    // The two replies can arrive in either order, so entry order follows arrival,
                    // not currId1 then currId2; setupCurrencySpinner later finds each account's
                    // entry by id.
                    if (currenciesName.size() == 2) {
                        setupCurrencySpinner();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    // With no second request this reply is the only one, so the dialog is closed
                    // here.
                    if (currId2.isEmpty()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }

                @Override
                public void onStart() {
                    // An existing dialog, including one left from the account load, is reused, so
                    // when both currency requests start they share one dialog. The cancel listener
                    // is replaced each time so that cancelling stops the currency requests and
                    // closes the activity.
                    if (dialog == null) {
                        dialog = new ProgressDialog(getActivity());
                        dialog.setMessage(getString(R.string.loading));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(true);
                    }
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            CurrencyRequestClient.cancel();
                            getActivity().finish();
                        }
                    });
                    // Avoids calling show on a dialog the other currency request already
                    // displayed.
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }
            });
        }

        // Same steps as the request above with the two ids swapped.
        if (!currId2.isEmpty()) {
            CurrencyRequestClient.getSingleCurrency(getActivity(), sessionToken, url, currId2, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (statusCode == 401) {
                        Util.restartApp(getActivity());
                    } else {
                        getActivity().finish();
                    }
                    Toast.makeText(getActivity(), getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    processCurrency(response);

                    if (currenciesName.size() == 2) {
                        setupCurrencySpinner();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    // With no first request this reply is the only one, so the dialog is closed
                    // here.
                    if (currId1.isEmpty()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }

                @Override
                public void onStart() {
                    if (dialog == null) {
                        dialog = new ProgressDialog(getActivity());
                        dialog.setMessage(getString(R.string.loading));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(true);
                    }
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            CurrencyRequestClient.cancel();
                            getActivity().finish();
                        }
                    });
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * Splits on "%%", dropping empty pieces and trimming each, so "OK%%[...]" becomes ["OK",
     * "[...]"]. An "ER" reply toasts its payload and closes the activity; any other first token
     * leaves the lists untouched.
     */
    private void processResponse(String response) {
        List<String> parsedResponse = Splitter.on("%%")
                .omitEmptyStrings()
                .trimResults()
                .splitToList(response);

        if (!parsedResponse.isEmpty()) {
            if ("ER".equals(parsedResponse.get(0))) {
                Toast.makeText(getActivity(), Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else if ("OK".equals(parsedResponse.get(0))) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    // Cleared and reseeded with an empty placeholder so index 0 is blank in all
                    // three lists and later indices match across them.
                    customersName.clear();
                    customersId.clear();
                    customerCurrId.clear();
                    customersName.add("");
                    customerCurrId.add("");
                    customersId.add("");
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject customer = jsonArray.getJSONObject(n);
                        String status = customer.getString("acc_status");
                        // An account with status "C" is skipped together with all its subaccounts;
                        // open subaccounts follow their parent directly, each filtered by its own
                        // status. Example: parent A open with subaccounts B open and D at "C"
                        // gives position 1 = A and position 2 = B.
                        if (!"C".equals(status)) {
                            customersName.add(customer.getString("acc_login") + " - " + customer.getString("cur_code"));
                            customersId.add(customer.getString("acc_id"));
                            customerCurrId.add(customer.getString("cur_id"));
                            JSONArray subAccountsArray = customer.getJSONArray("subaccounts");
                            for (int m = 0; m < subAccountsArray.length(); m++) {
                                JSONObject subAccount = subAccountsArray.getJSONObject(m);
                                String subStatus = subAccount.getString("acc_status");
                                if (!"C".equals(subStatus)) {
                                    customersName.add(subAccount.getString("acc_login") + " - " + subAccount.getString("cur_code"));
                                    customersId.add(subAccount.getString("acc_id"));
                                    customerCurrId.add(subAccount.getString("cur_id"));
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // On malformed JSON the stack trace is printed and whatever was added before
                    // the error stays in the lists.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Parses one currency object and appends one entry to each currency list; it never clears
     * them, leaving that to getCurrency. The label is the currency text, " - ", then the raw rate
     * string.
     */
    private void processCurrency(String response) {
        List<String> parsedResponse = Splitter.on("%%")
                .omitEmptyStrings()
                .trimResults()
                .splitToList(response);

        if (!parsedResponse.isEmpty()) {
            if ("ER".equals(parsedResponse.get(0))) {
                Toast.makeText(getActivity(), Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else if ("OK".equals(parsedResponse.get(0))) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                        JSONObject jsonObject = new JSONObject(jsonString);

                        currenciesName.add(jsonObject.getString("cur_currency") + " - " + jsonObject.getString("cur_rate"));
                        currenciesId.add(jsonObject.getString("cur_id"));
                        currenciesRate.add(jsonObject.getDouble("cur_rate"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the transfer with ids and raw text as already chosen. Cancelling its dialog only
     * cancels the request and keeps the form open, unlike the loading dialogs.
     */
    private void submitContra(String accId, String accIdTo, String curId, String amount, String date, String remark) {
        PaymentRequestClient.contraPayment(getActivity(), sessionToken, url, accId, accIdTo, curId, amount, date, remark, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (statusCode == 401) {
                    Util.restartApp(getActivity());
                }
                Toast.makeText(getActivity(), getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Hides the soft keyboard from the focused view; skipped when nothing has focus.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                // An empty result from Util.getResult is treated as success; anything else is
                // shown in an alert and the form is left as it is.
                String result = Util.getResult(response);
                if (result.isEmpty()) {
                    // With the stay box checked the form is kept for another entry: amount and
                    // remark are cleared, accounts, currency and date stay, and both balances are
                    // refreshed with the same view mapping as the spinner listeners.
                    if (stayCheckBox.isChecked()) {
                        amountEdit.setText("");
                        remarkEdit.setText("");
                        Toast.makeText(getActivity(), getString(R.string.request_successful), Toast.LENGTH_SHORT).show();
                        getBalance(sessionToken, url, customersId.get(paymentSpinner.getSelectedItemPosition()), toBalance);
                        getBalance(sessionToken, url, customersId.get(receiveSpinner.getSelectedItemPosition()), fromBalance);
                    } else {
                        getActivity().finish();
                    }
                } else {
                    Util.showAlertDialog(getActivity(), result);
                }
            }

            @Override
            public void onStart() {
                dialog = new ProgressDialog(getActivity());
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        PaymentRequestClient.cancel();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Builds the currency spinner over currenciesName and shows the conversion between the two
     * accounts' currencies, finding each account's entry by id with indexOf because entries are in
     * arrival order.
     */
    private void setupCurrencySpinner() {
        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                currenciesName);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currencySpinner.setAdapter(mAdapter);
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String fromCurId = customerCurrId.get(paymentSpinner.getSelectedItemPosition());
                String toCurrId = customerCurrId.get(receiveSpinner.getSelectedItemPosition());
                int fromCurrIndex = currenciesId.indexOf(fromCurId);
                int toCurrIndex = currenciesId.indexOf(toCurrId);
                // Ratios are rounded to two decimals by scaling by 100, rounding and dividing.
                // Example: paying rate 3.0, receiving rate 2.0; picking the paying currency gives
                // 1.5 and "/ 1.5 X 1.00", picking the other gives 0.666… → 66.67 → 67 → 0.67 and
                // "/ 1.00 X 0.67". When both accounts share one currency id, indexOf finds the
                // first entry for both, so position 0 shows 1.0 and position 1 matches neither
                // branch, leaving the text unchanged.
                if (i == fromCurrIndex) {
                    double rate = currenciesRate.get(fromCurrIndex) / currenciesRate.get(toCurrIndex);
                    double result = (double) Math.round(rate*100)/100;
                    currencyDesc.setText("/ " + result + " X 1.00");
                } else if (i == toCurrIndex) {
                    double rate = currenciesRate.get(toCurrIndex) / currenciesRate.get(fromCurrIndex);
                    double result = (double) Math.round(rate*100)/100;
                    currencyDesc.setText("/ 1.00 X " + result);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Looks up one account's balance and writes the balance_is text plus the reply payload into
     * the given view. An empty id (the placeholder) or "0" skips the request and shows 0 directly.
     */
    private void getBalance(String sessionToken, String url, String accId, final TextView textView) {
        if (!accId.isEmpty() && !accId.equals("0")) {
            PaymentRequestClient.getBalance(getActivity(), sessionToken, url, accId, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Toast.makeText(getActivity(), getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
                    // A 401 restarts the app after the toast.
                    if (statusCode == 401) {
                        Util.restartApp(getActivity());
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    // processBalanceResponse yields the literal "Error" for an "ER" or
                    // unrecognised reply, and that text is what the view then shows.
                    String balance = processBalanceResponse(response);
                    textView.setText(getString(R.string.balance_is) + balance);
                }

                @Override
                public void onStart() {
                    // Balance requests use their own balanceDialog, kept across calls, so they do not
                    // interfere with the shared dialog used by the customer and currency loads.
                    if (balanceDialog == null) {
                        balanceDialog = new ProgressDialog(getActivity());
                        balanceDialog.setMessage(getString(R.string.loading));
                        balanceDialog.setIndeterminate(true);
                        balanceDialog.setCancelable(true);
                        balanceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                PaymentRequestClient.cancel();
                            }
                        });
                    }

                    if (!balanceDialog.isShowing()) {
                        balanceDialog.show();
                    }
                }

                @Override
                public void onFinish() {
                    // onFinish runs after success or failure, so the dialog is dismissed either
                    // way; when two balance requests overlap, the first to finish closes the
                    // shared dialog.
                    if (balanceDialog != null && balanceDialog.isShowing()) {
                        balanceDialog.dismiss();
                    }
                }
            });
        } else {
            textView.setText(getString(R.string.balance_is) + " 0");
        }
    }

    /**
     * Returns the payload of an "OK" reply; an "ER" reply also toasts its payload, and an empty or
     * unknown reply returns "Error" without a toast.
     */
    private String processBalanceResponse(String response) {
        List<String> parsedResponse = Splitter.on("%%")
                .omitEmptyStrings()
                .trimResults()
                .splitToList(response);

        if (!parsedResponse.isEmpty()) {
            if ("ER".equals(parsedResponse.get(0))) {
                Toast.makeText(getActivity(), Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                return "Error";
            } else if ("OK".equals(parsedResponse.get(0))) {
                return Util.getPayload(parsedResponse);
            }
        }
        return "Error";
    }

    /**
     * Removes any date dialog already shown under the "date_dialog" tag, adds the transaction to
     * the back stack, and opens a picker seeded with the current button text.
     */
    private void showDatePicker(String date) {
        FragmentTransaction ft =
                getChildFragmentManager().beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag("date_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance(date);
        newFragment.setListener(new DatePickerDialogFragment.DatePickerListener() {
            @Override
            public void setOnDatePicked(int year, int month, int day) {
                // The picked month is treated as zero-based, so one is added; month and day are
                // zero-padded to two digits, e.g. month index 8 and day 3 become "09" and "03",
                // matching the default yyyy-MM-dd text.
                dateBtn.setText(year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day));
            }
        });
        newFragment.show(ft, "date_dialog");
    }
}
