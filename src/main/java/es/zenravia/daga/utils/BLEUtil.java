package es.zenravia.daga.utils;

import java.nio.charset.Charset;

import es.zenravia.daga.model.BLEAdvertisedData;

public class BLEUtil {

    private static final int AD_TYPE_NAME_SHORT = 0x08;
    private static final int AD_TYPE_NAME_COMPLETE = 0x09;

    /**
     * Reads the AD structures of a scan record (length byte, type byte, length - 1 data bytes,
     * stopping at a zero length): the local name, complete or shortened.
     * A null record gives null; a record without a name gives a null name.
     */
    public static BLEAdvertisedData parseAdertisedData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        String name = null;

        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            // A zero length ends the significant part; a structure running past the end is cut.
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            int start = i + 2;
            int dataLength = length - 1;

            switch (type) {
                case AD_TYPE_NAME_SHORT:
                case AD_TYPE_NAME_COMPLETE:
                    // A complete name wins over a shortened one.
                    if (name == null || type == AD_TYPE_NAME_COMPLETE) {
                        name = new String(scanRecord, start, dataLength, Charset.forName("UTF-8")).trim();
                    }
                    break;
                default:
                    break;
            }
            i += length + 1;
        }
        return new BLEAdvertisedData(name);
    }
}
