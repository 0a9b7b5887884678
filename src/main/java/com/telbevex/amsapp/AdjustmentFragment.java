/*
 * Lets the user record a receive, payment, win or lose adjustment against a customer account,
 * dated by a picker, and shows the account's balance. On view creation it reads the session token
 * and server url from shared preferences, fills the transaction spinner, sets the date button to
 * today and requests the customer list. The customer reply fills two index-paired lists that back
 * the customer spinner, and picking an entry fetches that account's balance. Saving validates the
 * form, asks for confirmation and submits; on success it either clears the form and refreshes the
 * balance or finishes the activity.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telbevex.amsapp.dialog.DatePickerDialogFragment;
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

/**
 * Every request handler runs on callbacks from the HTTP library and touches the views assigned in
 * onCreateView, so the views must exist before any request is started.
 */
public class AdjustmentFragment extends Fragment {
	
	private EditText amountEdit;
	private EditText remarkEdit;
	private CheckBox stayCheckBox;
	private Spinner customerSpinner;
	private TextView customerBalance;
	/**
	 * Shared by the customer load and the submit: each onStart replaces it with a new dialog, and
	 * the failure and success handlers dismiss whichever one is current.
	 */
	private ProgressDialog dialog;
	/**
	 * Created once on the first balance request and reused for later ones, so overlapping requests
	 * show a single dialog.
	 */
	private ProgressDialog balanceDialog;
	private Spinner transactionSpinner;
	/**
	 * Both values are read once in onCreateView, default to an empty string when missing, and are
	 * passed to every request.
	 */
	private String sessionToken;
	private String url;
	private Button dateBtn;

	/**
	 * Paired with customersId by index. Index 0 holds a blank placeholder, so spinner position 0
	 * means that no customer is chosen.
	 */
	private final ArrayList<String> customersName = new ArrayList<String>();
	private final ArrayList<String> customersId = new ArrayList<String>();
	private final ArrayList<String> transactionTypeList = new ArrayList<String>();
	private final ArrayList<String> transactionCodeList = new ArrayList<String>();

