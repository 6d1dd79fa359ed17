/* Stand-in for the PBX host's CircularByteArrayOutputStream: keeps only the last bytes written. */
package de.vertico.commons.io;

import java.io.OutputStream;

public class CircularByteArrayOutputStream extends OutputStream {

    private final byte[] buffer;
    private long written;

    public CircularByteArrayOutputStream(int size) {
        this.buffer = new byte[Math.max(1, size)];
    }

    @Override
    public synchronized void write(int b) {
        buffer[(int) (written++ % buffer.length)] = (byte) b;
    }

    /** The last bytes written (at most the buffer size), oldest first. */
    public synchronized byte[] toByteArray() {
        int length = (int) Math.min(written, buffer.length);
        byte[] out = new byte[length];
        int start = (int) ((written - length) % buffer.length);
        for (int i = 0; i < length; i++) {
            out[i] = buffer[(start + i) % buffer.length];
        }
        return out;
    }

    @Override
    public String toString() {
        return new String(toByteArray());
    }
}
