package de.zendalio;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The PCM samples and sample rate of one audio slice handed to a live client. A slice that is no
 * WAV file counts as raw PCM of unknown rate (0).
 */
final class WavSlice {

    final byte[] pcm;
    final int sampleRate;

    private WavSlice(byte[] pcm, int sampleRate) {
        this.pcm = pcm;
        this.sampleRate = sampleRate;
    }

    static WavSlice of(byte[] bytes) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes))) {
            return new WavSlice(in.readAllBytes(), Math.round(in.getFormat().getSampleRate()));
        } catch (UnsupportedAudioFileException | IOException e) {
            return new WavSlice(bytes, 0);
        }
    }
}
