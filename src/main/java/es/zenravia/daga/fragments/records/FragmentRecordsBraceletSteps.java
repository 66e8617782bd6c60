package es.zenravia.daga.fragments.records;

import android.os.Bundle;

/**
 * First page of FragmentRecordsBraceletParent (ViewPagerAdapterBracelet): the bracelet's activity
 * (steps) records.
 */
public class FragmentRecordsBraceletSteps extends FragmentRecordsBracelet {

    public static FragmentRecordsBraceletSteps newInstance() {
        FragmentRecordsBraceletSteps fragment = new FragmentRecordsBraceletSteps();
        fragment.setArguments(new Bundle());
        return fragment;
    }
}
