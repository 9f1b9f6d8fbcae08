/*
 * Writes an int as four bytes, most significant first: 0x01020304 at offset 5 fills data[5] to
 * data[8] with 01, 02, 03, 04.
 */
package lanrabex.digest;

public abstract class BigEndianWriter {

    public static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 24);
        offset++;
        data[offset] = (byte) (value >>> 16);
        offset++;
        data[offset] = (byte) (value >>> 8);
        offset++;
        data[offset] = (byte) value;
    }
}
