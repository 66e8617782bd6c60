/*
 * Supplies the two bracelet record pages, steps at position 0 and sleep at position 1. Each page
 * reuses the fragment found under its tag in the main activity's fragment manager, or creates one
 * when none is registered.
 */
package es.zenravia.daga.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.fragments.records.FragmentRecordsBraceletSleep;
import es.zenravia.daga.fragments.records.FragmentRecordsBraceletSteps;

public class ViewPagerAdapterBracelet extends FragmentPagerAdapter {
    private Context context;
    private static int NUM_ITEMS = 2;

    public ViewPagerAdapterBracelet(FragmentActivity context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    //Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        // A position outside 0 and 1 falls through default to the steps page.
        switch (position) {
            case 0:
            default:
                // The casts need the context to be a MainActivity, and any fragment under this tag
                // to be a FragmentRecordsBraceletSteps.
                Fragment fBraceletStep = (FragmentRecordsBraceletSteps) ((MainActivity)context).getSupportFragmentManager().findFragmentByTag("fragment_bracelet_records_steps");
                if (fBraceletStep == null)
                    fBraceletStep = FragmentRecordsBraceletSteps.newInstance();
                return fBraceletStep;
            case 1:
                Fragment fBraceletSleep = (FragmentRecordsBraceletSleep) ((MainActivity)context).getSupportFragmentManager().findFragmentByTag("fragment_bracelet_records_sleep");
                if (fBraceletSleep == null)
                    fBraceletSleep = FragmentRecordsBraceletSleep.newInstance();
                return fBraceletSleep;
        }
    }
}
