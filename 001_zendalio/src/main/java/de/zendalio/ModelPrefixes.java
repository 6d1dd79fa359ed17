/*
 * Classifies a model identifier by its leading text. Every check dereferences the argument, so a
 * null id throws.
 */
package de.zendalio;

import java.util.List;

public class ModelPrefixes {
    public static boolean isWhisper (String s) {
        return s.startsWith("whisper");
    }

    public static boolean isBase (String s) {
        return s.startsWith("base");
    }

    public static boolean isEnhanced (String s) {
        return s.startsWith("enhanced");
    }

    public static boolean isNova (String s) {
        // This is an exact match against four fixed strings, not a prefix test: "nova-phonecall"
        // gives true, while "nova-2" or "nova-3-medical" give false.
        return List.of("nova ", "nova-", "nova-phonecall", "nova-medical")
                .contains(s);
    }

    public static boolean isNova2 (String s) {
        return s.startsWith("nova-2");
    }

    public static boolean isNova3 (String s) {
        return s.startsWith("nova-3");
    }

    public static boolean isFlux (String s) {
        return s.startsWith("flux");
    }
}
