package es.zenravia.daga.utils;

import android.content.Context;

import java.util.Locale;

import es.zenravia.daga.R;

/**
 * Temperature unit conversions. Records and screens keep degrees Celsius; a thermometer set to
 * Fahrenheit ("farenheit" in the records) is converted with these.
 */
public class TemperatureUtils {

    public static double celsiusToFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    /**
     * A Celsius value as text in the user's unit, like the records list shows it: "celsius"
     * (case ignored) gives "36.60 °C", any other unit the Fahrenheit value ("97.88 °F").
     */
    public static String getStringForTemperature(float celsius, String unitSetting, Context context) {
        if ("celsius".equalsIgnoreCase(unitSetting)) {
            return String.format(Locale.ENGLISH, "%.2f", celsius) + " " + context.getResources().getString(R.string.temperature_unit_celsius);
        }
        return String.format(Locale.ENGLISH, "%.2f", celsiusToFahrenheit(celsius)) + " " + context.getResources().getString(R.string.temperature_unit_fahrenheit);
    }
}
