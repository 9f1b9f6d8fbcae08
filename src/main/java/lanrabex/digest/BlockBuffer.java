/*
 * Collects bytes into a four-byte block, hands each full block to the subclass's processBlock and
 * counts every byte; a partial block stays buffered.
 */
package lanrabex.digest;

public abstract class BlockBuffer {

    public final byte[] buffer = new byte[4];
    public long byteCount;
    public int bufferPos = 0;

    public void update(final byte value) {
        buffer[bufferPos++] = value;
        if (bufferPos == buffer.length) {
            processBlock(buffer, 0);
            bufferPos = 0;
        }
        byteCount++;
    }

    public abstract void processBlock(byte[] block, int start);
}
