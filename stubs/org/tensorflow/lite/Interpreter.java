/*
 * Stand-in for org.tensorflow.lite.Interpreter (no TensorFlow Lite runtime runs on the JVM here,
 * and no model ships): it accepts any model and leaves every output as the caller allocated it,
 * all zeros, so a detector finds nothing and a probability reads 0.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public class Interpreter implements AutoCloseable {

    public Interpreter(ByteBuffer model) {
    }

    /**
     * Still accepted after close, whereas TensorFlow Lite throws IllegalStateException once
     * closed.
     */
    public void run(Object input, Object output) {
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
    }

    @Override
    public void close() {
    }
}
