/*
 * Builds the German subject line, multi-line body and one-line summary of an administrator notice
 * about a failed call to an external service. create first turns the provider id or the endpoint's
 * host into a display name and chooses the access label. It then assembles the three texts from
 * helpers keyed by the failure kind: describeError gives the short label, possibleCauses and
 * remediationSteps give the bullet lists, and describeResponse gives the status and message.
 * Instances are immutable and only the static formatter is shared between calls.
 */
package de.zendalio;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders the text of the administrator notification for a failed service call.
 *
 * The text states that the failure is not a module error, lists possible
 * causes and the steps to take for the given failure class.
 */
public final class FailureNotification {

    /**
     * Day-first date with a 24-hour clock. DateTimeFormatter is immutable and thread-safe, so a
     * single static instance can serve concurrent calls.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    private final String title;
    private final String body;
    private final String summary;

    /**
     * Private, so create is the only way to obtain an instance.
     */
    private FailureNotification(String title, String body, String summary) {
        this.title = title;
        this.body = body;
        this.summary = summary;
    }

    /** Subject line of the notification. */
    public String getTitle() { return title; }
    /** Multi-line body, explaining the failure and how to fix it. */
    public String getBody() { return body; }
    /** Compact one-line description. */
    public String getSummary() { return summary; }

    /**
     * @param providerId stable provider identifier; null/blank or an unknown id falls back to the host of accessUrl
     * @param accessUrl  endpoint the access was configured with; may be blank
     * @param accessName label of the access; may be blank
     * @param feature    feature the failing access was meant to serve
     * @param failure    classified failure reported by the access
     * @param moduleName module technical name reporting the failure; may be blank
     * @param moduleLabel module display name; may be blank
     * @param occurredAt timestamp, rendered in {@code zone}
     * @param zone       server time zone for the timestamp
     */
    public static FailureNotification create(String providerId, String accessUrl, String accessName,
                                             ServiceFeature feature, ServiceFailure failure,
                                             String moduleName, String moduleLabel,
                                             Instant occurredAt, ZoneId zone) {
        // The provider name is used in the title, the body, the summary and the remediation steps.
        // An unknown id with a blank URL yields the generic label, so this value is never blank.
        var provider = providerName(providerId, accessUrl);
        // A blank or null access name falls back to the provider name, so the "Zugang" line and
        // the summary always name something.
        var access = StringUtils.isNotBlank(accessName) ? accessName.trim() : provider;
        // The kind picks the text in all four switch expressions. None of them has a default
        // branch, so any new ErrorKind constant must be added to each of them.
        var kind = failure.getKind();

        var title = "KI-Dienst \u201e" + provider + "\u201c: " + describeError(kind);

        var body = new StringBuilder();
        body.append("Hallo,\n\n");
        body.append("Ihre STARFACE konnte den externen Dienst \u201e").append(provider)
                .append("\u201c nicht nutzen: ").append(describeError(kind)).append(".\n\n");
        body.append("Zugang: ").append(access).append('\n');
        body.append("Betroffene Funktion: ").append(feature.getLabel()).append('\n');
        // The reporting-module line is left out when the name is blank. The label is only added in
        // parentheses after a non-blank name and never on its own.
        if (StringUtils.isNotBlank(moduleName)) {
            body.append("Gemeldet von Modul: ").append(moduleName);
            if (StringUtils.isNotBlank(moduleLabel)) {
                body.append(" (").append(moduleLabel).append(')');
            }
            body.append('\n');
        }
        // The instant is converted into the given zone before formatting, so the time shown is the
        // server's local time. A null instant or zone makes atZone throw.
        body.append("Zeitpunkt: ").append(TIMESTAMP_FORMAT.format(occurredAt.atZone(zone))).append('\n');
        body.append("Antwort des Dienstes: ").append(describeResponse(failure)).append("\n\n");
        body.append("Dies ist kein Fehler des Moduls. Der Dienst hat die Anfrage abgelehnt oder war nicht erreichbar. ");
        body.append("Solange die Ursache besteht, fehlen die Ergebnisse dieser Funktion, z. B. Transkripte oder Zusammenfassungen. ");
        body.append("Sobald der Zugang wieder funktioniert, arbeitet das Modul ohne weiteren Eingriff normal weiter.\n\n");

        body.append("M\u00f6gliche Ursachen:\n");
        for (String cause : possibleCauses(kind)) {
            body.append("- ").append(cause).append('\n');
        }
        body.append('\n');

        body.append("So gehen Sie vor:\n");
        for (String step : remediationSteps(kind, provider)) {
            body.append("- ").append(step).append('\n');
        }
        body.append('\n');
        body.append("Diese Benachrichtigung wird f\u00fcr denselben Zugang und dieselbe Fehlerart h\u00f6chstens einmal pro Stunde versendet.\n");

        // Same kind label and feature label as the body, squeezed onto one line with an en dash
        // separator.
        var summary = "KI-Dienst \u201e" + provider + "\u201c (Zugang \u201e" + access + "\u201c): "
                + describeError(kind) + " \u2013 betroffen: " + feature.getLabel()
                + ". Kein Modulfehler, bitte Zugang beim Anbieter pr\u00fcfen.";

        return new FailureNotification(title, body.toString(), summary);
    }

