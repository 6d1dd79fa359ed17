/* Stand-in for the PBX host's configuration service: the system setup, held in memory (language from the setting host.lang, default "de"). */
package com.starface.pbx.starfaceconfig;

import java.util.Locale;

public class PbxConfigurationService {

    /** The host's system setup; only the language is asked for. */
    public static class Setup {
        private final Locale lang;

        public Setup(Locale lang) {
            this.lang = lang;
        }

        public Locale getLang() {
            return lang;
        }
    }

    private final Setup setup = new Setup(Locale.forLanguageTag(System.getProperty("host.lang", "de")));

    public Setup setup() {
        return setup;
    }
}
