package de.zendalio;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * OpenAI-compatible chat message.
 * Supports both text messages and tool calls/results.
 */
@ApiModel
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChatMessage {

    public static final String ROLE_SYSTEM = "system";
    public static final String ROLE_USER = "user";
    public static final String ROLE_ASSISTANT = "assistant";
    public static final String ROLE_TOOL = "tool";

    /**
     * NON_NULL drops unset fields, so a plain text message serializes without tool_calls,
     * tool_call_id or name.
     */
    public String role;
    public String content;

    /** Tool calls made by the assistant. */
    @JsonProperty("tool_calls")
    public List<ToolCall> toolCalls;

    /** The ID of the tool call this message is responding to. */
    @JsonProperty("tool_call_id")
    public String toolCallId;

    /** The name of the tool. */
    public String name;

    /**
     * No-arg constructor for JSON deserialization.
     */
    public ChatMessage() {
    }

    /**
     * The role factories below use this. A tool result also needs toolCallId set separately.
     */
    public ChatMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }

    public static ChatMessage userMessage(String content) {
        return new ChatMessage(ROLE_USER, content);
    }

    public static ChatMessage assistantMessage(String content) {
        return new ChatMessage(ROLE_ASSISTANT, content);
    }

    public static ChatMessage systemMessage(String content) {
        return new ChatMessage(ROLE_SYSTEM, content);
    }

    public String getContent() {
        return content;
    }

    public String getRole() {
        return role;
    }
}
