/*
 * Builds request handlers for registration through the ApiRegistry base. Every helper except
 * mapQuery returns a Supplier whose ApiAction lambda turns an ActionRequest into an
 * ActionResponse, and mapQuery returns that lambda directly. Body helpers first pass request.data
 * through parseBody with a TypeReference. A null result is logged at trace level and answered with
 * a general error before any callback runs. Query helpers hand request.data to the callback as a
 * raw string. Results are either wrapped in ok directly or passed through toResponse, and the test
 * helpers map a boolean to ok or a general error.
 */
package de.zendalio;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

@Deprecated
public abstract class ApiEndpointBase extends ApiRegistry {
    /**
     * Within this class it only records body parse failures: the exception in parseBody and a
     * trace line in each body helper.
     */
    protected final ModuleLogger logger;

    public ApiEndpointBase(ModuleEnvironment moduleEnvironment, ModuleLogger logger) {
        super(moduleEnvironment);
        this.logger = logger;
    }

    protected final Supplier<ApiAction> wrapSupplier(Supplier<?> supplier) {
        // Always wraps in ok, even when the supplier already returns an ActionResponse, unlike the
        // helpers that use toResponse.
        return () -> (request) -> ActionResponse.ok(supplier.get());
    }

    /**
     * The transform's result is always wrapped in ok, so a returned ActionResponse would become
     * the payload of another ok; mapBody instead passes it through.
     */
    protected final <T> Supplier<ApiAction> transformBody(UnaryOperator<T> transform, TypeReference<T> type) {
        return () -> (request) -> {
            T body = parseBody(request, type);
            if (body == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            return ActionResponse.ok(transform.apply(body));
        };
    }

    /**
     * A successful parse runs the callback and answers with an empty ok, so the callback's effects
     * are the only output.
     */
    protected final <T> Supplier<ApiAction> consumeBody(Consumer<T> callback, TypeReference<T> type) {
        return () -> (request) -> {
            T body = parseBody(request, type);
            if (body == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            callback.accept(body);
            return ActionResponse.ok();
        };
    }

    /**
     * The callback runs before the supplier, so the supplier sees its effects; the supplied value
     * has the body's type T and is wrapped in ok without toResponse.
     */
    protected final <T> Supplier<ApiAction> consumeBodyThenSupply(Consumer<T> callback, Supplier<T> supplier, TypeReference<T> type) {
        return () -> (request) -> {
            T body = parseBody(request, type);
            if (body == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            callback.accept(body);
            return ActionResponse.ok(supplier.get());
        };
    }

    /**
     * Goes through toResponse, so the transform may return its own ActionResponse to choose the result.
     */
    protected final <T> Supplier<ApiAction> mapBody(Function<T, ?> transform, TypeReference<T> type) {
        return () -> (request) -> {
            T body = parseBody(request, type);
            if (body == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            return toResponse(transform.apply(body));
        };
    }

    /**
     * Same order as consumeBodyThenSupply, but the supplier may return any type and its value goes
     * through toResponse.
     */
    protected final <T> Supplier<ApiAction> consumeBodyThenReturn(Consumer<T> callback, Supplier<?> supplier, TypeReference<T> type) {
        return () -> (request) -> {
            T body = parseBody(request, type);
            if (body == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            callback.accept(body);
            return toResponse(supplier.get());
        };
    }

    /**
     * Returns the handler itself rather than a Supplier; request.data is handed over unparsed, and
     * toResponse picks the response from the result.
     */
    protected final Function<ActionRequest, ActionResponse> mapQuery(Function<String, ?> transform) {
        return (request) -> toResponse(transform.apply(request.data));
    }

    protected final Supplier<ApiAction> mapQueryData(Function<String, ?> transform) {
        return () -> (request) -> toResponse(transform.apply(request.data));
    }

    /**
     * The callback runs first on the raw request.data, then toResponse turns the supplier's value
     * into the response.
     */
    protected final Supplier<ApiAction> consumeQueryThenReturn(Consumer<String> callback, Supplier<?> supplier) {
        return () -> (request) -> {
            callback.accept(request.data);
            return toResponse(supplier.get());
        };
    }

    protected final Supplier<ApiAction> supplyResult(Supplier<?> supplier) {
        return () -> (request) -> toResponse(supplier.get());
    }

    /**
     * Behaves the same as consumeBody: parse, run the callback, answer with an empty ok.
     */
    protected final <T> Supplier<ApiAction> consumeBodyOnly(Consumer<T> callback, TypeReference<T> type) {
        return () -> (request) -> {
            T body = parseBody(request, type);
            if (body == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            callback.accept(body);
            return ActionResponse.ok();
        };
    }

    protected final Supplier<ApiAction> consumeQuery(Consumer<String> callback) {
        return () -> (request) -> {
            callback.accept(request.data);
            return ActionResponse.ok();
        };
    }

    protected final Supplier<ApiAction> runAction(Runnable action) {
        return () -> (request) -> {
            action.run();
            return ActionResponse.ok();
        };
    }

    /**
     * A parse failure and a false predicate both answer with the same general error, so the caller
     * cannot tell them apart.
     */
    protected final <T> Supplier<ApiAction> testBody(Predicate<T> test, TypeReference<T> type) {
        return () -> (request) -> {
            T body = parseBody(request, type);
            if (body == null) {
                logger.trace("apiRequestObject is null");
                return ActionResponse.generalError();
            }
            return test.test(body) ? ActionResponse.ok() : ActionResponse.generalError();
        };
    }

    protected final Supplier<ApiAction> testQuery(Predicate<String> test) {
        return () -> (request) -> test.test(request.data) ? ActionResponse.ok() : ActionResponse.generalError();
    }

    protected final Supplier<ApiAction> testSupplier(BooleanSupplier test) {
        return () -> (request) -> test.getAsBoolean() ? ActionResponse.ok() : ActionResponse.generalError();
    }

    /**
     * Catches only JsonOperationException, logs it and returns null; every body helper takes null
     * as a failed parse.
     */
    protected final <R> R parseBody(ActionRequest request, TypeReference<R> type) {
        try {
            return JsonUtils.fromJsonReference(request.data, type);
        } catch (JsonOperationException ex) {
            logger.errorException(ex);
            return null;
        }
    }

    /**
     * An ActionResponse passes through unchanged. Anything else, including null, is wrapped in ok.
     */
    private ActionResponse toResponse(Object result) {
        if (result instanceof ActionResponse) {
            return (ActionResponse) result;
        }
        return ActionResponse.ok(result);
    }
}
