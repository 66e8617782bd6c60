package es.zenravia.daga.utils;

public class JSONUtils {

    /**
     * Stored JSON may come back as a quoted JSON string ("{\"a\":1}"): strip the wrapping quotes
     * and unescape it. Plain JSON text is returned as it is.
     */
    public static String convertStandardJSONString(String data) {
        if (data == null) {
            return null;
        }
        String json = data.trim();
        if (json.length() >= 2 && json.startsWith("\"") && json.endsWith("\"")) {
            json = json.substring(1, json.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return json;
    }
}
