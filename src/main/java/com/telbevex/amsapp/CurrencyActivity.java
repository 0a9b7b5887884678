/*
 * Shows currencies in two swipeable tabs, base and site, and in edit mode lets the user add a
 * currency or change the rate of the currencies selected in either tab. CurrencyPagerAdapter
 * creates one CurrencyFragment per tab and keeps references to both. The activity uses these
 * references to collect selected IDs and to refresh both lists on resume and after a rate change.
 * Each fragment loads its own list through CurrencyRequestClient and rebuilds its CurrencyAdapter
 * on every load. A rate change goes from the change button through showCurrencyRateDialog to
 * changeRates, which sends the joined IDs with the entered rate and then reloads both tabs.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.CurrencyAdapter;
import com.telbevex.amsapp.dialog.CurrencyRateDialogFragment;
import com.telbevex.amsapp.model.Currency;
import com.telbevex.amsapp.requestclient.CurrencyRequestClient;
import com.telbevex.amsapp.util.Util;
import com.astuetz.PagerSlidingTabStrip;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyActivity extends AppCompatActivity {

    ViewPager mViewPager;
    /**
     * Assigned in onCreate after the button listeners are set; the listeners read it only when
     * clicked, by which point it is assigned.
     */
    CurrencyPagerAdapter mCurrencyPagerAdapter;
    /**
     * Static so that the static CurrencyFragment can pass it to its adapters; every onCreate
     * overwrites it from preferences, so the most recently created activity decides its value.
     */
    private static boolean isEditMode = false;
    /**
     * Used only by changeRates; the fragments show their swipe-refresh spinner instead.
     */
    private ProgressDialog dialog;
    private String sessionToken;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency);
        getSupportActionBar().setTitle(getString(R.string.currency));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");
        // Edit mode comes from preferences and defaults to off, which hides both action buttons
        // below.
        isEditMode = mPrefs.getBoolean("is_edit_mode", false);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        Button addBtn = (Button) findViewById(R.id.add_btn);
        //if not in edit mode, hide button
        if (!isEditMode) {
            addBtn.setVisibility(View.GONE);
        }
        // The listener is attached even when the button is hidden; a GONE button receives no
        // clicks.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //show add currency form
                Intent addIntent = new Intent(CurrencyActivity.this, CurrencyFormActivity.class);
                startActivity(addIntent);
            }
        });
        Button changeBtn = (Button) findViewById(R.id.change_btn);
        //if not in edit mode, hide button
        if (!isEditMode) {
            changeBtn.setVisibility(View.GONE);
        }
        changeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gathers each tab's selection as one string and skips tabs whose fragment is
                // missing, whose adapter is not yet built or whose selection is empty. Example:
                // selections "3,5" and "9" join to "3,5,9"; if neither tab has a selection, a
                // toast is shown instead of the dialog.
                final ArrayList<String> bothIds = new ArrayList<>();
                if (mCurrencyPagerAdapter.baseFragment != null
                        && mCurrencyPagerAdapter.baseFragment.getSelectedIds() != null && !mCurrencyPagerAdapter
                        .baseFragment.getSelectedIds().isEmpty()) {
                    bothIds.add(mCurrencyPagerAdapter.baseFragment.getSelectedIds());
                }
                if (mCurrencyPagerAdapter.siteFragment != null
                        && mCurrencyPagerAdapter.siteFragment.getSelectedIds() != null && !mCurrencyPagerAdapter
                        .siteFragment.getSelectedIds().isEmpty()) {
                    bothIds.add(mCurrencyPagerAdapter.siteFragment.getSelectedIds());
                }
                if (!bothIds.isEmpty()) {
                    showCurrencyRateDialog(Joiner.on(",").join(bothIds));
                } else {
                    Toast.makeText(CurrencyActivity.this, R.string.no_currency_is_selected,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // The adapter gets the support fragment manager, so this activity manages the tab
        // fragments.
        mCurrencyPagerAdapter = new CurrencyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mCurrencyPagerAdapter);
        // The strip is bound after the pager has its adapter, so it can read the two page titles.
        tabs.setViewPager(mViewPager);
    }

    @Override
    public void onResume() {
        // After the base call, both tabs reload so that a currency added through
        // CurrencyFormActivity appears; refreshAll skips any tab not yet created.
        super.onResume();
        ((CurrencyPagerAdapter) mViewPager.getAdapter()).refreshAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fixed two-page adapter: position 0 is the base currency tab and position 1 is the site
     * currency tab.
     */
    public class CurrencyPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Set when instantiateItem creates or restores each page and read by the activity; it is
         * null until that page exists, which is why every caller checks for null.
         */
        public CurrencyFragment baseFragment;
        public CurrencyFragment siteFragment;

        public CurrencyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void refreshAll() {
            if (baseFragment != null) {
                baseFragment.refresh();
            }
            if (siteFragment != null) {
                siteFragment.refresh();
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Both tabs use the same fragment class, and the is_base_currency argument tells it
            // which list to request; the argument is set before the fragment is returned because
            // onCreateView reads it.
            if (position == 0) {
                baseFragment = new CurrencyFragment();
                Bundle args = new Bundle();
                args.putBoolean("is_base_currency", true);
                baseFragment.setArguments(args);
                return baseFragment;
            } else if (position == 1) {
                siteFragment = new CurrencyFragment();
                Bundle args = new Bundle();
                args.putBoolean("is_base_currency", false);
                siteFragment.setArguments(args);
                return siteFragment;
            }
            // Not reached while getCount returns 2.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the pager restores the saved pages without calling getItem, so
            // the references are taken from the page it returns.
            Object page = super.instantiateItem(container, position);
            if (position == 0) {
                baseFragment = (CurrencyFragment) page;
            } else if (position == 1) {
                siteFragment = (CurrencyFragment) page;
            }
            return page;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.base_currency);
            } else if (position == 1) {
                return getString(R.string.site_currency);
            }
            return "";
        }
    }

    /**
     * Static nested fragment that reads edit mode from the activity's static field and its own
     * session token and URL from preferences.
     */
    public static class CurrencyFragment extends Fragment {
        private ListView listView;
        private CurrencyAdapter mAdapter;
        private SwipeRefreshLayout mRefreshLayout;
        private String sessionToken;
        private String url;
        private boolean isBaseCurrency;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_currency_view, container, false);
            SharedPreferences mPrefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
            sessionToken = mPrefs.getString("session_id", "");
            url = mPrefs.getString("url", "");
            // Reads the tab type from the arguments that getItem set.
            isBaseCurrency = getArguments().getBoolean("is_base_currency");
            listView = (ListView) rootView.findViewById(R.id.list_view);
            mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            // Pull-to-refresh repeats the same request as the initial load.
            mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    get(sessionToken, url, isBaseCurrency);
                }
            });
            get(sessionToken, url, isBaseCurrency);
            return rootView;
        }

        /**
         * Returns what the current adapter reports, or null before any load has built an adapter;
         * the activity treats null and empty alike as no selection.
         */
        public String getSelectedIds() {
            if (mAdapter != null) {
                return mAdapter.getSelectedIds();
            } else {
                return null;
            }
        }

        /**
         * Called by the activity on resume and after a rate change; uses the values stored in
         * onCreateView.
         */
        public void refresh() {
            get(sessionToken, url, isBaseCurrency);
        }

        /**
         * The last parameter selects base or site currencies. The handler's onStart empties the
         * list and shows the spinner, and onSuccess or onFailure stops the spinner.
         */
        private void get(String sessionToken, String url, boolean isBaseOnly) {
            CurrencyRequestClient.get(getActivity(), sessionToken, url, isBaseOnly,
                    new TextHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                              Throwable throwable) {
                            // The spinner is stopped first so that a failed load does not leave it
                            // running.
                            mRefreshLayout.setRefreshing(false);
                            Toast.makeText(getActivity(), getString(R.string.failed_to_retrieve_information),
                                    Toast.LENGTH_SHORT).show();
                            //Unauthorized catch
                            if (statusCode == 401) {
                                //restart app
                                Util.restartApp(getActivity());
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            mRefreshLayout.setRefreshing(false);
                            ArrayList<Currency> currList = processResponse(responseString);
                            // A fresh adapter replaces the empty one from onStart, so any earlier
                            // selection is dropped after each reload.
                            mAdapter = new CurrencyAdapter(getActivity(), currList, isEditMode);
                            listView.setAdapter(mAdapter);
                        }

                        @Override
                        public void onStart() {
                            mRefreshLayout.setRefreshing(true);
                            // Installing an empty adapter clears the old rows and selection while
                            // the request runs, so getSelectedIds cannot return IDs from the
                            // previous list.
                            mAdapter = new CurrencyAdapter(getActivity(), new ArrayList<Currency>(), isEditMode);
                            listView.setAdapter(mAdapter);
                        }
                    });
        }

        /**
         * Parses the same %% separated reply: status first, then payload. ER shows the message and
         * returns an empty list, OK turns each JSON object into a Currency, and any other status
         * returns an empty list. A JSONException ends parsing and returns the currencies read
         * before it.
         */
        private ArrayList<Currency> processResponse(String response) {
            List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList
                    (response);
            ArrayList<Currency> currencyList = new ArrayList<>();
            if (!parsedResponse.isEmpty()) {
                if ("ER".equals(parsedResponse.get(0))) {
                    //show first error msg
                    Toast.makeText(getActivity(), Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
                } else if ("OK".equals(parsedResponse.get(0))) {
                    //process data
                    String jsonString = Util.getPayload(parsedResponse);
                    try {
                        JSONArray jsonArray = new JSONArray(jsonString);
                        for (int n = 0; n < jsonArray.length(); n++) {
                            JSONObject currency = jsonArray.getJSONObject(n);
                            // Every key is required; a missing one throws and stops the loop.
                            int id = currency.getInt("cur_id");
                            String curCurrency = currency.getString("cur_currency");
                            String domain = currency.getString("domain");
                            String description = currency.getString("cur_desc");
                            double rate = currency.getDouble("cur_rate");
                            String curText = currency.getString("cur_text");
                            String domainId = currency.getString("accd_id");
                            String curCode = currency.getString("cur_code");
                            Currency mCurr = new Currency(id, curCurrency, domain, description, curText, rate,
                                    domainId, curCode);
                            currencyList.add(mCurr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return currencyList;
        }
    }

    /**
     * Opens one rate dialog at a time, replacing any earlier one with the same tag, and passes the
     * number of IDs as one more than the number of commas. Example: for "3,5,9", length 5 minus 3
     * without commas gives 2 commas, so the count is 3.
     */
    private void showCurrencyRateDialog(final String curIds) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("rate_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        final CurrencyRateDialogFragment newFragment = CurrencyRateDialogFragment.newInstance(1 +
                curIds.length() - curIds.replace(",", "").length());
        newFragment.setListener(new CurrencyRateDialogFragment.DialogListener() {
            @Override
            public void onSaveBtnClicked(String rate) {
                // Sends the IDs captured when the dialog was opened, not whatever is selected at
                // save time.
                changeRates(sessionToken, url, curIds, rate);
            }
        });
        newFragment.show(ft, "rate_dialog");
    }

    /**
     * Sends the comma-joined IDs with the entered rate while a progress dialog shows. On success
     * both tabs reload to show the new rates, after a toast if the server refused; on failure a
     * toast is shown, and a 401 restarts the app.
     */
    private void changeRates(String sessionToken, String url, String curIds, String rate) {
        CurrencyRequestClient.changeCurrenciesRate(this, sessionToken, url,
                curIds, rate, new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Toast.makeText(CurrencyActivity.this, getString(R.string.cant_process_your_request),
                                Toast.LENGTH_SHORT).show();
                        //Unauthorized catch
                        if (statusCode == 401) {
                            //restart app
                            Util.restartApp(CurrencyActivity.this);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // A refusal is shown; either way reloading both tabs shows whatever rates
                        // the server now holds.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        String response = Util.getResult(responseString);
                        if (!response.isEmpty()) {
                            Toast.makeText(CurrencyActivity.this, response, Toast.LENGTH_SHORT).show();
                        }
                        if (mCurrencyPagerAdapter != null) {
                            if (mCurrencyPagerAdapter.baseFragment != null) {
                                mCurrencyPagerAdapter.baseFragment.refresh();
                            }
                            if (mCurrencyPagerAdapter.siteFragment != null) {
                                mCurrencyPagerAdapter.siteFragment.refresh();
                            }
                        }

                    }

                    @Override
                    public void onStart() {
                        //create dialog
                        dialog = new ProgressDialog(CurrencyActivity.this);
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
                });
    }
}
