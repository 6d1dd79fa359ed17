/*
 * Builds ApiAction lambdas from plain functional interfaces, so handlers never touch requests or
 * responses themselves. Typed variants first parse request.data into T through parseRequest with a
 * Jackson TypeReference. A parse failure or a null result returns ActionResponse.generalError
 * before the handler runs. String variants pass request.data through unparsed with no null check,
 * and the supplier, runnable and boolean variants ignore the request. Depending on the method,
 * results either go through toResult, which passes an ActionResponse through and wraps anything
 * else in ok, or are always wrapped with ok.
 */
package de.zendalio;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApiActionFactory {

    /**
     * Shared by every lambda built here; it logs parse errors and null request objects.
     */
    private final ModuleLogger logger;

    @Autowired
    public ApiActionFactory(ModuleLogger logger) {
        this.logger = logger;
    }

    public <T> ApiAction transformAction(
            java.util.function.UnaryOperator<T> handler, TypeReference<T> requestType) {
        // Unlike mapAction, the result is always wrapped with ActionResponse.ok, never passed through
        // as an ActionResponse.
        return request -> {
            T requestObject = parseRequest(request, requestType);
            if (requestObject == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            return ActionResponse.ok(handler.apply(requestObject));
        };
    }

    /**
     * The handler has no result, so success always yields an empty ok response.
     */
    public <T> ApiAction consumeAction(Consumer<T> handler, TypeReference<T> requestType) {
        return request -> {
            T requestObject = parseRequest(request, requestType);
            if (requestObject == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            handler.accept(requestObject);
            return ActionResponse.ok();
        };
    }

    /**
     * successSupplier is called only after the handler returns normally, and its value is wrapped
     * with ok even if it already is an ActionResponse.
     */
    public <T> ApiAction consumeThenSupply(
            Consumer<T> handler, Supplier<T> successSupplier, TypeReference<T> requestType) {
        return request -> {
            T requestObject = parseRequest(request, requestType);
            if (requestObject == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            handler.accept(requestObject);
            return ActionResponse.ok(successSupplier.get());
        };
    }

    /**
     * An ActionResponse returned by the handler is passed through unchanged via toResult.
     */
    public <T> ApiAction mapAction(java.util.function.Function<T, ?> handler, TypeReference<T> requestType) {
        return request -> {
            T requestObject = parseRequest(request, requestType);
            if (requestObject == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            return toResult(handler.apply(requestObject));
        };
    }

    /**
     * Same flow as consumeThenSupply, but the supplied value goes through toResult, so a supplied
     * ActionResponse is returned as is.
     */
    public <T> ApiAction consumeThenReturn(Consumer<T> handler, Supplier<?> successSupplier, TypeReference<T> requestType) {
        return request -> {
            T requestObject = parseRequest(request, requestType);
            if (requestObject == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            handler.accept(requestObject);
            return toResult(successSupplier.get());
        };
    }

    /**
     * No parsing takes place, so a null data string reaches the handler unchanged.
     */
    public ApiAction mapStringAction(java.util.function.Function<String, ?> handler) {
        return request -> toResult(handler.apply(request.data));
    }

    /**
     * The handler runs before successSupplier; an exception from the handler propagates and the
     * supplier is never called.
     */
    public ApiAction consumeStringThenReturn(Consumer<String> handler, Supplier<?> successSupplier) {
        return request -> {
            handler.accept(request.data);
            return toResult(successSupplier.get());
        };
    }

    /**
     * The request is ignored entirely; the supplier runs on every call.
     */
    public ApiAction supplierAction(Supplier<?> handler) {
        return request -> toResult(handler.get());
    }

    /**
     * Behaves exactly like consumeAction, from the null check to the empty ok response.
     */
    public <T> ApiAction consumeRequest(Consumer<T> handler, TypeReference<T> requestType) {
        return request -> {
            T requestObject = parseRequest(request, requestType);
            if (requestObject == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            handler.accept(requestObject);
            return ActionResponse.ok();
        };
    }

    public ApiAction consumeString(Consumer<String> handler) {
        return request -> {
            handler.accept(request.data);
            return ActionResponse.ok();
        };
    }

    public ApiAction runAction(Runnable handler) {
        return request -> {
            handler.run();
            return ActionResponse.ok();
        };
    }

    /**
     * A false predicate and an unparsable or null request both produce generalError, so the caller
     * cannot tell them apart.
     */
    public <T> ApiAction testAction(java.util.function.Predicate<T> predicate, TypeReference<T> requestType) {
        return request -> {
            T requestObject = parseRequest(request, requestType);
            if (requestObject == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            return predicate.test(requestObject) ? ActionResponse.ok() : ActionResponse.generalError();
        };
    }

    /**
     * No parsing takes place; null data is handed to the predicate as is.
     */
    public ApiAction testString(java.util.function.Predicate<String> predicate) {
        return request -> predicate.test(request.data) ? ActionResponse.ok() : ActionResponse.generalError();
    }

    public ApiAction booleanAction(java.util.function.BooleanSupplier supplier) {
        return request -> supplier.getAsBoolean() ? ActionResponse.ok() : ActionResponse.generalError();
    }

    /**
     * Returns null after logging a JsonOperationException; the lambdas treat that the same as a
     * parser result of null.
     */
    public <R> R parseRequest(ActionRequest request, TypeReference<R> requestType) {
        try {
            return JsonUtils.fromJsonReference(request.data, requestType);
        } catch (JsonOperationException e) {
            logger.errorException(e);
            return null;
        }
    }

    private ActionResponse toResult(Object value) {
        // Null is not an ActionResponse, so it ends up as ActionResponse.ok(null).
        if (value instanceof ActionResponse) {
            return (ActionResponse) value;
        }
        return ActionResponse.ok(value);
    }
}
