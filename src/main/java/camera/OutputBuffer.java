/*
 * Holds a MediaCodec output buffer's index, data and BufferInfo together.
 */
package camera;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class OutputBuffer {
    int index;
    ByteBuffer data;
    MediaCodec.BufferInfo bufferInfo;
}
