package de.zendalio;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * An output sink based on a {@link ByteArrayOutputStream} holding output data in memory.
 *
 *
 */
public class ByteArrayOutputSink implements OutputSink {

    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @Override
    public OutputStream openOutput() {
        return buffer;
    }

    @Override
    public void release() {
        buffer.reset();
    }
}
