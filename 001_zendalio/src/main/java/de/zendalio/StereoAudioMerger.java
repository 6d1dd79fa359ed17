package de.zendalio;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class StereoAudioMerger {

    public static AudioInputStream mergeToStereo(Path path1, Path path2)
            throws UnsupportedAudioFileException, IOException {

        AudioInputStream stream1 = AudioSystem.getAudioInputStream(path1.toFile());
        AudioInputStream stream2;
        try {
            stream2 = AudioSystem.getAudioInputStream(path2.toFile());
        } catch (UnsupportedAudioFileException | IOException e) {
            // The first stream is already open, so it is closed before throwing.
            closeQuietly(stream1);
            throw e;
        }

        try {
            // AudioFormat.matches compares encoding, rate, sample size, channels, frame size and
            // byte order.
            if (!stream1.getFormat().matches(stream2.getFormat())) {
                throw new IllegalArgumentException("Audio format doesn't match.");
            }

            AudioFormat originalFormat = stream1.getFormat();
            // Mono in, stereo out: a mono frame of n bytes becomes a stereo frame of 2n bytes. An
            // input with more channels keeps them all, first file's before the second's.
            AudioFormat stereoFormat = new AudioFormat(
                    originalFormat.getEncoding(),
                    originalFormat.getSampleRate(),
                    originalFormat.getSampleSizeInBits(),
                    originalFormat.getChannels() * 2, // channels of both files, stereo for mono input
                    originalFormat.getFrameSize() * 2, // frame size doubles
                    originalFormat.getFrameRate(),
                    originalFormat.isBigEndian()
            );

            InputStream interleavedStream = new InterleavingStream(stream1, stream2, originalFormat.getFrameSize());
            // Length is the shorter input, so the longer file's tail is dropped. If either length
            // is unknown (-1), the result is -1 too.
            return new AudioInputStream(interleavedStream, stereoFormat,
                    Math.min(stream1.getFrameLength(), stream2.getFrameLength()));
        } catch (Exception e) {
            // If anything fails, close the input streams before throwing
            closeQuietly(stream1, stream2);
            // On success the caller owns both streams through the returned stream. Only on failure
            // are they closed here.
            throw e;
        }
    }

    /**
     * Reads exactly one frame from each source per output frame, then writes left bytes then right
     * bytes.
     */
    private static class InterleavingStream extends InputStream {
        private final AudioInputStream left;
        private final AudioInputStream right;
        private final byte[] leftBuffer;
        private final byte[] rightBuffer;

        public InterleavingStream(AudioInputStream left, AudioInputStream right, int frameSize) {
            this.left = left;
            this.right = right;
            this.leftBuffer = new byte[frameSize];
            this.rightBuffer = new byte[frameSize];
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads cannot return half a frame, so only the bulk read is supported.
            throw new UnsupportedOperationException("Use read(byte[], int, int)");
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int bytesPerFrame = 2 * leftBuffer.length; // one source frame per channel
            // Rounds len down to whole frames: with 16-bit samples len 10 gives 2 frames, 8 bytes. len
            // below one stereo frame returns 0.
            int frames = len / bytesPerFrame;

            int bytesWritten = 0;
            for (int i = 0; i < frames; i++) {
                // A short read from either side ends the stream. Because of ||, right is not read
                // once left comes up short. -1 is returned only when this call wrote nothing.
                if (left.read(leftBuffer) != leftBuffer.length || right.read(rightBuffer) != rightBuffer.length) {
                    return bytesWritten == 0 ? -1 : bytesWritten;
                }

                // Interleave the channels
                System.arraycopy(leftBuffer, 0, b, off + bytesWritten, leftBuffer.length);
                System.arraycopy(rightBuffer, 0, b, off + bytesWritten + leftBuffer.length, rightBuffer.length);

                bytesWritten += bytesPerFrame;
            }

            return bytesWritten;
        }

        @Override
        public void close() throws IOException {
            // Right is closed even when closing left fails; right's failure is then added as
            // suppressed to left's.
            try {
                left.close();
            } catch (IOException e) {
                try {
                    right.close();
                } catch (IOException e2) {
                    e.addSuppressed(e2);
                }
                throw e;
            }
            right.close();
        }
    }

    /**
     * Close quietly any closeable object
     */
    private static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                // Every closeable is attempted; close failures are dropped.
                closeable.close();
            } catch (IOException ignored) {
                // We're already handling an exception, so just continue closing others
            }
        }
    }
}
