package com.telbevex.amsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.loopj.android.http.RequestHandle;
import com.telbevex.amsapp.requestclient.AdminReportRequestClient;
import com.telbevex.amsapp.requestclient.CurrencyRequestClient;
import com.telbevex.amsapp.requestclient.CustomerReportRequestClient;
import com.telbevex.amsapp.requestclient.CustomerRequestClient;
import com.telbevex.amsapp.requestclient.LoginRequestClient;
import com.telbevex.amsapp.requestclient.MessagingRequestClient;
import com.telbevex.amsapp.requestclient.PaymentRequestClient;
import com.telbevex.amsapp.requestclient.ReminderRequestClient;
import com.telbevex.amsapp.requestclient.SiteRequestClient;
import com.telbevex.amsapp.requestclient.TodaysProcessRequestClient;
import com.telbevex.amsapp.requestclient.TransListingRequestClient;
import com.telbevex.amsapp.requestclient.TransactionRequestClient;
import com.telbevex.amsapp.requestclient.WinLossRequestClient;

import backend.BackendServer;
import backend.Store;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the backend stand-in on a free port for each test, points the app at it through the
 * "url" setting as a user would, and drives the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Store store;
    protected BackendServer backend;
    protected SharedPreferences prefs;

    @Before
    public void startBackend() throws Exception {
        store = Store.fromSeed();
        backend = new BackendServer(store);
        int port = backend.start(0);
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("url", "localhost:" + port).commit();
    }

    @After
    public void stopBackend() {
        settle(); // else a reply still on its way is handled in the next test, whose application is another
        backend.stop();
    }

    /** Runs the main looper until the condition holds, as replies arrive on other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lets replies still on their way come back, so that one sent earlier can't overwrite what a
     * later step loads (screens often load a list both on create and on resume).
     */
    protected static void settle() {
        do {
            waitFor("the replies still on their way", AppTestBase::requestsDone);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!requestsDone());
    }

    /** Whether each request that the app's clients sent is cancelled or done, its reply posted to the main looper. */
    private static boolean requestsDone() {
        for (Class<?> requestClient : new Class<?>[] {AdminReportRequestClient.class, CurrencyRequestClient.class,
                CustomerReportRequestClient.class, CustomerRequestClient.class, LoginRequestClient.class,
                MessagingRequestClient.class, PaymentRequestClient.class, ReminderRequestClient.class,
                SiteRequestClient.class, TodaysProcessRequestClient.class, TransListingRequestClient.class,
                TransactionRequestClient.class, WinLossRequestClient.class}) {
            Map<Context, List<RequestHandle>> requests =
                    ReflectionHelpers.getField(ReflectionHelpers.getStaticField(requestClient, "CLIENT"), "requestMap");
            synchronized (requests) {
                for (List<RequestHandle> handles : requests.values()) {
                    synchronized (handles) {
                        if (!handles.stream().allMatch(RequestHandle::isFinished)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /** The request that the client sent last: its cancel() acts on this one, on a thread of its own. */
    protected static RequestHandle currentRequest(Class<?> requestClient) {
        return ReflectionHelpers.getStaticField(requestClient, "currentRequest");
    }

    /** Pulls the list down: the layout's refresh listener is where the gesture ends. */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) {
        settle();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /** Waits for the screen to start another one, checks its class and brings it up. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The count of the launcher badge as last set (ShortcutBadger's broadcast), or -1 if never set. */
    protected static int badgeCount() {
        int count = -1;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    /** Waits until a toast shows the given text. */
    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The message of the latest dialog, or null if it has none. */
    protected static String alertText() {
        Dialog latest = ShadowDialog.getLatestDialog();
        View message = latest == null ? null : latest.findViewById(android.R.id.message);
        return message == null ? null : ((TextView) message).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Taps the dashboard cell of the menu code and returns the screen it opens. */
    protected static <T extends Activity> T openMenu(DashboardActivity dashboard, String code, Class<T> screen) {
        StaggeredGridView grid = (StaggeredGridView) dashboard.findViewById(R.id.grid_view);
        ListAdapter cells = grid.getAdapter();
        for (int i = 0; i < cells.getCount(); i++) {
            if (code.equals(cells.getItem(i))) {
                cells.getView(i, null, grid).findViewById(R.id.img_view).performClick();
                return next(dashboard, screen);
            }
        }
        throw new AssertionError("no menu cell " + code);
    }

    /** Logs out from the dashboard and logs in as another user, once the old session's replies are in. */
    protected DashboardActivity relogin(DashboardActivity dashboard, String user, String password) {
        click(dashboard, R.id.logout_btn);
        next(dashboard, LoginActivity.class);
        settle();
        while (shadowOf(dashboard).getNextStartedActivity() != null) {
            // a screen of the old session that got a 401 restarts the app; that is not this login
        }
        return login(user, password);
    }

    /** Logs in through the login screen and returns the dashboard it opens. */
    protected DashboardActivity login(String user, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.user_text, user);
        type(login, R.id.password_text, password);
        click(login, R.id.login_btn);
        return next(login, DashboardActivity.class);
    }
}
