package de.zendalio;

/**
 * Token fields default to empty strings, not null. data defaults to null.
 */
@ApiModel
public class ActionRequest {
    /**
     * The full name of the action to execute.
     */
    public String actionName = "";

    /**
     * A JSON string representing the data for the action.
     */
    public String data;

    /**
     * A JWT token to authenticate the request.
     */
    public String token = "";

    /**
     * The access token retrieved during login.
     */
    public String accessToken = "";

    public static ActionRequest create() {
        return new ActionRequest();
    }

    /**
     * Parse errors surface as JsonOperationException.
     */
    public static ActionRequest parse(String value) throws JsonOperationException {
        return JsonUtils.fromJson(value, ActionRequest.class);
    }
}
