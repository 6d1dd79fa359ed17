/*
 * An assistant's tool call: id, type (default "function"), and the called function's name and
 * arguments string; null fields are omitted from JSON.
 */
package de.zendalio;

import com.fasterxml.jackson.annotation.JsonInclude;

@ApiModel
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ToolCall {

    public String id;
    public String type = "function";
    public FunctionCall function;

    @ApiModel
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class FunctionCall {
        public String name;
        public String arguments;
    }
}
