/*
 * Keeps output in a CircularByteArrayOutputStream that openOutput creates and release closes,
 * ignoring close failures.
 */
package de.zendalio;

import de.vertico.commons.io.CircularByteArrayOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class CircularBufferSink implements OutputSink {

    CircularByteArrayOutputStream buffer;

    @Override
    public OutputStream openOutput() {
        // Each call replaces the previous stream with a new one built with 1024.
        buffer = new CircularByteArrayOutputStream(1024);
        return buffer;
    }

    @Override
    public void release() {
        // Calling release before any openOutput finds a null buffer and does nothing.
        if (buffer != null) {
            try {
                buffer.close();
            } catch (IOException ignore) {
            }
        }
    }
}
