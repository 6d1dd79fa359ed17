/*
 * Runs the language-model service end to end against one AiProviderStandIn and one AiHost, both
 * created once for the whole class. Each test calls host.configure to store a provider type, base
 * URL, key and model. It then takes LlmService or AiConfigService beans from the host. The tests
 * cover text and JSON completion, tool calls and model listing on both wire formats, masking of
 * stored keys, a broken settings table surfacing as DatabaseUnavailableException, and alerts for a
 * rejected key. Because host and provider are shared, the reports and mails they record carry over
 * between tests.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ArrayNode;

import de.starface.core.component.utils.mailbranding.TemplateType;

import java.util.List;
import java.util.UUID;

import org.jooq.CloseableDSLContext;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AiProviderStandIn;

class LlmServiceTest {

    /**
     * Shared by all tests of the class, so the reports and sent mails it records accumulate across
     * them.
     */
    static AiHost host;
    static AiProviderStandIn provider;

    @BeforeAll
    static void start() throws Exception {
        host = new AiHost();
        // The provider accepts the key given here and offers these two model names; the model-list
        // assertion expects them in this order.
        provider = new AiProviderStandIn("sk-test-4711", List.of("standin-chat", "standin-small"));
    }

    @AfterAll
    static void stop() {
        // Closes the provider once, after the last test has run.
        provider.close();
    }

    /** Completion, tool call and model list on both wire formats, through the default chat profile. */
    @Test
    void completesCallsToolsAndListsModelsOnBothProviders() throws Exception {
        // The same assertions run once per wire format, and the host is reconfigured each round so
        // the default session points at the matching base URL.
        for (String type : List.of(AiProviders.OPENAI_COMPATIBLE, AiProviders.OLLAMA)) {
            boolean openAi = type.equals(AiProviders.OPENAI_COMPATIBLE);
            AiProfile profile = host.configure(type, openAi ? provider.openAiBaseUrl() : provider.ollamaBaseUrl(),
                    "sk-test-4711", "standin-chat");
            // The bean is fetched after configure, so the session opened from it uses this round's
            // provider.
            LlmService llm = host.bean(LlmService.class);
            CompletionService session = llm.openDefaultSession();

            // The boolean selects deterministic output; with false the provider's plain reply is
            // the user text prefixed with "You said: ".
            assertEquals("You said: Hallo Welt",
                    session.completeText(List.of(ChatMessage.userMessage("Hallo Welt")), false).orElseThrow(), type);
            // deterministic output asks for a JSON object answer
            assertEquals("{\"echo\":\"Hallo\"}",
                    session.completeText(List.of(ChatMessage.userMessage("Hallo")), true).orElseThrow(), type);

            // Builds one function tool named lookup_contact whose parameter schema is an object
            // with a single string property "name"; the provider answers the user text with a call
            // to it carrying that text as the argument.
            ArrayNode tools = JsonUtils.getMapper().createArrayNode();
            tools.addObject().put("type", "function").putObject("function").put("name", "lookup_contact")
                    .putObject("parameters").put("type", "object").putObject("properties")
                    .putObject("name").put("type", "string");
            // complete is used instead of completeText so that tool calls come back as a
            // ToolCallBatch rather than as text.
            ToolCallBatch batch = session.complete(List.of(ChatMessage.userMessage("Müller")), false, tools).orElseThrow();
            assertTrue(batch.hasToolCalls(), type);
            ToolCall call = batch.getToolCalls().get(0);
            assertEquals("lookup_contact", call.function.name);
            // The arguments arrive as a JSON string, so they are parsed before the name is
            // compared; the ü must survive both wire formats.
            assertEquals("Müller", JsonUtils.getMapper().readTree(call.function.arguments).path("name").asText());
            assertNotNull(call.id);

            // Model listing is keyed by the credential id, while testConnection takes the profile
            // id.
            assertEquals(List.of("standin-chat", "standin-small"), llm.listModels(profile.credentialId));
            assertTrue(llm.testConnection(profile.id).success, type);
        }
    }

    /** The key goes in once and never comes back: only a hint and a fingerprint are listed. */
    @Test
    void savedCredentialsShowOnlyHintAndFingerprint() throws Exception {
        // The base URL gets a trailing "//" that the listed view must no longer show.
        host.configure(AiProviders.OPENAI_COMPATIBLE, provider.openAiBaseUrl() + "//", "sk-secret-9876", "m");
        AiConfigService config = host.bean(AiConfigService.class);
        AiCredentialView view = config.listCredentials().get(0);
        // The hint is an ellipsis plus the last four characters of the key, and the fingerprint is
        // 32 characters long.
        assertEquals("…9876", view.apiKeyHint);
        assertEquals(32, view.apiKeyFingerprint.length());
        assertEquals(provider.openAiBaseUrl(), view.baseUrl);
        // The whole listing, serialised, must not contain the raw key in any field, not only in
        // those checked above.
        assertFalse(JsonUtils.toJson(config.listCredentials()).contains("sk-secret-9876"));

        // Saving the view back without a new key keeps the stored key and its fingerprint.
        view.name = "renamed";
        // The view carries no newApiKey, so saving it must keep the stored key; credentialById is
        // the path that still returns the key itself.
        AiCredentialView again = config.saveCredentials(List.of(view)).get(0);
        assertEquals(view.apiKeyFingerprint, again.apiKeyFingerprint);
        assertEquals("sk-secret-9876", config.credentialById(view.id).apiKey);
    }

    /** A failing settings table fails listing and saving: no empty list, no save reported as done. */
    @Test
    void aFailingSettingsTableFailsListingAndSaving() throws Exception {
        AiConfigService config = host.bean(AiConfigService.class);
        // Listing once first ensures the table exists before it is renamed below.
        config.listCredentials(); // the store lays its table down on first use
        // A random suffix keeps the set-aside table name unique.
        String aside = "fp_ai_config_" + UUID.randomUUID().toString().replace("-", "");
        try (CloseableDSLContext db = DSL.using("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            // The real table is moved aside rather than dropped, so the finally block can put it
            // back with its contents.
            db.execute("ALTER TABLE fp_ai_config RENAME TO " + aside);
            try {
                // without a value column no entry can be read
                db.execute("CREATE TABLE fp_ai_config (key TEXT PRIMARY KEY)");
                assertThrows(DatabaseUnavailableException.class, config::listCredentials);
                // without a key to upsert on, reading works but writing fails
                db.execute("DROP TABLE fp_ai_config");
                db.execute("CREATE TABLE fp_ai_config (key TEXT, value TEXT)");
                AiCredentialView credential = new AiCredentialView();
                credential.newApiKey = "sk-lost";
                // Reading works on this table, so this checks that a failed upsert is raised as an
                // exception instead of being reported as saved.
                assertThrows(DatabaseUnavailableException.class, () -> config.saveCredentials(List.of(credential)));
            } finally {
                // Dropping the test table and renaming the original back happen in one
                // transaction, so a failed step cannot leave the name without a table.
                db.transaction(tx -> {
                    DSL.using(tx).execute("DROP TABLE fp_ai_config");
                    DSL.using(tx).execute("ALTER TABLE " + aside + " RENAME TO fp_ai_config");
                });
            }
        }
    }

    /** A rejected key raises one admin report and one admin mail; a repeat within the hour raises none. */
    @Test
    void rejectedKeyAlertsAdministratorsOncePerHour() throws Exception {
        // The provider rejects this key with HTTP 401.
        host.configure(AiProviders.OPENAI_COMPATIBLE, provider.openAiBaseUrl(), "sk-wrong", "standin-chat");
        // Counts are taken first because earlier tests on the shared host may already have added
        // reports or mails.
        int reportsBefore = host.reports.events.size();
        int mailsBefore = host.mails.sent.size();
        LlmService llm = host.bean(LlmService.class);

        // Two failing calls in a row: each throws with status 401, but only the first may raise a
        // report and a mail.
        for (int i = 0; i < 2; i++) {
            TranscriptionException error = assertThrows(TranscriptionException.class,
                    () -> llm.openDefaultSession().completeText(List.of(ChatMessage.userMessage("hi")), false));
            assertEquals(401, error.getStatusCode());
        }

        assertEquals(reportsBefore + 1, host.reports.events.size());
        assertEquals("ERROR", host.reports.events.get(reportsBefore).getCategory().name());
        assertEquals("WARNING", host.reports.events.get(reportsBefore).getPriority().name());
        assertTrue(host.reports.events.get(reportsBefore).getMessage().contains("Zugangsdaten abgelehnt"),
                host.reports.events.get(reportsBefore).getMessage());
        assertEquals(mailsBefore + 1, host.mails.sent.size());
        var mail = host.mails.sent.get(mailsBefore);
        assertEquals(List.of("admin@pbx.example"), mail.recipients);
        assertEquals(TemplateType.ADMIN, mail.templateType);
        assertTrue(mail.subject.contains("Zugangsdaten abgelehnt"), mail.subject);
        assertTrue(mail.text.contains("HTTP 401"), mail.text);

        // The connection test reports the failure as a result and raises no alert.
        assertFalse(llm.testConnection(null).success);
        // The report count is still exactly one above the baseline after the failed connection
        // test.
        assertEquals(reportsBefore + 1, host.reports.events.size());
    }
}
