/*
 * Weight scale records page: newInstance creates the fragment with an empty argument Bundle, and
 * everything else comes unchanged from BaseFragmentRecordsWeightScale.
 */
package es.zenravia.daga.fragments.records;

import android.os.Bundle;

import es.zenravia.daga.fragments.records.base.BaseFragmentRecordsWeightScale;

/**
 * The weight scale history: BaseFragmentRecordsWeightScale as it is.
 */
public class FragmentRecordsWeightScale extends BaseFragmentRecordsWeightScale {

    public static FragmentRecordsWeightScale newInstance() {
        FragmentRecordsWeightScale fragment = new FragmentRecordsWeightScale();
        fragment.setArguments(new Bundle());
        return fragment;
    }
}
