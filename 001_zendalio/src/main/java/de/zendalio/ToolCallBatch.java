/*
 * Holds the text and tool calls from one LLM response. hasToolCalls is false for both a null and
 * an empty list, so callers can test it without a null check.
 */
package de.zendalio;

import java.util.List;

/**
 * Container for content and tool calls from an LLM response.
 */
public class ToolCallBatch {

    private final String content;
    private final List<ToolCall> toolCalls;

    public ToolCallBatch(String content, List<ToolCall> toolCalls) {
        this.content = content;
        this.toolCalls = toolCalls;
    }

    public String getContent() {
        return content;
    }

    public List<ToolCall> getToolCalls() {
        return toolCalls;
    }

    public boolean hasToolCalls() {
        return toolCalls != null && !toolCalls.isEmpty();
    }
}
