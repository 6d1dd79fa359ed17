package de.zendalio;

import java.io.OutputStream;

/**
 * An abstraction of the target where output is directed to.
 */
public interface OutputSink {
    OutputStream openOutput();
    void release();
}
