/*
 * Features a transcription service can offer, each carrying a German display label that getLabel
 * returns.
 */
package de.zendalio;

/**
 * Capabilities a transcription service can offer.
 */
public enum ServiceFeature {
    TRANSCRIPTION("Transkription von Aufzeichnungen"),
    LIVE_TRANSCRIPTION("Live-Transkription"),
    CHAT("KI-Funktionen (z. B. Zusammenfassungen, Chat)"),
    TEXT_TO_SPEECH("Sprachausgabe (Text-to-Speech)");

    /**
     * Fixed per constant in its declaration.
     */
    private final String label;

    ServiceFeature(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
