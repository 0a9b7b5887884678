/*
 * Drives the app by hand and asserts nothing. The setup inherited from AppTestBase points the app
 * at a local server; start then opens the login screen, logs in, prints the visible text of each
 * screen and finally prints the dashboard's menu labels.
 */
package com.telbevex.amsapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command (mvn test -Dtest=AppStart): starts the backend stand-in, launches the
 * launcher screen under Robolectric, logs in with the seeded admin account and prints what each
 * screen shows. Not part of the test run.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        System.out.println("Backend stand-in at https://" + prefs.getString("url", ""));
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        print(login);
        DashboardActivity dashboard = login("admin", "admin123");
        print(dashboard);
        StaggeredGridView grid = (StaggeredGridView) dashboard.findViewById(R.id.grid_view);
        ListAdapter cells = grid.getAdapter();
        // Each label is read by building the cell's view from the adapter with no view to reuse.
        for (int i = 0; i < cells.getCount(); i++) {
            System.out.println("  menu: " + ((TextView) cells.getView(i, null, grid).findViewById(R.id.text_view)).getText());
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so nothing beneath it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView is printed as a leaf, and EditText and Button extend it, so they are printed
        // here too.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets instead of its text.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
