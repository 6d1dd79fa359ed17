/* Stand-in for the PBX host's SoundConverter: converts audio to sln16 (raw 16-bit signed linear, 16 kHz, mono). */
package de.vertico.starface.util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SoundConverter {

    private static final float SLN16_RATE = 16000f;

    /**
     * Converts the audio file (any format javax.sound reads; ext is the original file extension)
     * into a new .sln16 file next to it.
     */
    public File convertToSln16(File source, String ext) throws IOException, InterruptedException {
        short[] mono;
        float rate;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(source)) {
            AudioFormat src = in.getFormat();
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, src.getSampleRate(), 16,
                    src.getChannels(), src.getChannels() * 2, src.getSampleRate(), false);
            byte[] bytes;
            try (AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, in)) {
                bytes = decoded.readAllBytes();
            }
            rate = pcm.getSampleRate();
            mono = toMono(bytes, pcm.getChannels());
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new IOException("Unsupported audio (" + ext + "): " + e.getMessage(), e);
        }
        short[] out = resample(mono, rate);
        ByteBuffer buffer = ByteBuffer.allocate(out.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : out) {
            buffer.putShort(s);
        }
        File target = File.createTempFile("converted-", ".sln16", source.getAbsoluteFile().getParentFile());
        Files.write(target.toPath(), buffer.array());
        return target;
    }

    private static short[] toMono(byte[] bytes, int channels) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        short[] mono = new short[bytes.length / (2 * channels)];
        for (int i = 0; i < mono.length; i++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += buffer.getShort();
            }
            mono[i] = (short) (sum / channels);
        }
        return mono;
    }

    /** Linear interpolation to 16 kHz. */
    private static short[] resample(short[] in, float rate) {
        if (rate == SLN16_RATE || in.length == 0) {
            return in;
        }
        int length = (int) ((long) in.length * (long) SLN16_RATE / (long) rate);
        short[] out = new short[length];
        double step = rate / SLN16_RATE;
        for (int i = 0; i < length; i++) {
            double pos = i * step;
            int idx = (int) pos;
            int next = Math.min(idx + 1, in.length - 1);
            double frac = pos - idx;
            out[i] = (short) Math.round(in[idx] * (1 - frac) + in[next] * frac);
        }
        return out;
    }
}
