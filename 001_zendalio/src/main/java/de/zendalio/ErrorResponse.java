package de.zendalio;

@ApiModel
public class ErrorResponse {
    public String err_code;
    public String err_msg;
    public String request_id;

    /**
     * Creates a new ErrorResponse instance with empty string values for all fields.
     *
     * @return a new ErrorResponse with empty string values for all fields
     */
    public static ErrorResponse createEmpty() {
        // Fields are "" rather than null, unlike a plain new ErrorResponse().
        ErrorResponse response = new ErrorResponse();
        response.err_code = "";
        response.err_msg = "";
        response.request_id = "";

        return response;
    }
}
