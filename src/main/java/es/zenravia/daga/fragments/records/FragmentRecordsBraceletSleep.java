package es.zenravia.daga.fragments.records;

import android.os.Bundle;

/**
 * Second page of FragmentRecordsBraceletParent (ViewPagerAdapterBracelet): the bracelet history of
 * FragmentRecordsBracelet.
 */
public class FragmentRecordsBraceletSleep extends FragmentRecordsBracelet {

    public static FragmentRecordsBraceletSleep newInstance() {
        FragmentRecordsBraceletSleep fragment = new FragmentRecordsBraceletSleep();
        fragment.setArguments(new Bundle());
        return fragment;
    }
}
