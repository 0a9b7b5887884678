/*
 * Hosts two tabs in a ViewPager, with a PagerSlidingTabStrip whose tabs take their titles from the
 * adapter's getPageTitle. onCreate styles the action bar and turns on its up arrow, which finishes
 * the screen when tapped.
 */
package com.telbevex.amsapp;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;

/**
 * Posts an adjustment or a contra transfer: two tabs, AdjustmentFragment first and ContraFragment
 * second. Opened from the payment entry screen in edit mode.
 */
public class AdjContraFormActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adj_contra_form);
        getSupportActionBar().setTitle(getString(R.string.do_adj_contra));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // The adapter is set before tabs.setViewPager, because the strip builds its tabs from the
        // adapter the pager already has.
        mViewPager.setAdapter(new AdjContraPagerAdapter(getSupportFragmentManager()));
        tabs.setViewPager(mViewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen; any other item goes to the superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fixed two-page adapter: position 0 is the adjustment tab and position 1 is the contra tab.
     */
    public class AdjContraPagerAdapter extends FragmentPagerAdapter {

        public AdjContraPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 gets the contra fragment, and getCount limits the pager to
            // positions 0 and 1.
            if (position == 0) {
                // FragmentPagerAdapter calls getItem only when no fragment exists yet for a
                // position, so building a new instance on each call is expected.
                return AdjustmentFragment.newInstance();
            }
            return ContraFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same split as getItem: position 0 is the adjustment tab and any
            // other position is contra.
            if (position == 0) {
                return getString(R.string.adjustment);
            }
            return getString(R.string.contra);
        }
    }
}
