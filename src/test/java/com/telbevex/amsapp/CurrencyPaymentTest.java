/*
 * Drives the currency, payment entry, adjustment and contra screens through Robolectric against
 * the fake backend and in-memory store inherited from AppTestBase, checking both what the views
 * show and what the store holds afterwards. Each test logs in, opens a screen from the menu, then
 * alternates user actions (clicks, spinner picks, dialog buttons) with waitFor polls, because
 * every load and save answers asynchronously. Some tests reroute one backend request so it fails,
 * returns an empty payload or blocks on a latch, which lets a cancel happen while the request is
 * still in flight. Private helpers turn list rows into strings and read balances and posted
 * transactions straight from the store.
 */
package com.telbevex.amsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.loopj.android.http.RequestHandle;
import com.telbevex.amsapp.requestclient.PaymentRequestClient;
import com.telbevex.amsapp.requestclient.SiteRequestClient;

import backend.Store;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Currencies, the payment entry listing, adjustments, contra transfers and the contra listing. */
public class CurrencyPaymentTest extends AppTestBase {

    @Test
    public void currencyTabsListBaseAndSiteCurrenciesAndPullToRefreshReloads() {
        CurrencyActivity screen = openMenu(login("admin", "admin123"), "2", CurrencyActivity.class);
        // The base tab shows each currency as "code - rate" and the site tab as "name - rate";
        // each waits separately because the two tabs load on their own.
        waitFor("base tab", () -> rows(tab(screen, true)).equals(List.of("MYR - 1.0", "SGD - 3.1")));
        waitFor("site tab", () -> rows(tab(screen, false)).equals(List.of("Alpha MYR - 1.0", "Beta SGD - 3.1")));

        // The store is changed behind the screen's back, so 3.2 can only appear after a fresh
        // load; the last wait therefore proves the pull reloaded the base tab.
        store.currencies.get(2).rate = 3.2;
        // the pull gesture ends in the layout's refresh listener
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.mCurrencyPagerAdapter.baseFragment.getView()
                .findViewById(R.id.swipe_container);
        pullToRefresh(swipe);
        waitFor("refreshed base tab", () -> rows(tab(screen, true)).equals(List.of("MYR - 1.0", "SGD - 3.2")));
    }

    @Test
    public void addCurrencyRefusesABadRateAndAnEmptyNameThenSaves() {
        CurrencyActivity screen = openMenu(login("admin", "admin123"), "2", CurrencyActivity.class);
        click(screen, R.id.add_btn);
        CurrencyFormActivity form = next(screen, CurrencyFormActivity.class);
        Spinner codes = (Spinner) form.findViewById(R.id.currency_spinner);
        Spinner sites = (Spinner) form.findViewById(R.id.site_spinner);
        // Waiting for both spinner counts ensures the code and site lists have arrived; the
        // selection indexes used below depend on their order.
        waitFor("codes and sites", () -> codes.getCount() == 5 && sites.getCount() == 3);

        // The name is left empty and the rate is not a number, so one save must raise both toasts
        // and reach nothing: the store still holds its four currencies.
        type(form, R.id.currency_rate, "abc");
        click(form, R.id.save_btn);
        assertTrue(ShadowToast.showedToast(form.getString(R.string.invalid_rate)));
        assertTrue(ShadowToast.showedToast(form.getString(R.string.currency_name_cant_be_empty)));
        assertEquals(4, store.currencies.size());

        // Code index 2 is USD and site index 1 is site id 1, as the assertions on the saved
        // currency confirm.
        select(codes, 2);
        select(sites, 1);
        type(form, R.id.currency_name, "Alpha USD");
        type(form, R.id.currency_desc, "Dollar at Alpha");
        type(form, R.id.currency_rate, "4.2");
        click(form, R.id.save_btn);
        // The form finishes only after the backend accepts the save, so the store can be read once
        // this wait passes.
        waitFor("form closed", form::isFinishing);
        Store.Currency added = store.currencies.values().stream()
                .filter(c -> c.name.equals("Alpha USD")).findFirst().get();
        assertEquals("USD", added.code);
        assertEquals(1, added.siteId);
        assertEquals(4.2, added.rate, 0);

        // Finishing the form does not resume the screen here, so onResume is called by hand; the
        // site tab shows the new row only if the screen reloads on resume.
        resume(screen);
        waitFor("site tab with the new currency", () -> rows(tab(screen, false)).contains("Alpha USD - 4.2"));
    }

