/*
 * Builds the envelope an action returns: optional data, an error code and an optional
 * notification, serialized to JSON by toJson. The factories set either data or an error. The
 * notification setters change the same instance and return it, so they chain after a factory. The
 * static Json helpers build small JSON strings directly, without creating an instance.
 */
package de.zendalio;

@ApiModel
public class ActionResponse {

    private final Object data;
    private final Integer error;
    private Notification notification;

    private ActionResponse(Object data, Integer error) {
        this.data = data;
        // An error of null or 0 is stored as null, so fail(0) gives a response with neither data
        // nor error, while fail(7) keeps 7.
        this.error = ((error == null) || (error == 0)) ? null : error;
    }

    // **********************
    //  Factory
    // **********************

    public static ActionResponse ok() {
        return new ActionResponse(null, null);
    }

    public static ActionResponse ok(Object data) {
        return new ActionResponse(data, null);
    }

    public static ActionResponse fail(int error) {
        return new ActionResponse(null, error);
    }

    public static ActionResponse fail(ErrorCode errorCode) {
        return new ActionResponse(null, errorCode.getCode());
    }

    public static ActionResponse generalError() {
        return new ActionResponse(null, ErrorCode.GENERAL.getCode());
    }

    public static ActionResponse fromResult(ApiException e) {
        final ActionResponse r = new ActionResponse(null, e.getErrorCode());
        // A notification is attached only when the exception carries error info: its severity
        // becomes the level, the info message the title and the details the text.
        if (e.hasErrorInfo()) {
            r.notification = new Notification(e.getSeverity(), e.getInfoMessage(), e.getDetails());
        }
        return r;
    }

    public static String emptyJson() {
        return "{}";
    }

    public static String generalErrorJson() {
        // With GENERAL's code 1 this yields {"error": 1}; %s writes the Integer without quotes.
        return String.format("{\"error\": %s}", ErrorCode.GENERAL.getCode());
    }

    public static String errorJson(int error) {
        return String.format("{\"error\": %s}", error);
    }

    public static String errorJson(ErrorCode error) {
        return String.format("{\"error\": %s}", error.getCode());
    }

    // **********************
    //  Transformation
    // **********************

    public String toJson() throws JsonOperationException {
        return JsonUtils.toJson(this);
    }

    // **********************
    //  Notification
    // **********************

    public ActionResponse info(String title, String text) {
        // Replaces any earlier notification, since a response holds only one.
        this.notification = new Notification(Notification.INFO_LEVEL, title, text);
        return this;
    }

    public ActionResponse info(String title) {
        return info(title, null);
    }

    public ActionResponse success(String title, String text) {
        this.notification = new Notification(Notification.SUCCESS_LEVEL, title, text);
        return this;
    }

    public ActionResponse success(String title) {
        return success(title, null);
    }

    public ActionResponse warn(String title, String text) {
        this.notification = new Notification(Notification.WARN_LEVEL, title, text);
        return this;
    }

    public ActionResponse warn(String title) {
        return warn(title, null);
    }

    public ActionResponse error(String title, String text) {
        this.notification = new Notification(Notification.ERROR_LEVEL, title, text);
        return this;
    }

    public ActionResponse error(String title) {
        return error(title, null);
    }

    @ApiModel
    private static class Notification {
        /**
         * Info is null, so an info notification carries no level value; the other levels are 1 to
         * 3.
         */
        private static final Integer INFO_LEVEL = null;
        private static final Integer SUCCESS_LEVEL = 1;
        private static final Integer WARN_LEVEL = 2;
        private static final Integer ERROR_LEVEL = 3;

        private final Integer level;
        private final String title;
        private final String text;

        private Notification(final Integer level, final String title, final String text) {
            this.level = level;
            this.title = title;
            this.text = text;
        }
    }
}