	public static AdjustmentFragment newInstance() {
		return new AdjustmentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The preferences file is named after the app's package, so every screen reading it with
		// the same name sees the same token and url.
		SharedPreferences mPrefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
		sessionToken = mPrefs.getString("session_id", "");
		url = mPrefs.getString("url", "");
		
		final View v = inflater.inflate(R.layout.fragment_adjustment, container, false);
		
		dateBtn = (Button) v.findViewById(R.id.date_btn);
		// Uses the same year-month-day layout with zero-padded fields that the date picker
		// callback writes.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		dateBtn.setText(date);
		
		dateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Passing the current text makes the picker open on the date already shown.
				showDatePicker(dateBtn.getText().toString());
			}
		});
		customerSpinner = (Spinner) v.findViewById(R.id.customer_spinner);
		transactionSpinner = (Spinner) v.findViewById(R.id.transaction_spinner);
		// These labels and the codes below are paired by index. Reordering one list without the
		// other sends the wrong transaction code. Both are refilled whenever the view is recreated.
		transactionTypeList.clear();
		transactionCodeList.clear();
		transactionTypeList.add(getString(R.string.receive));
		transactionTypeList.add(getString(R.string.payment));
		transactionTypeList.add(getString(R.string.win));
		transactionTypeList.add(getString(R.string.lose));
		
		transactionCodeList.add("R");
		transactionCodeList.add("P");
		transactionCodeList.add("W");
		transactionCodeList.add("L");
		
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, transactionTypeList);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		transactionSpinner.setAdapter(mAdapter);
		
		amountEdit = (EditText) v.findViewById(R.id.amount_edit);
		remarkEdit = (EditText) v.findViewById(R.id.remark_edit);
		
		Button saveBtn = (Button) v.findViewById(R.id.save_btn);
		
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(validateInput()) {
										
					new AlertDialog.Builder(getActivity())
			        .setTitle(getResources().getString(R.string.payment_entry))
			        .setMessage(getResources().getString(R.string.do_you_want_to_submit))
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	// The indexes are read when Yes is tapped, not when Save was pressed.
			            	// Each position is mapped through the paired lists, so the second
			            	// transaction label (index 1) sends "P".
			            	submitAdj(sessionToken, url, customersId.get(customerSpinner.getSelectedItemPosition()),
			    					amountEdit.getText().toString(), transactionCodeList.get(transactionSpinner.getSelectedItemPosition()),
			    					dateBtn.getText().toString(), remarkEdit.getText().toString());
			            }})
			        .setNegativeButton(android.R.string.no, null).show();
					
				}
			}
		});

		stayCheckBox = (CheckBox) v.findViewById(R.id.stay_checkbox);
		customerBalance = (TextView) v.findViewById(R.id.customer_balance);

		// Started last because its callbacks use customerSpinner and customerBalance, which must
		// already be assigned.
		getValidCustomers(sessionToken, url);

		return v;
	}

	
	private void showDatePicker(String date) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Fragment prev = getChildFragmentManager().findFragmentByTag("date_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance(date);

		newFragment.setListener(new DatePickerDialogFragment.DatePickerListener() {

			@Override
			public void setOnDatePicked(int year, int monthOfYear,
					int dayOfMonth) {

				// monthOfYear is zero-based, so 1 is added; %02d pads month and day, so month
				// index 2 and day 5 give "-03-05".
				dateBtn.setText("" + year + "-"
						+ String.format("%02d", monthOfYear + 1) + "-"
						+ String.format("%02d", dayOfMonth));
			}
		});
		newFragment.show(ft, "date_dialog");
	}

	/**
	 * Checks amount, then date, then customer; the first failing check shows its toast and stops.
	 */
	private boolean validateInput() {
		if(amountEdit.getText().toString().isEmpty()) {
			Toast.makeText(getActivity(), R.string.amount_cant_be_empty, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if(dateBtn.getText().toString().isEmpty()) {
			Toast.makeText(getActivity(), R.string.date_cant_be_empty, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// Position 0 is the blank placeholder that processResponse puts first.
		if(customerSpinner.getSelectedItemPosition() == 0) {
			Toast.makeText(getActivity(), R.string.please_select_a_customer, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void submitAdj(final String sessionToken, final String url, String accId, String amount,
			String type, String date, String remark) {
		
		PaymentRequestClient.adjustPayment(getActivity(), sessionToken, url, accId, amount, type,
				date, remark, new TextHttpResponseHandler() {
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						Toast.makeText(getActivity(), R.string.cant_process_your_request, Toast.LENGTH_SHORT).show();
						// A 401 status ends the session by restarting the app through Util.
						if(statusCode == 401) {
							Util.restartApp(getActivity());
						}
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						
						// An empty string from Util.getResult counts as success; any other text is
						// shown to the user in an alert.
						String response = Util.getResult(responseString);
						if(response.isEmpty()) {
							if(stayCheckBox.isChecked()) {
								amountEdit.setText("");
								remarkEdit.setText("");
								Toast.makeText(getActivity(), getString(R.string.request_successful), Toast.LENGTH_SHORT).show();
								// Refreshes the balance for the customer who is still selected,
								// since the form is kept open.
								getBalance(sessionToken, url, customersId.get(customerSpinner.getSelectedItemPosition()),
										customerBalance);

							} else {
								// Without the stay box checked, a successful submit closes the
								// whole host activity.
								getActivity().finish();
							}
						} else {
							Util.showAlertDialog(getActivity(), response);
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
			    				// Cancelling the dialog aborts the payment request through the
			    				// client.
			    				PaymentRequestClient.cancel();
			    			}
			    		});
						dialog.show();
					}
				});
	}

	private void getValidCustomers(final String sessionToken, final String url) {
		CustomerRequestClient.get(getActivity(), sessionToken, url, 
				new TextHttpResponseHandler() {
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

						Toast.makeText(getActivity(), R.string.failed_to_retrieve_information, Toast.LENGTH_SHORT).show();

						if(statusCode == 401) {
							Util.restartApp(getActivity());
						}
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {

						// The lists are refilled before the adapter is built so the adapter sees
						// the new entries.
						processResponse(responseString);

						ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(),
								android.R.layout.simple_spinner_item, customersName);
						mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						customerSpinner.setAdapter(mAdapter);

						// The listener is attached only after the adapter is set, so balances are
						// fetched only for customers from this reply.
						customerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent, View view, 
									int position, long id) {
								// At position 0 the id is empty, so getBalance shows zero without
								// a request.
								getBalance(sessionToken, url, customersId.get(position),
										customerBalance);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});

						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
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
								CustomerRequestClient.cancel();
								// Cancelling the customer load also closes the activity, since no
								// customer could be chosen.
								getActivity().finish();
							}
						});
						dialog.show();
					}
				});
	}

	private void processResponse(String response) {
		// The response has the form "<code>%%<payload>". Empty pieces are dropped and the rest are
		// trimmed, so "OK%%[...]" splits into ["OK", "[...]"]. A lone "ER" gives an empty
		// message.
		List<String> parsedResponse = Splitter.on("%%")
				.omitEmptyStrings().trimResults().splitToList(response);
		if (!parsedResponse.isEmpty()) {
			if (parsedResponse.get(0).equals("ER")) {
				Toast.makeText(getActivity(), Util.getPayload(parsedResponse),
						Toast.LENGTH_SHORT).show();

			} else if (parsedResponse.get(0).equals("OK")) {

				String jsonString = Util.getPayload(parsedResponse);
				try {
					// Clearing and reseeding with the blank entry keeps repeated loads from
					// duplicating customers and keeps the placeholder at index 0.
					customersName.clear();
					customersId.clear();
					customersName.add("");
					customersId.add("");
					JSONArray jsonArray = new JSONArray(jsonString);

					for (int n = 0; n < jsonArray.length(); n++) {
						JSONObject group = jsonArray.getJSONObject(n);

						String status = group.getString("acc_status");

						// An account whose acc_status is "C" is left out together with all of its
						// subaccounts. For a parent with status "A" that has subaccounts "A" and
						// "C", the parent and the first subaccount are added.
						if (!status.equals("C")) {

							customersName.add(group.getString("acc_login"));
							customersId.add(group.getString("acc_id"));
							
							// subaccount
							JSONArray subJsonArray = group.getJSONArray("subaccounts");
							for (int m = 0; m < subJsonArray.length(); m++) {
								JSONObject subgroup = subJsonArray.getJSONObject(m);
								
								String subStatus = subgroup.getString("acc_status");

								if (!subStatus.equals("C")) {
									
									customersName.add(subgroup.getString("acc_login"));
									customersId.add(subgroup.getString("acc_id"));
								}
							}
						}

					}
				} catch (JSONException e) {
					// On a JSON error the lists keep the entries added before it, and the spinner
					// is still built from them.
					e.printStackTrace();
				}

			}
		}
	}

	private void getBalance(final String sessionToken, final String url, String accId, final TextView textView) {
		// An empty id (the placeholder) or "0" shows " 0" at once and sends no request.
		if(!accId.isEmpty() && !accId.equals("0")) {
			
			PaymentRequestClient.getBalance(getActivity(), sessionToken,
					url, accId,
					new TextHttpResponseHandler() {
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString,
								Throwable throwable) {
							Toast.makeText(
									getActivity(),
									getString(R.string.failed_to_retrieve_information),
									Toast.LENGTH_SHORT).show();
							if(statusCode == 401) {
								Util.restartApp(getActivity());
							}
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							String balance = processBalanceResponse(responseString);
							// The text appended after the label is the OK payload, or "Error" for
							// any other reply.
							textView.setText(getString(R.string.balance_is) + balance);
						}
						
						@Override
						public void onStart() {
							if (balanceDialog == null) {
								balanceDialog = new ProgressDialog(getActivity());
								balanceDialog.setMessage(getString(R.string.loading));
								balanceDialog.setIndeterminate(true);
								balanceDialog.setCancelable(true);
								balanceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(
											DialogInterface dialogInterface) {
										PaymentRequestClient.cancel();
									}
								});
							}
							// Showing only when hidden stops the same dialog from being shown
							// twice while requests overlap.
							if (!balanceDialog.isShowing()) {
								balanceDialog.show();
							}
						}
						
						@Override
						public void onFinish() {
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
	 * Splits the reply the same way as processResponse. For "OK" it returns the payload. For "ER"
	 * it toasts the payload and returns "Error", which is also what an empty or unknown reply
	 * gives.
	 */
	private String processBalanceResponse(String response) {
		List<String> parsedResponse = Splitter.on("%%")
				.omitEmptyStrings().trimResults().splitToList(response);
		if (!parsedResponse.isEmpty()) {
			if ("ER".equals(parsedResponse.get(0))) {
				Toast.makeText(getActivity(), Util.getPayload(parsedResponse),
						Toast.LENGTH_SHORT).show();
			} else if ("OK".equals(parsedResponse.get(0))) {
				return Util.getPayload(parsedResponse);
			}
		}
		return "Error";

	}
	
}
