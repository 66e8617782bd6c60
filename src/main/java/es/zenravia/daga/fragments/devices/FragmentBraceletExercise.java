package es.zenravia.daga.fragments.devices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.utils.BraceletUtils;

/**
 * Exercise screen of the AT500 bracelet. For now it holds the step arithmetic the bracelet uses
 * (the screen itself comes later).
 */
public class FragmentBraceletExercise extends BaseFragment {

    /**
     * Metres covered by the steps for a wearer heightCm tall: type 1 walking, otherwise running.
     */
    public static float getDistanceByStep(int steps, int heightCm, int type) {
        return BraceletUtils.getMetresBySteps(steps, heightCm, type);
    }

    /**
     * kcal spent by a wearer of kg kilograms over distance metres.
     */
    public static double getCalorie(double kg, float distance) {
        return BraceletUtils.getCaloriesByKm(kg, distance / 1000.0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }
}