    /** Short German label for a failure class. */
    static String describeError(ErrorKind kind) {
        // Package-private and used three times per notice: in the title, the first body sentence
        // and the summary.
        return switch (kind) {
            case AUTHENTICATION -> "Zugangsdaten abgelehnt";
            case PERMISSION -> "Zugriff verweigert";
            case PAYMENT -> "Guthaben oder Zahlung erforderlich";
            case RATE_LIMIT -> "Nutzungslimit erreicht";
            case SERVICE_UNAVAILABLE -> "Dienst gest\u00f6rt";
            case UNREACHABLE -> "Dienst nicht erreichbar";
        };
    }

    private static String describeResponse(ServiceFailure failure) {
        // A status code of zero or below counts as no response. For example, 429 with message
        // "quota" gives "HTTP 429 – quota", and 0 with a blank message gives just "keine Antwort".
        var code = failure.getStatusCode() > 0 ? "HTTP " + failure.getStatusCode() : "keine Antwort";
        return StringUtils.isBlank(failure.getMessage()) ? code : code + " \u2013 " + failure.getMessage();
    }

    /** Typical causes per failure class. */
    static List<String> possibleCauses(ErrorKind kind) {
        // List.of returns immutable lists; create only iterates over them.
        return switch (kind) {
            case AUTHENTICATION -> List.of(
                    "Der API-Key wurde beim Anbieter gel\u00f6scht, erneuert oder ist abgelaufen.",
                    "Der API-Key ist falsch oder unvollst\u00e4ndig eingetragen (z. B. abgeschnitten oder mit Leerzeichen).",
                    "Der API-Key geh\u00f6rt zu einer anderen Region oder einem anderen Projekt als der konfigurierte Endpunkt.",
                    "Das Konto beim Anbieter wurde gesperrt.");
            case PERMISSION -> List.of(
                    "Der API-Key hat nicht die n\u00f6tigen Berechtigungen f\u00fcr diese Funktion.",
                    "Das gew\u00e4hlte Modell ist im Tarif nicht freigeschaltet.",
                    "Der Anbieter blockiert den Zugriff, z. B. durch eine IP- oder Regionsbeschr\u00e4nkung.");
            case PAYMENT -> List.of(
                    "Das Guthaben ist aufgebraucht oder das Testkontingent ist beendet.",
                    "Das hinterlegte Zahlungsmittel ist abgelaufen oder wurde abgelehnt.");
            case RATE_LIMIT -> List.of(
                    "Es laufen mehr gleichzeitige Anfragen oder Verbindungen, als der Tarif erlaubt.",
                    "Das Tages- oder Monatskontingent des Tarifs ist ausgesch\u00f6pft.");
            case SERVICE_UNAVAILABLE -> List.of(
                    "Beim Anbieter besteht eine St\u00f6rung.",
                    "Der Anbieter f\u00fchrt Wartungsarbeiten durch.");
            case UNREACHABLE -> List.of(
                    "Die STARFACE hat keine Internetverbindung oder kann den Hostnamen nicht aufl\u00f6sen (DNS).",
                    "Eine Firewall oder ein Proxy blockiert ausgehende HTTPS- bzw. WebSocket-Verbindungen (Port 443).",
                    "Im Zugang ist eine falsche Endpunkt-URL eingetragen.",
                    "Ein Proxy mit TLS-Pr\u00fcfung ersetzt das Zertifikat des Anbieters.");
        };
    }

