package es.zenravia.daga.activities;

import android.os.Bundle;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.fragments.devices.FragmentBraceletExercise;

/**
 * Exercise mode of the AT500 bracelet: hosts FragmentBraceletExercise. Started from the steps
 * page of the bracelet screen (sport button, shown only for the AT500).
 */
public class BraceletExerciseActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bracelet_exercise);

        initComponents();
        initFonts();
        initListeners();
        initGUI();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.bracelet_exercise_container, FragmentBraceletExercise.newInstance())
                    .commit();
        }
    }

    @Override
    protected void initComponents() {
        super.setUpToolbar(getString(R.string.layout_exercise));
    }

    @Override
    protected void initFonts() {
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initGUI() {
    }
}
