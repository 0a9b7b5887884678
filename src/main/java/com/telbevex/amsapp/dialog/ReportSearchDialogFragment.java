/*
 * A search dialog that collects a from/to date range and a set of currencies for a report, then
 * passes them to a DialogListener. onCreate reads the values given to newInstance. onCreateView
 * puts the dates on two buttons, reads the session token and server url from shared preferences,
 * and starts a currency request. That request's handler fills the multi-select spinner and
 * preselects the ids given in curIds. The chosen ids are kept as a comma-joined string in
 * selectedIdString and sent when search is pressed, so setListener must be called before that
 * click.
 */
package com.telbevex.amsapp.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.telbevex.amsapp.R;
import com.telbevex.amsapp.model.Currency;
import com.telbevex.amsapp.requestclient.CurrencyRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;
import com.thomashaertel.widget.MultiSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportSearchDialogFragment extends DialogFragment {

	private Button fromBtn;
	private Button toBtn;
	private ProgressDialog dialog;
	private MultiSpinner currencySpinner;
	/**
	 * Parallel to the spinner entries: position n in the spinner's selection array maps to
	 * currIds.get(n).
	 */
	private final ArrayList<String> currIds = new ArrayList<String>();
	private ArrayList<Currency> currList = new ArrayList<Currency>();
	/**
	 * Comma-joined ids of the checked currencies: those preselected from curIds, then those the
	 * user chooses.
	 */
	private String selectedIdString = "";
	private DialogListener mListener;
	/**
	 * The three values come from the arguments in onCreate; fromDate and toDate only seed the
	 * button text, and curIds is the comma-separated id list to preselect.
	 */
	private String fromDate;
	private String toDate;
	private String curIds;

	/**
	 * The values go into the arguments Bundle rather than into fields, so they are still available
	 * when the system recreates the fragment.
	 */
	public static ReportSearchDialogFragment newInstance(String fromDate,
			String toDate, String curIds) {
		ReportSearchDialogFragment f = new ReportSearchDialogFragment();
		Bundle args = new Bundle();
		args.putString("fromDate", fromDate);
		args.putString("toDate", toDate);
		args.putString("curIds", curIds);
		f.setArguments(args);

		return f;
	}

	public void setListener(DialogListener listener) {
		mListener = listener;
	}

	public interface DialogListener {
		void onSearchBtnClicked(String fromDate, String toDate, String curIds);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fromDate = getArguments().getString("fromDate");
		this.toDate = getArguments().getString("toDate");
		this.curIds = getArguments().getString("curIds");
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.dialog_fragment_customer_report_search, container,
				false);
		// The preferences are keyed by package name; a missing token or url comes back as "", and
		// that value is still sent with the request.
		SharedPreferences mPrefs = getActivity().getSharedPreferences(
				getActivity().getPackageName(), Context.MODE_PRIVATE);
		String sessionToken = mPrefs.getString("session_id", "");
		String url = mPrefs.getString("url", "");
		fromBtn = (Button) v.findViewById(R.id.from_btn);
		fromBtn.setText(this.fromDate);
		fromBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFromDatePicker(fromBtn.getText().toString());
			}
		});
		toBtn = (Button) v.findViewById(R.id.to_btn);
		toBtn.setText(this.toDate);
		toBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToDatePicker(toBtn.getText().toString());
			}
		});
		currencySpinner = (MultiSpinner) v
				.findViewById(R.id.currency_multi_spinner);
		Button searchBtn = (Button) v.findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button text is the source of truth for the dates; only the first missing
				// date is reported, and an empty currency selection is not checked, so "" can be
				// sent as the ids.
				if (fromBtn.getText().toString().isEmpty()) {
					Toast.makeText(getActivity(),
							getString(R.string.please_select_from_date),
							Toast.LENGTH_SHORT).show();
					return;
				} else if (toBtn.getText().toString().isEmpty()) {
					Toast.makeText(getActivity(),
							getString(R.string.please_select_to_date),
							Toast.LENGTH_SHORT).show();
					return;
				}
				mListener.onSearchBtnClicked(fromBtn.getText().toString(),
						toBtn.getText().toString(), selectedIdString);
			}
		});
		// This runs on every onCreateView, so each view recreation reloads the currencies.
		getBaseCurrency(sessionToken, url);
		return v;
	}

	/**
	 * The loading dialog and the currency request go with the view, as when the screen is rotated
	 * while it loads; onCreateView starts them again.
	 */
	@Override
	public void onDestroyView() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		CurrencyRequestClient.cancel();
		super.onDestroyView();
	}

	/**
	 * onStart shows the progress dialog, onSuccess fills the spinner, and onFailure closes both
	 * the progress dialog and this dialog; on a 401 it also restarts the app before showing the
	 * failure toast.
	 */
	private void getBaseCurrency(String sessionToken, final String url) {
		CurrencyRequestClient.get(getActivity(), sessionToken, url, true,
				new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						if (statusCode == 401) {
							Util.restartApp(getActivity());
						}
						dismiss();
						Toast.makeText(getActivity(),
								getString(R.string.failed_to_retrieve_information),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						// On an "ER" response, processBaseCurrResponse has already dismissed this
						// dialog and returns an empty list, so the spinner below gets an empty
						// adapter.
						currList = processBaseCurrResponse(responseString);
						ArrayList<String> currSpinnerContent = new ArrayList<String>();
						// Rebuilt on each load, so a second load keeps the ids in line with the
						// spinner entries.
						currIds.clear();
						for (Currency curr : currList) {
							currSpinnerContent.add(curr.getCurrency());
							currIds.add(String.valueOf(curr.getId()));
						}
						ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
								getActivity(),
								android.R.layout.simple_spinner_item,
								currSpinnerContent);
						mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						currencySpinner.setAdapter(mAdapter, false,
								new MultiSpinner.MultiSpinnerListener() {
									@Override
									public void onItemsSelected(boolean[] selected) {
										ArrayList<String> selectedIds = new ArrayList<String>();
										if (selected != null && selected.length > 0) {
											for (int n = 0; n < selected.length; n++) {
												if (selected[n]) {
													selectedIds.add(currIds
															.get(n));
												}
											}
										}
										selectedIdString = Joiner.on(",").join(
												selectedIds);
									}
								});
						// Pre-select the currencies passed in as a comma-separated id list
						if (curIds != null && !curIds.isEmpty()) {
							// For "7,,42", the empty piece is dropped, leaving [7, 42]; if 42 is
							// not among the loaded ids it is skipped and the string becomes "7".
							// The order follows curIds, not spinner order, and a repeated id is
							// added twice.
							List<String> idList = Splitter.on(",")
									.omitEmptyStrings()
									.splitToList(curIds);
							// Sized to the adapter count, which equals currIds.size(), so every
							// index found by indexOf is in range.
							boolean[] selectedItems = new boolean[mAdapter
									.getCount()];
							ArrayList<String> selectedIds = new ArrayList<String>();
							for (String id : idList) {
								int index = currIds.indexOf(id);
								if (index >= 0) {
									selectedItems[index] = true;
									selectedIds.add(id);
								}
							}
							currencySpinner.setSelected(selectedItems);
							selectedIdString = Joiner.on(",").join(selectedIds);
						}
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}

					@Override
					public void onStart() {
						// The ProgressDialog is built once per fragment instance and reused on
						// later loads; cancelling it, for example with back, stops the request and
						// closes the whole search dialog.
						if (dialog == null) {
							dialog = new ProgressDialog(getActivity());
							dialog.setMessage(getString(R.string.loading));
							dialog.setIndeterminate(true);
							dialog.setCancelable(true);
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(
										DialogInterface dialogInterface) {
									CurrencyRequestClient.cancel();
									dismiss();
								}
							});
						}
						if (!dialog.isShowing()) {
							dialog.show();
						}
					}
				});
	}

	/**
	 * The response is split on "%%", with each piece trimmed and empty pieces dropped; the first
	 * piece is the status. For example, "OK%%[...]" becomes ["OK", "[...]"], and Util.getPayload
	 * supplies the JSON. Any other status, or an empty response, yields an empty list. Every
	 * listed key is required, and a missing key throws JSONException. Because objects are added
	 * one by one, the entries parsed before the failure are still returned.
	 */
	private ArrayList<Currency> processBaseCurrResponse(String response) {
		List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings()
				.trimResults().splitToList(response);
		ArrayList<Currency> currencyList = new ArrayList<Currency>();
		if (!parsedResponse.isEmpty()) {
			if (parsedResponse.get(0).equals("ER")) {
				Toast.makeText(getActivity(), Util.getPayload(parsedResponse),
						Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				dismiss();
			} else if (parsedResponse.get(0).equals("OK")) {
				String jsonString = Util.getPayload(parsedResponse);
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
						Currency mCurr = new Currency(id, curCurrency, domain,
								description, curText, rate, domainId, curCode);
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
	 * Any earlier picker with the shared "date_dialog" tag is removed in the same transaction, so
	 * only one picker is open at a time. The new picker starts from the current button text.
	 */
	private void showFromDatePicker(String date) {
		FragmentTransaction ft = getChildFragmentManager()
				.beginTransaction();
		Fragment prev = getChildFragmentManager().findFragmentByTag(
				"date_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		DatePickerDialogFragment newFragment = DatePickerDialogFragment
				.newInstance(date);
		newFragment
				.setListener(new DatePickerDialogFragment.DatePickerListener() {
					@Override
					public void setOnDatePicked(int year, int month, int day) {
						// The month from the listener is shifted up by one and padded to two
						// digits, so month 0 and day 5 become "-01-05". Locale.ENGLISH keeps the
						// digits ASCII whatever the device locale.
						fromBtn.setText(String.valueOf(year) + "-"
								+ String.format(Locale.ENGLISH, "%02d", month + 1) + "-"
								+ String.format(Locale.ENGLISH, "%02d", day));
					}
				});
		newFragment.show(ft, "date_dialog");
	}

	/**
	 * This mirrors showFromDatePicker but writes to toBtn, and it shares the same tag, so opening
	 * it replaces an open from-date picker.
	 */
	private void showToDatePicker(String date) {
		FragmentTransaction ft = getChildFragmentManager()
				.beginTransaction();
		Fragment prev = getChildFragmentManager().findFragmentByTag(
				"date_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		DatePickerDialogFragment newFragment = DatePickerDialogFragment
				.newInstance(date);
		newFragment
				.setListener(new DatePickerDialogFragment.DatePickerListener() {
					@Override
					public void setOnDatePicked(int year, int month, int day) {
						toBtn.setText(String.valueOf(year) + "-"
								+ String.format(Locale.ENGLISH, "%02d", month + 1) + "-"
								+ String.format(Locale.ENGLISH, "%02d", day));
					}
				});
		newFragment.show(ft, "date_dialog");
	}
}
