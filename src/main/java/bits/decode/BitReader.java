/*
 * Reads an InputStream one bit at a time, most significant bit first. It keeps the current byte
 * and one byte of lookahead, so it can tell when only a trailing stop bit and zeros remain.
 * bitIndex counts the bits already used from the current byte. When it reaches 8, the next read or
 * check advances to the lookahead byte. Each bit read is recorded in bitBuffer for logging and
 * counted in bitsRead.
 */
package bits.decode;

import java.io.IOException;
import java.io.InputStream;

import debug.BitBuffer;

public class BitReader {
	private int current;
    private int next;
    protected BitBuffer bitBuffer = new BitBuffer(50);
    /**
     * Ranges from 0 to 8, and 8 means the current byte is used up.
     */
    int bitIndex;
    protected static int bitsRead = 0;

    private InputStream input;

    public BitReader(InputStream in) throws IOException {
        this.input = in;
        // Two bytes are read up front: one to decode and one so that hasMoreBits can see the end
        // of the stream coming.
        this.current = in.read();
        this.next = in.read();
    }

    private void advance() throws IOException {
        current = next;
        next = input.read();
        bitIndex = 0;
    }

    public boolean hasMoreBits() throws IOException {
        if (bitIndex == 8)
            advance();

        // The rest of the byte is only the stop bit followed by zeros
        boolean moreRBSPData = (current & ((1 << (8 - bitIndex)) - 1)) != (1 << (8 - bitIndex - 1));
        return current != -1 && (next != -1 || moreRBSPData);
    }

    public int readBit() throws IOException {
        if (bitIndex == 8) {
            advance();
            if (current == -1)
                return -1;
        }
        int bit = (current >> (8 - bitIndex - 1)) & 1;
        ++bitIndex;
        bitBuffer.append(bit == 0 ? '0' : '1');
        // This counter is static, so it accumulates across every reader instance.
        bitsRead++;
        return bit;
    }

    public long readBits(int n) throws IOException {
        if (n > 64)
            throw new IllegalArgumentException("Can not readByte more then 64 bit");

        long val = 0;
        for (int i = 0; i < n; i++)
            val = (val << 1) | readBit();
        return val;
    }
    
    /**
     * Reads the 8 - bitIndex bits left in the current byte, and reads none when the byte is
     * already used up.
     */
    public long skipToByteEnd() throws IOException {
        return readBits(8 - bitIndex);
    }
    
    public long getBitPosition() {
    	return bitsRead;
    }
    
    public int getCurBit() {
    	return bitIndex;
    }
}
