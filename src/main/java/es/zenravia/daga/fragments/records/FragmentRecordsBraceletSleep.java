/*
 * Sleep records page of the bracelet: the constructor fixes recordType to the bracelet sleep data
 * type, and newInstance adds an empty argument Bundle.
 */
package es.zenravia.daga.fragments.records;

import android.os.Bundle;

import es.zenravia.daga.constants.AppConstants;

/**
 * Second page of FragmentRecordsBraceletParent (ViewPagerAdapterBracelet): the bracelet's sleep
 * records.
 */
public class FragmentRecordsBraceletSleep extends FragmentRecordsBracelet {

    public FragmentRecordsBraceletSleep() {
        // Set in the constructor rather than in newInstance, so a fragment the system recreates
        // through this constructor keeps the same type.
        recordType = AppConstants.DATA_TYPE_BRACELET_SLEEP;
    }

    public static FragmentRecordsBraceletSleep newInstance() {
        FragmentRecordsBraceletSleep fragment = new FragmentRecordsBraceletSleep();
        fragment.setArguments(new Bundle());
        return fragment;
    }
}
