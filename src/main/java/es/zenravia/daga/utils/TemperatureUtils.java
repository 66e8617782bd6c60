package es.zenravia.daga.utils;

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
}
