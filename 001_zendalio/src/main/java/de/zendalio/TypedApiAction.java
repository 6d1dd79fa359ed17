/*
 * Base action that parses request data into T with a Jackson TypeReference and passes the result
 * to handleTyped. A parse error always yields generalError. A null result yields generalError too,
 * unless requireData was set false, in which case the subclass receives null.
 */
package de.zendalio;

import com.fasterxml.jackson.core.type.TypeReference;

@Deprecated
public abstract class TypedApiAction<T> implements ApiAction {

    private final ModuleEnvironment environment;
    private final TypeReference<T> requestType;
    private final boolean requireData;

    public TypedApiAction(ModuleEnvironment environment, TypeReference<T> requestType) {
        this.environment = environment;
        this.requestType = requestType;
        this.requireData = true;
    }

    public TypedApiAction(ModuleEnvironment environment, TypeReference<T> requestType, boolean requireData) {
        this.environment = environment;
        this.requestType = requestType;
        this.requireData = requireData;
    }

    @Override
    public final ActionResponse handle(ActionRequest apiRequest) {
        T requestObject;
        try {
            requestObject = JsonUtils.fromJsonReference(apiRequest.data, this.requestType);
        } catch (JsonOperationException e) {
            environment.getLogger().errorException(e);
            return ActionResponse.generalError();
        }

        // Only a null parse result can get past this point when requireData is false; a parse
        // exception never reaches handleTyped.
        if (requireData && requestObject == null) {
            environment.getLogger().trace("apiRequestObject is null");
            return ActionResponse.generalError();
        }

        return handleTyped(requestObject);
    }

    protected abstract ActionResponse handleTyped(T requestObject);
}
