package de.zendalio;

import java.util.ArrayList;
import java.util.List;

/** The profiles and default profile ids stored in {@code fp_ai_config} (credentials are maintained separately). */
@ApiModel
public class AiConfig {

    /**
     * Saved as one JSON list under AI_PROFILES. The default ids are separate rows and are checked
     * against this list again on each save.
     */
    public List<AiProfile> profiles = new ArrayList<>();
    /** Active profile id for chat; may be null or point to a missing profile - resolve via {@link AiConfigService}. */
    public String defaultProfileId;
    /** Active profile id for speech transcription; same fallback semantics as {@link #defaultProfileId}. */
    public String defaultTranscriptionProfileId;
    /** Active profile id for the voice agent; same fallback semantics as {@link #defaultProfileId}. */
    public String defaultVoiceAgentProfileId;
    /** Active profile id for text-to-speech; same fallback semantics as {@link #defaultProfileId}. */
    public String defaultTtsProfileId;
}
