/*
 * Decodes named fields from a bit stream on top of BitReader. It reads single flags, fixed-width
 * values and Exp-Golomb codes, and logs each field with its starting bit position and the raw bits
 * it used. Every read goes through readBit, which appends to the inherited bitBuffer. logValue
 * prints that buffer and then clears it, so each log line shows only the bits of one field.
 */
package bits.decode;

import java.io.IOException;
import java.io.InputStream;

import debug.Log;

public class BitDecoder extends BitReader {

    public BitDecoder(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Unsigned Exp-Golomb: counts the zero bits before the first 1, then reads that many suffix
     * bits, giving 2^n - 1 + suffix. Example: the bits 00101 give n = 2 and suffix 01, so the
     * result is 3 + 1 = 4. A lone 1 gives 0.
     */
    private int readExpGolombUnsigned() throws IOException {
        int leadingZeroBits = 0;
        while (readBit() == 0)
            ++leadingZeroBits;
        return leadingZeroBits > 0 ? (int) (((1 << leadingZeroBits) - 1) + readBits(leadingZeroBits)) : 0;
    }

    private void logValue(String name, String value) {
    	StringBuilder output = new StringBuilder();
    	// The field's first bit is the running bit total minus the bits buffered for this field.
    	String pos = String.valueOf(BitReader.bitsRead - bitBuffer.length());
    	int num = 8 - pos.length();

    	output.append("@" + pos);
    	for (int i = 0; i < num; i++) output.append(' ');

        output.append(name);
        // Padding so that the bit string ends at column 100, as long as the line is shorter than
        // that.
        int end = 100 - output.length() - bitBuffer.length();

        for (int i = 0; i < end; i++)
        	output.append(' ');

        output.append(bitBuffer).append(" (" + value + ")");
        bitBuffer.clear();
        Log.print(output.toString());
    }

    public boolean readBoolean(String name) throws IOException {
        boolean bool = readBit() != 0;
        logValue(name, bool ? "1" : "0");
        return bool;
    }

    public long readBitsNamed(int n, String name) throws IOException {
        long val = readBits(n);
        logValue(name, String.valueOf(val));
        return val;
    }

    public int readIntNamed(int n, String name) throws IOException {
        return (int) readBitsNamed(n, name);
    }

    public int readUnsignedNamed(String name) throws IOException {
        int rez = readExpGolombUnsigned();
        logValue(name, String.valueOf(rez));
        return rez;
    }

    public int readExpGolombSigned(String name) throws IOException {
        int ueg = readExpGolombUnsigned();
		// Maps the unsigned code k to a signed value: odd k gives +(k+1)/2 and even k gives -k/2.
		// Example: k = 3 gives (1+1)*1 = 2, and k = 4 gives (0+2)*(-1) = -2.
		int rez = ((ueg & 1) + (ueg >> 1)) * ((((ueg & 0x01) << 1) - 1));
        logValue(name, String.valueOf(rez));
		return rez;
    }
    
    /**
     * After the single bit is read, the rest of the current byte is consumed. If that bit ended
     * the byte, zero further bits are read.
     */
    public void skipBit() throws IOException {
        readBit();
        skipToByteEnd();
    }

}
