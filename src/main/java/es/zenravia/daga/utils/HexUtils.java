package es.zenravia.daga.utils;

public class HexUtils {

    /**
     * Bytes as upper-case hex pairs separated by spaces, e.g. {0x5a, 0x01} gives "5A 01". A null
     * array gives "".
     */
    public static String getStringToPrint(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
