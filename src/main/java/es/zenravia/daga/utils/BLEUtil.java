package es.zenravia.daga.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import es.zenravia.daga.model.BLEAdvertisedData;

public class BLEUtil {

    private static final int AD_TYPE_UUID16_INCOMPLETE = 0x02;
    private static final int AD_TYPE_UUID16 = 0x03;
    private static final int AD_TYPE_UUID128_INCOMPLETE = 0x06;
    private static final int AD_TYPE_UUID128 = 0x07;
    private static final int AD_TYPE_NAME_SHORT = 0x08;
    private static final int AD_TYPE_NAME_COMPLETE = 0x09;

    /**
     * Reads the AD structures of a scan record (length byte, type byte, length - 1 data bytes,
     * stopping at a zero length): the service UUIDs and the local name, complete or shortened.
     * A null record gives null; a record without a name gives a null name.
     */
    public static BLEAdvertisedData parseAdertisedData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        List<UUID> uuids = new ArrayList<UUID>();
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
                case AD_TYPE_UUID16_INCOMPLETE:
                case AD_TYPE_UUID16:
                    for (int j = 0; j + 1 < dataLength; j += 2) {
                        int uuid16 = (scanRecord[start + j] & 0xFF) | ((scanRecord[start + j + 1] & 0xFF) << 8);
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case AD_TYPE_UUID128_INCOMPLETE:
                case AD_TYPE_UUID128:
                    for (int j = 0; j + 15 < dataLength; j += 16) {
                        ByteBuffer buffer = ByteBuffer.wrap(scanRecord, start + j, 16).order(ByteOrder.LITTLE_ENDIAN);
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                    }
                    break;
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
        return new BLEAdvertisedData(uuids, name);
    }
}
