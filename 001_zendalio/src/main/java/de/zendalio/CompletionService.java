/*
 * Sends chat messages to a language model and turns the reply into plain text or a batch of tool
 * calls. complete builds a body from the profile's model id and parameters, posts it through the
 * client and parses the raw reply. Content then loses any code fence that wraps it. completeText
 * goes through complete with no tools and drops results that end up blank.
 */
package de.zendalio;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class CompletionService {

  private final AiProfile config;
  private final LlmClient client;
  private final RequestBodyBuilder requestBuilder;
  private final ResponseParser responseParser;

  CompletionService(
      AiProfile config,
      LlmClient client,
      RequestBodyBuilder requestBuilder,
      ResponseParser responseParser) {
    this.config = config;
    this.client = client;
    this.requestBuilder = requestBuilder;
    this.responseParser = responseParser;
  }

  /** Fliesstext ohne Tool-Nutzung; Code-Fence, falls vom Modell geliefert, wird entfernt. */
  public Optional<String> completeText(List<ChatMessage> messages, boolean stream)
      throws TranscriptionException {
    return complete(messages, stream, null)
        .map(ToolCallBatch::getContent)
        .map(CompletionService::stripCodeFence)
        .filter(StringUtils::isNotBlank);
  }

  /** Wie {@link #completeText}, liefert aber zusaetzlich gemeldete Tool-Calls. */
  public Optional<ToolCallBatch> complete(
      List<ChatMessage> messages, boolean stream, ArrayNode tools) throws TranscriptionException {
    String body = requestBuilder.buildBody(config.modelId, messages, stream, tools, config.params);
    String responseBody = client.chat(body);
    // A blank reply body is treated as no answer and never reaches the parser.
    if (StringUtils.isBlank(responseBody)) {
      return Optional.empty();
    }
    return responseParser
        .parse(responseBody)
        .map(
            response ->
                new ToolCallBatch(
                    stripCodeFence(response.getContent()), response.getToolCalls()));
  }

  public AiProfile getConfig() {
    return config;
  }

  /**
   * Removes a fence only when it wraps the whole trimmed text, and a json tag after it is matched
   * ignoring case. For example, ```JSON {"a":1}``` becomes {"a":1}. Text that is not fenced comes
   * back unchanged and untrimmed, and blank or null input is returned as given.
   */
  static String stripCodeFence(String text) {
    if (StringUtils.isBlank(text)) {
      return text;
    }
    String trimmed = text.trim();
    String fence = "```";
    // The minimum length of six keeps a lone ``` from counting as both opening and closing fence,
    // which would make the substring indices cross.
    if (trimmed.length() >= fence.length() * 2
        && trimmed.startsWith(fence)
        && trimmed.endsWith(fence)) {
      String inner = trimmed.substring(fence.length(), trimmed.length() - fence.length());
      if (Strings.CI.startsWith(inner, "json")) {
        inner = inner.substring("json".length());
      }
      return inner.trim();
    }
    return text;
  }
}
