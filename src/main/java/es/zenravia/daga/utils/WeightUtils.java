/*
 * Converts scale readings between weight units and grades body-composition measurements for the
 * current user into bands. Several methods read the current user and its config_scale_unit setting
 * from the application singleton and use the user without a null check. For a measurement type,
 * getLimitsForType returns ascending band boundaries. getActualColorForValue and
 * getActualTextForValue place a value between those boundaries and take the entry at the same
 * index from getColorsForType or getLevelNamesForType, so the boundary list and the entry list of
 * each type must stay aligned.
 */
package es.zenravia.daga.utils;

import android.content.Context;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WeightUtils {

    /**
     * Reads a packed stone-and-pound value. The reading times ten, truncated to an int, holds the
     * stones as its quotient by 256 and the pounds as its remainder, and the total in pounds is
     * converted to kilograms. For example, a tenfold value of 270 gives 1 st and 14 lb, which is
     * 28 lb, about 12.70 kg.
     */
    public static double stLbToKg(double sl) {
        int x = (int)(sl * 10);
        int st = x / 256;
        int lb = x % 256;
        return lbToKg(st*14+lb);
    }


    /**
     * Ideal body weight from a reference BMI per sex and the user's height.
     * @return ibw
     */
    public static double getIdealBodyWeight() {
        double heightCmsAux = PreferenceUtil.getUserHeight(DagaApplication.getInstance());
        // With no current user, the male coefficient is used.
        boolean isMale = true;
        if(DagaApplication.getInstance().getActualUser() != null)
            isMale = DagaApplication.getInstance().getActualUser().isMale();
        // A stored height of zero falls back to the current user's height in centimetres, when
        // there is a current user.
        if(heightCmsAux == 0.0 && DagaApplication.getInstance().getActualUser() != null)
            heightCmsAux = DagaApplication.getInstance().getActualUser().getCms();
        double height = heightCmsAux / 100;
        double ibw;
        // Centimetres are turned into metres before squaring. For 180 cm a male gets 23.9 × 3.24 ≈
        // 77.44 kg and a female gets 22.9 × 3.24 ≈ 74.20 kg. If the height is still zero, the
        // result is 0.
        if(isMale)
            ibw =  23.9 * (Math.pow(height, 2));
        else
            ibw =  22.9 * (Math.pow(height, 2));

        return ibw;
    }



    public static double getObesityPercentage(double weightKgs) {
        double ibw = getIdealBodyWeight();
        // Gives the excess over the ideal weight as a percentage of it. For 85 kg against an ideal
        // of 77.44 kg this is about 9.8 %, and weights below the ideal give negative values.
        double obesityPercentage =  ( (weightKgs - ibw) / ibw ) * 100;
        return obesityPercentage;
    }

    public static double getBodyAge(double bmi) {
        // A stored age of zero falls back to the current user's birth date, which requires a
        // current user.
        int userAge = PreferenceUtil.getUserAge(DagaApplication.getInstance());
        if(userAge == 0) {
            Calendar birthDate = Calendar.getInstance();
            birthDate.setTimeInMillis(DagaApplication.getInstance().getActualUser().getBirthDate());
            userAge = getAge(birthDate);
        }
        // Equivalent to BMI × age / 24. BMI 24 at age 40 gives 24 × 10 × 40 / 240 = 40, and any
        // BMI above 24 pushes the body age above the real age.
        return ((bmi * 10 * userAge) / 240);
    }

    /**
     * Counts whole years between the birth date and now, both as Calendar values in the default
     * time zone.
     */
    private static int getAge(Calendar birthDate) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);

        // Subtracts one year if the birthday, compared by month and day, has not yet come this year.
        if (today.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH))){
            age--;
        }

        return age;
    }

    public static String getWeightWithUnit(Context context,double weightKgs){
        DGSettingList config = DagaApplication.getInstance().getActualUser().getSettingList();

        String u = context.getString(R.string.kg_unit);
        if (config.getIntSetting("config_scale_unit").intValue() == AppConstants.WEIGHT_UNIT_LB){
            u = context.getResources().getString(R.string.lb_unit);
            weightKgs = WeightUtils.kgToLb(weightKgs);
        }
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale. In pound
        // mode, 70 kg shows as "154.3 lb".
        return String.format(Locale.ENGLISH,"%.1f", weightKgs) +" "+u;
    }

    /**
     * Replaces each element in place and returns the same list, so the list must support set; the
     * fixed-size lists from Arrays.asList do. In kilogram mode nothing changes.
     */
    private static List<Double> convertToLBs(List<Double> aux){
        if (DagaApplication.getInstance().getActualUser().getSettingList().getIntSetting("config_scale_unit").intValue() == AppConstants.WEIGHT_UNIT_LB) {
            for (int j = 0; j < aux.size(); j++)
                aux.set(j, WeightUtils.kgToLb(aux.get(j)));

        }
        return aux;
    }

    /**
     * Returns band boundaries in the display unit. A type not handled by the switch yields an
     * empty list, which the color and text lookups treat as ungraded. The first entry is never
     * compared against and only marks the bottom of the scale.
     */
    public static List<Double> getLimitsForType(int type) {
        List<Double> aux = new ArrayList<>();
        DGUser u = DagaApplication.getInstance().getActualUser();
        double cms = u.getCms();
        // The reference is the weight at BMI 21.8 for the user's height.
        double overWeightLimit = 21.8 * Math.pow(cms / 100.0, 2);
        int age = u.getAgeYears();

        // Only the weight-scale case uses step, and it overrides it to 5.
        double step = 2;
        switch (type){
            case AppConstants.WEIGHT_SCALE_WEIGHTSCALE:
                step = 5;
                // Builds five boundaries around the reference. For 170 cm the reference is 21.8 ×
                // 2.89 ≈ 63.0 kg, which gives about 48, 58, 68, 78 and 103 kg before any pound
                // conversion.
                aux = convertToLBs(Arrays.asList(overWeightLimit-3*step, overWeightLimit-step , overWeightLimit+step, overWeightLimit+3*step, overWeightLimit+8*step));
                break;
            case AppConstants.WEIGHT_SCALE_BMI:
                aux = Arrays.asList(0d, 18.5, 24.5, 29.9, 40d);
                break;
            case AppConstants.WEIGHT_SCALE_FAT:
                // The fat and muscle rows depend on sex and on age brackets whose upper ends are
                // inclusive. For example, a man aged exactly 30 uses the first fat row.
                if (u.isMale()){
                    if (age <=30 )
                        aux = Arrays.asList(0d, 12d, 18d, 36d);
                    else if (age <= 40)
                        aux = Arrays.asList(0d, 13d, 19d, 38d);
                    else if (age <= 50)
                        aux = Arrays.asList(0d, 14d, 20d, 40d);
                    else if (age <= 60)
                        aux = Arrays.asList(0d, 16d, 20d, 40d);
                    else
                        aux = Arrays.asList(0d, 17d, 21d, 42d);
                }
                else {
                    if (age <=30 )
                        aux = Arrays.asList(0d, 20d, 26d, 52d);
                    else if (age <= 40)
                        aux = Arrays.asList(0d, 21d, 27d, 54d);
                    else if (age <= 50)
                        aux = Arrays.asList(0d, 22d, 28d, 56d);
                    else if (age <= 60)
                        aux = Arrays.asList(0d, 22d, 30d, 60d);
                    else
                        aux = Arrays.asList(0d, 22d, 31d, 62d);
                }
                break;
            case AppConstants.WEIGHT_SCALE_MUSCLE:
                if (u.isMale()){
                    if (age <=35 )
                        aux = Arrays.asList(0d, 40d, 44d, 88d);
                    else if (age <= 55)
                        aux = Arrays.asList(0d, 36d, 40d, 80d);
                    else if (age <= 75)
                        aux = Arrays.asList(0d, 32d, 35d, 70d);
                    else
                        aux = Arrays.asList(0d, 31d, 33d, 66d);
                }
                else {
                    if (age <=35 )
                        aux = Arrays.asList(0d, 31d, 33d, 66d);
                    else if (age <= 55)
                        aux = Arrays.asList(0d, 29d, 31d, 62d);
                    else if (age <= 75)
                        aux = Arrays.asList(0d, 27d, 30d, 60d);
                    else
                        aux = Arrays.asList(0d, 26d, 28d, 56d);
                }
                break;
            case AppConstants.WEIGHT_SCALE_VISCERAL_FAT:
                aux = Arrays.asList(0d, 1d, 9d, 14d, 28d);
                break;
            case AppConstants.WEIGHT_SCALE_BONE:
                if (u.isMale()){
                    aux = Arrays.asList(0d, 2.2, 2.6, 5.5);
                }
                else
                    aux = Arrays.asList(0d, 1.5, 1.9, 4.5);

                // Bone mass is a weight, so its boundaries follow the pound setting as the weight
                // scale does; the percentage and score types are not converted.
                aux = convertToLBs(aux);

                break;
            case AppConstants.WEIGHT_SCALE_WATER:
                if (u.isMale())
                    aux = Arrays.asList(0d, 50d, 65d, 100d);
                else
                    aux = Arrays.asList(0d, 45d, 60d, 100d);
                break;
            case AppConstants.WEIGHT_SCALE_BMR:
                if (u.isMale())
                    aux = Arrays.asList(1000d, 1425d, 1575d, 2250d);
                else
                    aux = Arrays.asList(800d, 1111.5d, 1228.5d, 2000d);
                break;
            case AppConstants.WEIGHT_SCALE_OBESITY:
                aux = Arrays.asList(0d, 10d, 20d, 30d, 50d, 75d);
                break;
            case AppConstants.WEIGHT_SCALE_PROTEIN:
                aux = Arrays.asList(12d, 16.5d, 20d, 25d);
                break;
        }
        return aux;
    }

    /**
     * Gives the colors for each band in order, indexed by the band chosen in
     * getActualColorForValue. Muscle, water, bone, fat, protein and BMR have three bands, weight
     * scale, visceral fat and BMI have four, and obesity has five. Types not listed return an
     * empty list.
     */
    public static List<Integer> getColorsForType(int type){
        List<Integer> aux = new ArrayList<>();

        int veryHigh=R.color.weight_scale_alarm_very_high,high=R.color.weight_scale_alarm_high,lH=R.color.weight_scale_alarm_little_high,
                opt=R.color.weight_scale_alarm_normal,lL=R.color.weight_scale_alarm_little_low,low=R.color.weight_scale_alarm_low;

        switch (type){
            case AppConstants.WEIGHT_SCALE_MUSCLE:
            case AppConstants.WEIGHT_SCALE_WATER:
            case AppConstants.WEIGHT_SCALE_BONE:
            case AppConstants.WEIGHT_SCALE_PROTEIN:
                aux = Arrays.asList(veryHigh, opt, high);
                break;
            case AppConstants.WEIGHT_SCALE_WEIGHTSCALE:
            case AppConstants.WEIGHT_SCALE_VISCERAL_FAT:
            case AppConstants.WEIGHT_SCALE_BMI:
                aux = Arrays.asList( low, opt, high, veryHigh);
                break;
            case AppConstants.WEIGHT_SCALE_FAT:
                aux = Arrays.asList( high, opt, high);
                break;
            case AppConstants.WEIGHT_SCALE_OBESITY:
                aux = Arrays.asList( lL, opt, lH,high,veryHigh);
                break;
            case AppConstants.WEIGHT_SCALE_BMR:
                aux = Arrays.asList( low, opt, high);
                break;
        }
        return aux;
    }

    public static Integer getActualColorForValue(int type, double value){
        Integer	color = R.color.textGray;
        // These two types are never graded and keep the neutral gray.
        if (type == AppConstants.WEIGHT_SCALE_WEIGHT_WITHOUT_FAT || type == AppConstants.WEIGHT_SCALE_BODY_AGE)
            return color;
        List<Integer> colors = getColorsForType(type);
        List<Double> limits = getLimitsForType(type);
        int index = 0;
        if (limits.size() == 0)
            return color;
        // A value at or below limits[1] is band 0, and a value up to limits[2] is band 1. With
        // four boundaries every higher value is band 2, with five the top band is 3, and only six
        // boundaries reach band 4. For example, BMI 27 against 0, 18.5, 24.5, 29.9, 40 lands in
        // band 2. Values below limits[0] still count as band 0.
        if ( value <= limits.get(1))
            index = 0;
        else if (value <= limits.get(2))
            index = 1;
        else if ( (limits.size() > 4 && value <= limits.get(3)) || limits.size() == 4)
            index = 2;
        else if ( (limits.size() > 5 && value <= limits.get(4)) || limits.size() == 5)
            index = 3 ;
        else
            index = 4 ;

        // If the color list has no entry at the chosen index, the lookup throws, the stack trace
        // is printed and the gray default is returned.
        try {
            color = colors.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Uses the same band selection as getActualColorForValue but maps the band to a localized
     * level name. Ungraded or unknown types return an empty string.
     */
    public static String getActualTextForValue(Context context, int type, double value){
        String text = "";
        if (type == AppConstants.WEIGHT_SCALE_WEIGHT_WITHOUT_FAT || type == AppConstants.WEIGHT_SCALE_BODY_AGE)
            return text;
        List<String> texts = getLevelNamesForType(context, type);
        List<Double> limits = getLimitsForType(type);
        int index = 0;
        if (limits.size() == 0)
            return text;
        if ( value <= limits.get(1))
            index = 0;
        else if (value <= limits.get(2))
            index = 1;
        else if ( (limits.size() > 4 && value <= limits.get(3)) || limits.size() == 4)
            index = 2;
        else if ( (limits.size() > 5 && value <= limits.get(4)) || limits.size() == 5)
            index = 3 ;
        else
            index = 4 ;

        // If there is no name for the band, the empty string is kept.
        try {
            text = texts.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Gives localized names per band, ordered to line up with getLimitsForType; obesity has five
     * names for its five bands.
     */
    public static List<String> getLevelNamesForType(Context context, int type){
        List<String> aux = new ArrayList<>();

        String veryHigh= context.getString(R.string.weight_scale_level_very_high),high=context.getString(R.string.weight_scale_level_high),
                opt=context.getString(R.string.weight_scale_level_medium),
                low=context.getString(R.string.weight_scale_level_low),
                excellent=context.getString(R.string.weight_scale_level_excellent),
                fatExcess=context.getString(R.string.weight_scale_level_fat_excess),
                oLowLevel=context.getString(R.string.weight_scale_level_obesity_low),
                oMediumLevel=context.getString(R.string.weight_scale_level_obesity_medium),
                oHighLevel=context.getString(R.string.weight_scale_level_obesity_high);

        switch (type){
            case AppConstants.WEIGHT_SCALE_BONE:
            case AppConstants.WEIGHT_SCALE_PROTEIN:
            case AppConstants.WEIGHT_SCALE_BMR:
            case AppConstants.WEIGHT_SCALE_FAT:
                aux = Arrays.asList( low, opt, high);
                break;
            case AppConstants.WEIGHT_SCALE_WEIGHTSCALE:
            case AppConstants.WEIGHT_SCALE_VISCERAL_FAT:
            case AppConstants.WEIGHT_SCALE_BMI:
                aux = Arrays.asList( low, opt, high, veryHigh);
                break;
            case AppConstants.WEIGHT_SCALE_MUSCLE:
            case AppConstants.WEIGHT_SCALE_WATER:
                aux = Arrays.asList( low, opt, excellent);
                break;
            case AppConstants.WEIGHT_SCALE_OBESITY:
                aux = Arrays.asList( opt, fatExcess, oLowLevel, oMediumLevel,oHighLevel);
                break;
        }
        return aux;
    }

    public static double getProteinPercentage(double muscle) {

        // Muscle at or below zero yields 0. Otherwise, for example, 20 gives 7.
        if (muscle <= 0)
            return 0;

        return muscle/2 - 3;
    }

    /**
     * One jin is half a kilogram, so 130 jin gives 65 kg.
     */
    public static double jinToKg(double jin) {
        return jin / 2;
    }

    /**
     * 70 kg × 2.20462 ≈ 154.32 lb. lbToKg uses the reciprocal factor 0.453592, so a round trip
     * returns almost exactly the original value.
     */
    public static double kgToLb(double kg) {
        return kg * 2.20462;
    }
    
    public static double lbToKg(double lb) {
        return lb * 0.453592;
    }

}
