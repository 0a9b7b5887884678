package com.telbevex.amsapp;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Posts a contra transfer between two accounts; hosts ContraFragment. Opened from the contra
 * listing.
 */
public class ContraFormActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contra_form);
        getSupportActionBar().setTitle(getString(R.string.contra));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // on a re-creation the fragment manager restores the fragment itself
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ContraFragment.newInstance())
                    .commit();
        }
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
}
