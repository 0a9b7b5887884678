/*
 * Shows the contact_us layout under an action bar with an up arrow, colored by parsing "#acb7d3".
 * The up arrow finishes the screen, and other menu items go to the superclass.
 */
package com.telbevex.amsapp;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Shows how to reach the company; opened from the login screen, so it needs no session.
 */
public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Color.parseColor throws on a malformed string, so this literal has to stay a valid hex
        // color.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#acb7d3")));
        getSupportActionBar().setTitle(R.string.contact_us);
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
}
