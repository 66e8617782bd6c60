package es.zenravia.daga.fragments.records;

import android.os.Bundle;

/**
 * Second page of FragmentRecordsBraceletParent (ViewPagerAdapterBracelet): the bracelet's sleep
 * records.
 */
public class FragmentRecordsBraceletSleep extends FragmentRecordsBracelet {

    public FragmentRecordsBraceletSleep() {
        recordType = 3;
    }

    public static FragmentRecordsBraceletSleep newInstance() {
        FragmentRecordsBraceletSleep fragment = new FragmentRecordsBraceletSleep();
        fragment.setArguments(new Bundle());
        return fragment;
    }
}
