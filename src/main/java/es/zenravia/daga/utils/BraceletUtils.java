package es.zenravia.daga.utils;

import java.math.BigDecimal;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.model.DGUser;

/**
 * Step arithmetic of the bracelets. The stride is a share of the wearer's height (walking 0.415,
 * running 0.65) and the energy is the usual pedometer estimate of 1.036 kcal per kg and km. The
 * bracelet belongs to the main user; 170 cm and 70 kg stand in while the profile lacks them.
 */
public class BraceletUtils {

    public static final double WALK_STRIDE_FACTOR = 0.415;
    public static final double RUN_STRIDE_FACTOR = 0.65;
    public static final double KCAL_PER_KG_AND_KM = 1.036;

    private static final int DEFAULT_HEIGHT_CM = 170;
    private static final double DEFAULT_WEIGHT_KG = 70.0;

    /**
     * Metres covered by the steps: walking when type is 1, running otherwise.
     */
    public static float getMetresBySteps(int steps, int heightCm, int type) {
        if (heightCm <= 0) {
            heightCm = DEFAULT_HEIGHT_CM;
        }
        double factor = (type == 1) ? WALK_STRIDE_FACTOR : RUN_STRIDE_FACTOR;
        return (float) (steps * heightCm * factor / 100.0);
    }

    public static double getCaloriesByKm(double kg, double km) {
        if (kg <= 0) {
            kg = DEFAULT_WEIGHT_KG;
        }
        return kg * km * KCAL_PER_KG_AND_KM;
    }

    /**
     * Walking distance of the main user, in km.
     */
    public static float getDistanceBySteps(int steps) {
        DGUser user = DagaApplication.getInstance().getUserData();
        return getMetresBySteps(steps, user != null ? user.getCms() : 0, 1) / 1000f;
    }

    /**
     * Energy of the main user over the distance in km, in kcal.
     */
    public static double getCaloriesByDistance(float distance) {
        DGUser user = DagaApplication.getInstance().getUserData();
        return getCaloriesByKm(user != null ? user.getKg() : 0, distance);
    }

    public static double round(double value, int scale, int roundingMode) {
        return BigDecimal.valueOf(value).setScale(scale, roundingMode).doubleValue();
    }
}