    @Test
    public void aFailedSiteLoadClosesTheFormAndItsLoadingDialog() {
        CurrencyActivity screen = openMenu(login("admin", "admin123"), "2", CurrencyActivity.class);
        // The form's site request throws on the backend, and the form must close without leaving
        // its loading dialog on screen.
        backend.route("5", r -> {
            throw new IllegalStateException("site list unavailable");
        });
        click(screen, R.id.add_btn);
        CurrencyFormActivity form = next(screen, CurrencyFormActivity.class);
        waitFor("form closed", () -> form.isFinishing() && noDialogShowing());
    }

    @Test
    public void aRowTapEditsACurrencyAndTheFormDeletesOne() {
        CurrencyActivity screen = openMenu(login("admin", "admin123"), "2", CurrencyActivity.class);
        waitFor("site tab", () -> rows(tab(screen, false)).size() == 2);
        // The first site row is currency 3, "Alpha MYR", so the form opens in edit mode with its
        // code and site preselected once both spinner lists load.
        row(tab(screen, false), 0).performClick();
        CurrencyFormActivity form = next(screen, CurrencyFormActivity.class);
        Spinner codes = (Spinner) form.findViewById(R.id.currency_spinner);
        Spinner sites = (Spinner) form.findViewById(R.id.site_spinner);
        waitFor("preselected code and site", () -> "MYR".equals(codes.getSelectedItem()) && "Alpha".equals(sites.getSelectedItem()));
        assertEquals("Alpha MYR", text(form, R.id.currency_name));
        assertEquals("1.0", text(form, R.id.currency_rate));

        // Only the name and rate change; the assertions check that the edit keeps id 3 and site 1
        // instead of creating a new currency.
        type(form, R.id.currency_name, "Alpha ringgit");
        type(form, R.id.currency_rate, "1.05");
        click(form, R.id.save_btn);
        waitFor("edit form closed", form::isFinishing);
        assertEquals("Alpha ringgit", store.currencies.get(3).name);
        assertEquals(1.05, store.currencies.get(3).rate, 0);
        assertEquals(1, store.currencies.get(3).siteId);

        resume(screen);
        waitFor("edited row", () -> rows(tab(screen, false)).equals(List.of("Alpha ringgit - 1.05", "Beta SGD - 3.1")));
        // The second site row is currency 4; deleting it removes the id from the store's map, so
        // only the edited row is left after the reload.
        row(tab(screen, false), 1).performClick();
        CurrencyFormActivity delete = next(screen, CurrencyFormActivity.class);
        click(delete, R.id.delete_btn);
        waitFor("delete form closed", delete::isFinishing);
        assertNull(store.currencies.get(4));
        resume(screen);
        waitFor("row gone", () -> rows(tab(screen, false)).equals(List.of("Alpha ringgit - 1.05")));
    }

