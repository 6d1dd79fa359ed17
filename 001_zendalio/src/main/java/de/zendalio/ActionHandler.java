/*
 * Wraps one API handler, either a one-argument function or a no-argument supplier, together with
 * what a caller checks before running it: the license flag, the permission checker and the
 * required feature names. invoke decides how to feed the request into the function from
 * requestType. For String it passes the raw data, for ActionRequest it passes the whole request,
 * and for any other type it parses the JSON data. A parse failure, or missing input when
 * allowNullData is false, becomes an ApiException with INVALID_REQUEST. invoke logs through the
 * field-injected logger, so the container must have injected this instance.
 */
package de.zendalio;

import java.lang.reflect.Type;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Encapsulates a Bean-based API handler method with request deserialization.
 * Supports both String-based and Object-based methods.
 */
public class ActionHandler {

    @Autowired
    private ModuleLogger logger;

    /**
     * The constructors set exactly one of noArgHandler and handlerFunction; invoke tries
     * handlerFunction first.
     */
    private final Supplier<Object> noArgHandler;
    private final Function<Object, Object> handlerFunction;
    /**
     * Compared by identity with String.class and ActionRequest.class; any other type goes to JSON
     * parsing.
     */
    private final Type requestType;
    /**
     * Read only in the function form; the supplier constructor fixes it to false, and invoke never
     * reads it on that path.
     */
    private final boolean allowNullData;
    private final boolean licenseRequired;
    private final UserPermissionChecker authCheck;
    private final List<String> requiredFeatures;

    /**
     * Constructor for regular object-based handler functions.
     */
    public ActionHandler(
            Function<Object, Object> handlerFunction,
            Type requestType,
            boolean allowNullData,
            boolean licenseRequired,
            UserPermissionChecker authCheck,
            List<String> requiredFeatures) {
        this.noArgHandler = null;
        this.handlerFunction = handlerFunction;
        this.requestType = requestType;
        this.allowNullData = allowNullData;
        this.licenseRequired = licenseRequired;
        this.authCheck = authCheck;
        // A null feature list becomes an empty immutable list, so getRequiredFeatures never
        // returns null and callers can call isEmpty on it directly.
        this.requiredFeatures = requiredFeatures != null ? requiredFeatures : List.of();
    }

    /**
     * Constructor for no-argument handler functions.
     */
    public ActionHandler(
            Supplier<Object> noArgHandler,
            boolean licenseRequired,
            UserPermissionChecker authCheck,
            List<String> requiredFeatures) {
        this.noArgHandler = noArgHandler;
        this.handlerFunction = null;
        this.requestType = null;
        this.allowNullData = false;
        this.licenseRequired = licenseRequired;
        this.authCheck = authCheck;
        this.requiredFeatures = requiredFeatures != null ? requiredFeatures : List.of();
    }

    public boolean isLicenseRequired() {
        return licenseRequired;
    }

    public UserPermissionChecker getAuthCheck() {
        return authCheck;
    }

    public List<String> getRequiredFeatures() {
        return requiredFeatures;
    }

    public Object invoke(ActionRequest request) {
        if (handlerFunction != null) {
            // Raw string data is checked only for null, for example data null with allowNullData
            // false throws INVALID_REQUEST, otherwise the string goes to the handler unparsed.
            if (requestType == String.class) {
                if (!allowNullData && request.data == null) {
                    logger.trace("apiRequestObject is null");
                    throw new ApiException(ErrorCode.INVALID_REQUEST);
                }
                return handlerFunction.apply(request.data);
            }

            // The whole request goes through with no null check, so the handler also sees
            // actionName and can check data itself.
            if (requestType == ActionRequest.class) {
                return handlerFunction.apply(request);
            }

            try {
                // When parsing yields null, the check below rejects it unless allowNullData is
                // set.
                Object requestObject = JsonUtils.fromJsonType(request.data, requestType);

                if (!allowNullData && requestObject == null) {
                    logger.trace("apiRequestObject is null");
                    throw new ApiException(ErrorCode.INVALID_REQUEST);
                }
                return handlerFunction.apply(requestObject);
            } catch (JsonOperationException e) {
                logger.errorException(e);
                throw new ApiException(ErrorCode.INVALID_REQUEST);
            }
        }

        if (noArgHandler != null) {
            return noArgHandler.get();
        }

        // Reached only when both handlers are null, meaning a constructor was given a null
        // handler.
        throw new IllegalArgumentException("No handler method defined");
    }
}
