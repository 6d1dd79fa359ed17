package de.zendalio;

import java.util.Arrays;
import java.util.List;

/**
 * Registry of known AI provider types and the capability each of them serves.
 */
public final class AiProviders {

    /** OpenAI {@code /chat/completions} wire protocol. */
    public static final String OPENAI_COMPATIBLE = "openai-compatible";

    /** Ollama's native chat protocol. */
    public static final String OLLAMA = "ollama";

    /** Deepgram speech-to-text. */
    public static final String DEEPGRAM = "deepgram";

    /** Self-hosted Whisper transcription. */
    public static final String STARFACE_WHISPER = "starface-whisper";

    /** Self-hosted WhisperX transcription. */
    public static final String WHISPERX = "whisperx";

    /** OpenAI Whisper transcription (or any compatible endpoint). */
    public static final String OPENAI_WHISPER = "openai-whisper";

    /** ElevenLabs speech-to-text. */
    public static final String ELEVENLABS = "elevenlabs";

    /** vLLM realtime transcription. */
    public static final String VLLM_REALTIME = "vllm-realtime";

    /** Deepgram Voice Agent API - a managed voice-agent backend, not a plain LLM chat provider. */
    public static final String DEEPGRAM_AGENT = "deepgram-agent";

    /** Deepgram text-to-speech. */
    public static final String DEEPGRAM_TTS = "deepgram-tts";

    /** OpenAI text-to-speech. */
    public static final String OPENAI_TTS = "openai-tts";

    /** Which family of capability a provider type serves. */
    public enum ProviderKind {

        /** LLM chat completion. */
        CHAT,

        /** Speech-to-text. */
        TRANSCRIPTION,

        /** Managed voice-agent API. */
        VOICE_AGENT,

        /** Text-to-speech. */
        TTS
    }

    /**
     * Each type must appear in exactly one list. kindOf checks transcription, voice agent and TTS,
     * and treats everything else as chat, including unknown or null types.
     */
    private static final List<String> CHAT_PROVIDERS = Arrays.asList(OPENAI_COMPATIBLE, OLLAMA);

    private static final List<String> TRANSCRIPTION_PROVIDERS =
            Arrays.asList(DEEPGRAM, STARFACE_WHISPER, WHISPERX, OPENAI_WHISPER, ELEVENLABS, VLLM_REALTIME);

    private static final List<String> VOICE_AGENT_PROVIDERS = Arrays.asList(DEEPGRAM_AGENT);

    private static final List<String> TTS_PROVIDERS = Arrays.asList(DEEPGRAM_TTS, OPENAI_TTS);

    private AiProviders() {
    }

    /** Whether a provider type identifies a known provider at all (any capability). */
    public static boolean isKnownProvider(String providerType) {
        // The lists hold no null, so a null type counts as unknown.
        return CHAT_PROVIDERS.contains(providerType) || TRANSCRIPTION_PROVIDERS.contains(providerType)
                || VOICE_AGENT_PROVIDERS.contains(providerType) || TTS_PROVIDERS.contains(providerType);
    }

    /** The capability a provider type serves; unknown types count as chat. */
    public static ProviderKind kindOf(String providerType) {
        if (TRANSCRIPTION_PROVIDERS.contains(providerType)) return ProviderKind.TRANSCRIPTION;
        else if (VOICE_AGENT_PROVIDERS.contains(providerType)) return ProviderKind.VOICE_AGENT;
        else if (TTS_PROVIDERS.contains(providerType)) return ProviderKind.TTS;
        // Chat types, unknown types and null all land here. saveCredentials replaces unknown types
        // with openai-compatible before they are stored.
        return ProviderKind.CHAT;
    }

    public static boolean isTranscription(String providerType) {
        return kindOf(providerType) == ProviderKind.TRANSCRIPTION;
    }

    /** Whether this module has a client implementation for the type. */
    public static boolean isSupported(String providerType) {
        // Narrower than isKnownProvider: the two self-hosted Whisper types are known transcription
        // types but return false here.
        return OPENAI_COMPATIBLE.equals(providerType) || OLLAMA.equals(providerType) || DEEPGRAM.equals(providerType)
                || OPENAI_WHISPER.equals(providerType) || ELEVENLABS.equals(providerType) || VLLM_REALTIME.equals(providerType)
                || DEEPGRAM_AGENT.equals(providerType) || DEEPGRAM_TTS.equals(providerType) || OPENAI_TTS.equals(providerType);
    }

    /** The default provider type. */
    public static String defaultProviderType() {
        // The default is a transcription type, not a chat type.
        return DEEPGRAM;
    }
}