    @Test
    public void longPressedRowsGetOneNewRateAndNoSelectionIsRefused() {
        CurrencyActivity screen = openMenu(login("admin", "admin123"), "2", CurrencyActivity.class);
        waitFor("both tabs", () -> rows(tab(screen, true)).size() == 2 && rows(tab(screen, false)).size() == 2);
        settle(); // a tab loaded again on resume drops what was picked before its reply
        // With nothing long-pressed, the change button only shows a toast and opens no rate
        // dialog.
        click(screen, R.id.change_btn);
        waitForToast(screen.getString(R.string.no_currency_is_selected));

        // Base row 1 is long-pressed twice through two freshly built views, and the second press
        // still leaves it picked; site row 1 is picked once, so two currencies are picked in all.
        row(tab(screen, true), 1).performLongClick();
        View picked = row(tab(screen, true), 1);
        picked.performLongClick();
        row(tab(screen, false), 1).performLongClick();
        // scrolling, the list hands the picked row's view to another currency and then back
        ListView base = tab(screen, true);
        // highlighted() compares the row background with the colour the adapter gives picked rows,
        // so the highlight must follow the position and not the recycled view.
        assertFalse(highlighted(base.getAdapter().getView(0, picked, base)));
        assertTrue(highlighted(base.getAdapter().getView(1, picked, base)));
        click(screen, R.id.change_btn);
        // Idling the main looper commits the dialog fragment, so findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("rate_dialog");
        // The title is formatted with the count of picked currencies, 2 here: base SGD and site
        // Beta SGD.
        assertEquals(screen.getString(R.string.enter_rate_you_wish_to_change_for_these_currencies, 2),
                ((TextView) dialog.getView().findViewById(R.id.title_view)).getText().toString());
        ((EditText) dialog.getView().findViewById(R.id.edit_text)).setText("2.5");
        dialog.getView().findViewById(R.id.save_btn).performClick();

        // Both picked rows show 2.5 while the unpicked MYR rows keep 1.0; the store check confirms
        // that Beta SGD, id 4, was saved.
        waitFor("new rates shown", () -> rows(tab(screen, true)).equals(List.of("MYR - 1.0", "SGD - 2.5"))
                && rows(tab(screen, false)).equals(List.of("Alpha MYR - 1.0", "Beta SGD - 2.5")));
        assertEquals(2.5, store.currencies.get(4).rate, 0);
    }

    @Test
    public void afterARecreationTheTabsStillTakeARateChange() {
        login("admin", "admin123");
        // The screen is built directly rather than from the menu; setup() runs it through create,
        // start and resume.
        ActivityController<CurrencyActivity> controller = Robolectric.buildActivity(CurrencyActivity.class).setup();
        waitFor("both tabs", () -> rows(tab(controller.get(), false)).size() == 2);
        // Recreation rebuilds the activity and restores its pager fragments; tab() reads them
        // through the adapter's fields, so the waits pass only if those fields point to the live
        // tabs again.
        controller.recreate();
        CurrencyActivity screen = controller.get();
        waitFor("both tabs again", () -> rows(tab(screen, true)).size() == 2 && rows(tab(screen, false)).size() == 2);
        settle();

        row(tab(screen, false), 1).performLongClick();
        click(screen, R.id.change_btn);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("rate_dialog");
        ((EditText) dialog.getView().findViewById(R.id.edit_text)).setText("2.5");
        dialog.getView().findViewById(R.id.save_btn).performClick();
        waitFor("new rate shown", () -> rows(tab(screen, false)).equals(List.of("Alpha MYR - 1.0", "Beta SGD - 2.5")));
    }

    @Test
    public void paymentEntrySplitsBalancesBySignAndTheSearchReloadsIt() {
        // The win list gets the accounts with a positive balance and the lose list those with a
        // negative one, each in the order asserted below.
        PaymentEntryActivity screen = openMenu(login("admin", "admin123"), "5", PaymentEntryActivity.class);
        ListView win = (ListView) screen.findViewById(R.id.win_list);
        ListView lose = (ListView) screen.findViewById(R.id.lose_list);
        waitFor("listing", () -> win.getAdapter() != null && lose.getAdapter() != null);
        assertEquals(List.of("ali (MYR) 200.00", "ali01 (MYR) 70.00", "bob01 (SGD) 300.00"), entries(win));
        assertEquals(List.of("ali02 (SGD) -50.00", "bob (SGD) -40.00"), entries(lose));

        click(screen, R.id.search_btn);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment search = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("payment_entry_search");
        View v = search.getView();
        Spinner sites = (Spinner) v.findViewById(R.id.site_spinner);
        Spinner currencies = (Spinner) v.findViewById(R.id.currency_spinner);
        CheckBox fullName = (CheckBox) v.findViewById(R.id.show_fullname);
        // The full-name checkbox is checked for being enabled as well as the spinner counts, so
        // the whole dialog has finished loading before it is used.
        waitFor("search lists", () -> sites.getCount() == 3 && currencies.getCount() == 3 && fullName.isEnabled());
        // Toggling the checkbox saves the choice to account 1 in the store at once, without
        // pressing search.
        fullName.performClick();
        waitFor("full name saved", () -> store.accounts.get(1).showFullName.equals("1"));
        ((TextView) v.findViewById(R.id.from_btn)).setText(LocalDate.now().minusDays(7).toString());
        // Site 1 with currency 1 leaves only ali01's MYR account, so the lose list must come back
        // empty.
        select(sites, 1);
        select(currencies, 1);
        v.findViewById(R.id.search_btn).performClick();

        waitFor("filtered listing", () -> entries(win).equals(List.of("ali01 (MYR) 70.00")) && lose.getAdapter().getCount() == 0);
        View row = win.getAdapter().getView(0, null, win);
        assertEquals("70.00", ((TextView) row.findViewById(R.id.wl_text)).getText().toString());
        assertEquals("0.00", ((TextView) row.findViewById(R.id.bf_text)).getText().toString());
        // Tapping the account name starts the transaction screen with ali01's account id, 11, and
        // the searched from date as extras.
        row.findViewById(R.id.account_text).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomerTransactionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("11", started.getStringExtra("cust_id"));
        assertEquals(LocalDate.now().minusDays(7).toString(), started.getStringExtra("from_date"));
    }