    private static List<String> remediationSteps(ErrorKind kind, String provider) {
        // A shared final step that points to the access configuration and its connection test. It
        // is appended for five kinds but not for SERVICE_UNAVAILABLE, where the text says no
        // action is needed once the outage ends.
        var checkAccess = "Tragen Sie den Zugang in der Modulkonfiguration unter \u201eKI-Profile\u201c \u2192 "
                + "\u201eZug\u00e4nge (Anbieter & API-Keys)\u201c neu ein und nutzen Sie dort den Verbindungstest.";
        return switch (kind) {
            // Kinds are grouped in pairs (credentials/rights and payment/limits) that share the
            // same two steps. Only the provider name is inserted into them.
            case AUTHENTICATION, PERMISSION -> List.of(
                    "Pr\u00fcfen Sie in der Konsole von " + provider + ", ob der API-Key noch existiert und die n\u00f6tigen Rechte hat.",
                    checkAccess);
            case PAYMENT, RATE_LIMIT -> List.of(
                    "Pr\u00fcfen Sie Guthaben, Tarif und Nutzungslimits im Konto bei " + provider + ".",
                    checkAccess);
            case SERVICE_UNAVAILABLE -> List.of(
                    "Pr\u00fcfen Sie die Statusseite von " + provider + ".",
                    "Wenn die St\u00f6rung behoben ist, ist kein weiterer Eingriff n\u00f6tig.");
            case UNREACHABLE -> List.of(
                    "Pr\u00fcfen Sie Internetzugang, DNS und Firewall-Regeln der STARFACE.",
                    checkAccess);
        };
    }

    /**
     * Friendly provider name; for configurable endpoints and unknown ids the host
     * of the configured endpoint, or a generic label if none can be parsed.
     */
    static String providerName(String providerId, String accessUrl) {
        // defaultString turns a null id into "", which reaches the default branch instead of
        // throwing. Fixed ids map to fixed names, while the others use the endpoint's host with a
        // per-id fallback.
        return switch (StringUtils.defaultString(providerId)) {
            case "deepgram-agent", "deepgram", "deepgram-tts" -> "Deepgram";
            case "elevenlabs" -> "ElevenLabs";
            case "openai-whisper", "openai-tts" -> extractHost(accessUrl, "OpenAI");
            case "whisperx" -> extractHost(accessUrl, "WhisperX");
            case "starface-whisper" -> "STARFACE Whisper";
            case "vllm-realtime" -> extractHost(accessUrl, "vLLM");
            case "ollama" -> extractHost(accessUrl, "Ollama");
            default -> extractHost(accessUrl, "KI-Anbieter");
        };
    }

    private static String extractHost(String accessUrl, String fallback) {
        // A blank or null URL skips parsing and returns the fallback directly.
        if (StringUtils.isBlank(accessUrl)) {
            return fallback;
        }
        try {
            var value = accessUrl.contains("://") ? accessUrl.trim() : "https://" + accessUrl.trim();
            // getHost returns null when the authority cannot be read as a host, which falls back
            // below. Invalid URI syntax throws IllegalArgumentException, which is caught at the
            // next catch.
            var host = URI.create(value).getHost();
            return StringUtils.isBlank(host) ? fallback : host;
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