    @Test
    public void aCurrencyErrorClosesThePaymentSearch() {
        PaymentEntryActivity screen = openMenu(login("admin", "admin123"), "5", PaymentEntryActivity.class);
        waitFor("listing", () -> ((ListView) screen.findViewById(R.id.win_list)).getAdapter() != null);
        // An "ER" reply carries its message after the "%%" separator; the search shows it as a
        // toast and removes its dialog.
        backend.route("3", r -> "ER%%No currencies");
        click(screen, R.id.search_btn);
        waitForToast("No currencies");
        // settle() lets the dismissal reach the fragment manager before the tag lookup.
        settle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("payment_entry_search"));
    }

    @Test
    public void cancellingThePaymentSearchWhileSitesLoadDropsTheirReply() {
        PaymentEntryActivity screen = openMenu(login("admin", "admin123"), "5", PaymentEntryActivity.class);
        waitFor("listing", () -> ((ListView) screen.findViewById(R.id.win_list)).getAdapter() != null);
        // asked reports that the site request reached the backend; reply holds back the answer
        // until after the cancel, so it arrives late.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch reply = new CountDownLatch(1);
        backend.route("5", r -> {
            asked.countDown();
            reply.await();
            return "OK%%[]";
        });
        click(screen, R.id.search_btn);
        waitFor("sites asked", () -> asked.getCount() == 0);
        // The handle of the site request in flight is captured before the cancel, so it can be
        // checked afterwards.
        RequestHandle sites = currentRequest(SiteRequestClient.class);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the cancel", sites::isCancelled);
        // The held reply is released after the cancel; settle() then gives it a chance to arrive,
        // and the search dialog must stay closed.
        reply.countDown();
        settle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("payment_entry_search"));
    }

    @Test
    public void adjustmentRefusesAnIncompleteFormThenAWinAndALossMoveTheBalanceBothWays() {
        AdjContraFormActivity form = openAdjContraForm();
        // A FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; page 0
        // is the adjustment form and page 1 the contra form.
        View v = form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        Spinner customers = (Spinner) v.findViewById(R.id.customer_spinner);
        // The wait also checks that the loading dialog has gone, so the later toasts and dialogs
        // are not covered by it.
        waitFor("customers", () -> customers.getCount() == 6 && noDialogShowing());

        // The form checks the amount, then the date, then the customer; each save is refused with
        // one toast, so each field is filled before the next check is reached.
        v.findViewById(R.id.save_btn).performClick();
        waitForToast(form.getString(R.string.amount_cant_be_empty));
        ((EditText) v.findViewById(R.id.amount_edit)).setText("30");
        TextView date = (TextView) v.findViewById(R.id.date_btn);
        String today = date.getText().toString();
        date.setText("");
        v.findViewById(R.id.save_btn).performClick();
        waitForToast(form.getString(R.string.date_cant_be_empty));
        date.setText(today);
        v.findViewById(R.id.save_btn).performClick();
        waitForToast(form.getString(R.string.please_select_a_customer));

        // Position 2 is ali01, account 11, whose balance of 70.00 is shown once the customer's
        // details load.
        select(customers, 2);
        TextView balance = (TextView) v.findViewById(R.id.customer_balance);
        waitFor("balance of ali01", () -> balance.getText().toString().equals(form.getString(R.string.balance_is) + "70.00"));
        ((CheckBox) v.findViewById(R.id.stay_checkbox)).setChecked(true);
        // Transaction entry 2 posts a win, which adds to the balance: 70 + 30 = 100.
        select((Spinner) v.findViewById(R.id.transaction_spinner), 2);
        v.findViewById(R.id.save_btn).performClick();
        confirm();
        waitFor("balance after the win", () -> balance.getText().toString().equals(form.getString(R.string.balance_is) + "100.00"));
        assertEquals(form.getString(R.string.request_successful), ShadowToast.getTextOfLatestToast());

        // Entry 3 posts a loss, stored with a negative amount: 100 - 45 = 55; the amount field is
        // overwritten with 45 before the save.
        select((Spinner) v.findViewById(R.id.transaction_spinner), 3);
        ((EditText) v.findViewById(R.id.amount_edit)).setText("45");
        v.findViewById(R.id.save_btn).performClick();
        confirm();
        waitFor("balance after the loss", () -> balance.getText().toString().equals(form.getString(R.string.balance_is) + "55.00"));
        List<String> posted = new ArrayList<>();
        for (Store.Trans t : store.transactions.values()) {
            // The test treats ids of 1000 and above as the transactions it posted, leaving the
            // fixture's own rows out of the list.
            if (t.id >= 1000) {
                posted.add(t.accId + " " + t.type + " " + t.amount + " " + t.date);
            }
        }
        // Both postings carry today's date, because the date field was restored to its default
        // before either save.
        assertEquals(List.of("11 W 30.0 " + today, "11 L -45.0 " + today), posted);
    }

    @Test
    public void cancellingTheProgressOfASubmittedAdjustmentLeavesTheFormOpen() {
        AdjContraFormActivity form = openAdjContraForm();
        View v = form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        Spinner customers = (Spinner) v.findViewById(R.id.customer_spinner);
        waitFor("customers", () -> customers.getCount() == 6 && noDialogShowing());
        select(customers, 2);
        TextView balance = (TextView) v.findViewById(R.id.customer_balance);
        waitFor("balance of ali01", () -> balance.getText().toString().endsWith("70.00") && noDialogShowing());

        CountDownLatch held = new CountDownLatch(1);
        // The adjustment request blocks on held, so the progress dialog is still showing when the
        // test cancels it.
        backend.route("c", r -> {
            held.await();
            return "OK%%";
        });
        ((EditText) v.findViewById(R.id.amount_edit)).setText("30");
        v.findViewById(R.id.save_btn).performClick();
        confirm();
        // getLatestDialog() may still return the confirmation dialog, so the wait checks for a
        // ProgressDialog that is showing.
        waitFor("progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        RequestHandle adjustment = currentRequest(PaymentRequestClient.class);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the cancel", adjustment::isCancelled);
        // The held reply arrives after the cancel and must not close the form.
        held.countDown();
        settle();
        assertFalse(form.isFinishing());
    }

    @Test
    public void contraListingShowsNoEntriesForAStatusWithoutPayload() {
        // An "OK" reply with nothing after the separator must still give both lists an adapter,
        // each with no rows.
        backend.route("f", r -> "OK%%");
        ContraActivity screen = openMenu(login("admin", "admin123"), "10", ContraActivity.class);
        ListView win = (ListView) screen.findViewById(R.id.win_list);
        ListView lose = (ListView) screen.findViewById(R.id.lose_list);
        waitFor("empty listing", () -> win.getAdapter() != null && win.getAdapter().isEmpty() && lose.getAdapter().isEmpty());

        // After an "ER" reply on the reload, the screen must still install a new, empty adapter;
        // comparing identities shows the list was rebuilt and not left as before.
        backend.route("f", r -> "ER%%");
        Object shown = win.getAdapter();
        resume(screen);
        waitFor("listing after the error", () -> win.getAdapter() != shown && win.getAdapter().isEmpty());
    }

    @Test
    public void aContraBetweenTwoAccountsMovesBothBalancesAndLeavesTheirSumUnchanged() {
        AdjContraFormActivity form = openAdjContraForm();
        View v = form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
        Spinner payment = (Spinner) v.findViewById(R.id.payment_spinner);
        Spinner receive = (Spinner) v.findViewById(R.id.receive_spinner);
        waitFor("customers", () -> payment.getCount() == 6 && noBalance(v));
        // Customer entries read "login - currency"; position 2 is ali01, as in the adjustment
        // test.
        assertEquals("ali01 - MYR", payment.getItemAtPosition(2));

        // The combined balance of accounts 10 and 11 is taken from the store before the transfer,
        // so the test can check that the contra leaves it unchanged.
        double sum = balance(10) + balance(11);
        TextView paying = (TextView) v.findViewById(R.id.to_balance);
        TextView receiving = (TextView) v.findViewById(R.id.from_balance);
        String label = form.getString(R.string.balance_is);
        // Paying position 1 is account 10 with 200.00, and receiving position 2 is account 11 with
        // 70.00.
        select(payment, 1);
        waitFor("paying balance", () -> paying.getText().toString().equals(label + "200.00") && noDialogShowing());
        select(receive, 2);
        waitFor("receiving balance and rates", () -> receiving.getText().toString().equals(label + "70.00")
                && ((TextView) v.findViewById(R.id.currency_desc)).getText().toString().equals("/ 1.0 X 1.00")
                && noDialogShowing());

        ((EditText) v.findViewById(R.id.amount_edit)).setText("50");
        ((CheckBox) v.findViewById(R.id.stay_checkbox)).setChecked(true);
        v.findViewById(R.id.save_btn).performClick();
        confirm();
        // 50 leaves the payer and reaches the receiver: 200 - 50 = 150 and 70 + 50 = 120; stay
        // keeps the form open to show both.
        waitFor("balances after the contra", () -> paying.getText().toString().equals(label + "150.00")
                && receiving.getText().toString().equals(label + "120.00"));
        assertEquals(sum, balance(10) + balance(11), 1e-9);
        // The contra is stored as one pair of "C" postings with opposite signs, paying side first.
        assertEquals(List.of("10 C -50.0", "11 C 50.0"), postedContras());
    }

    @Test
    public void contraListingOpensTheContraFormAndShowsTheTransferAfterwards() {
        ContraActivity screen = openMenu(login("admin", "admin123"), "10", ContraActivity.class);
        ListView win = (ListView) screen.findViewById(R.id.win_list);
        ListView lose = (ListView) screen.findViewById(R.id.lose_list);
        waitFor("listing", () -> win.getAdapter() != null && lose.getAdapter() != null);
        assertEquals(List.of("ali02 (SGD) -50.00", "bob (SGD) -40.00"), entries(lose));

        click(screen, R.id.con_btn);
        // The contra screen hosts the same contra form as a single fragment in its container
        // instead of a pager page.
        ContraFormActivity form = next(screen, ContraFormActivity.class);
        Fragment contra = form.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View v = contra.getView();
        Spinner payment = (Spinner) v.findViewById(R.id.payment_spinner);
        waitFor("customers", () -> payment.getCount() == 6 && noBalance(v));
        ((EditText) v.findViewById(R.id.amount_edit)).setText("25");
        v.findViewById(R.id.save_btn).performClick();
        // Entering an amount without choosing customers is refused with a toast.
        waitForToast(form.getString(R.string.please_select_a_customer));

        // Paying position 4 is account 20 (bob) and receiving position 5 is account 21 (bob01),
        // per the postings asserted below.
        select(payment, 4);
        waitFor("paying account", () -> ((TextView) v.findViewById(R.id.to_balance)).getText().length() > 2 && noDialogShowing());
        select((Spinner) v.findViewById(R.id.receive_spinner), 5);
        // The currency spinner fills once both sides are chosen; waiting for it keeps the save
        // from running before the rates load.
        waitFor("currencies", () -> ((Spinner) v.findViewById(R.id.currency_spinner)).getCount() == 2 && noDialogShowing());
        v.findViewById(R.id.save_btn).performClick();
        confirm();
        // Without stay checked, the form finishes after a successful save.
        waitFor("form closed", form::isFinishing);
        assertEquals(List.of("20 C -25.0", "21 C 25.0"), postedContras());

        resume(screen);
        // bob falls from -40.00 to -65.00 and bob01 rises from 300.00 to 325.00, so the reload
        // shows the transfer on both lists.
        waitFor("listing after the contra", () -> entries(lose).equals(List.of("ali02 (SGD) -50.00", "bob (SGD) -65.00"))
                && entries(win).contains("bob01 (SGD) 325.00"));
    }

    /**
     * Waits for the payment entry listing to load before pressing the button that opens the
     * adjustment and contra form.
     */
    private AdjContraFormActivity openAdjContraForm() {
        PaymentEntryActivity screen = openMenu(login("admin", "admin123"), "5", PaymentEntryActivity.class);
        waitFor("listing", () -> ((ListView) screen.findViewById(R.id.win_list)).getAdapter() != null);
        click(screen, R.id.do_adj_con_btn);
        return next(screen, AdjContraFormActivity.class);
    }

    private static ListView tab(CurrencyActivity screen, boolean base) {
        CurrencyActivity.CurrencyFragment tab = base ? screen.mCurrencyPagerAdapter.baseFragment
                : screen.mCurrencyPagerAdapter.siteFragment;
        // Returns null until the tab's fragment and view exist, so waits that poll through rows()
        // do not fail while a tab is still being built.
        return tab == null || tab.getView() == null ? null : (ListView) tab.getView().findViewById(R.id.list_view);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // A missing list or adapter yields an empty list, never an exception, which keeps waitFor
        // polls going.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) row(list, i).findViewById(R.id.text_view)).getText().toString());
        }
        return rows;
    }

    private static View row(ListView list, int position) {
        // Each call builds a fresh row view with no recycled view; the returned background_view is
        // the part that takes taps, long presses and the highlight.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.background_view);
    }

    private static boolean highlighted(View row) {
        return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == 0x80E67E22;
    }

    /** Each listing row as "login (currency) balance". */
    private static List<String> entries(ListView list) {
        List<String> rows = new ArrayList<>();
        // Unlike rows(), this expects a list that is not null and only allows its adapter to be
        // missing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.account_text)).getText() + " "
                    + ((TextView) row.findViewById(R.id.balance_text)).getText());
        }
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private double balance(int accId) {
        // Reads the balance from the store, independent of anything the screen shows.
        return store.totals(accId, "", "").balance();
    }

    private List<String> postedContras() {
        // Collects every contra posting in the store in the map's iteration order, as "account C
        // amount".
        List<String> posted = new ArrayList<>();
        for (Store.Trans t : store.transactions.values()) {
            if (t.type.equals("C")) {
                posted.add(t.accId + " C " + t.amount);
            }
        }
        return posted;
    }

    /** Both sides of a new contra form show a zero balance once their blank entries are selected. */
    private static boolean noBalance(View contra) {
        // The zero balance has a space after the label, whereas loaded balances are appended
        // without one, so this string matches only the blank state.
        String zero = contra.getContext().getString(R.string.balance_is) + " 0";
        return ((TextView) contra.findViewById(R.id.to_balance)).getText().toString().equals(zero)
                && ((TextView) contra.findViewById(R.id.from_balance)).getText().toString().equals(zero)
                && noDialogShowing();
    }

    /** Picks the entry as the spinner's drop-down does; Robolectric's setSelection(int) would report it twice. */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position, false);
    }

    private static boolean noDialogShowing() {
        // getShownDialogs() also lists dialogs that were later dismissed, so each one is checked
        // for still showing.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                return false;
            }
        }
        return true;
    }

    /** Answers yes in the confirmation dialog the save button opened. */
    private static void confirm() {
        // Idling first lets the confirmation dialog opened by the click be shown, so
        // getLatestDialog() returns it and not an earlier one.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Brings the screen back to the front, as when the form it opened closes. */
    private static void resume(Activity screen) {
        // Only onResume is called; the screen goes through no pause or stop, which is enough to
        // trigger the reload it does on resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }
}
