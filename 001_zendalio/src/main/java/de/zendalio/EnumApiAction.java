/*
 * Base action whose request data is an enum constant name: handle resolves it with Enum.valueOf
 * and passes the constant to handleEnum. With requireValue a bad or missing name yields
 * generalError; without it the subclass receives null.
 */
package de.zendalio;

@Deprecated
public abstract class EnumApiAction<T extends Enum<T>> implements ApiAction {

    private final ModuleEnvironment environment;
    private final Class<T> enumType;
    private final boolean requireValue;

    public EnumApiAction(ModuleEnvironment environment, Class<T> enumType) {
        this.environment = environment;
        this.enumType = enumType;
        this.requireValue = true;
    }

    public EnumApiAction(ModuleEnvironment environment, Class<T> enumType, boolean requireValue) {
        this.environment = environment;
        this.enumType = enumType;
        this.requireValue = requireValue;
    }

    @Override
    public final ActionResponse handle(ActionRequest apiRequest) {
        T requestEnum;
        try {
            // valueOf needs the exact, case-sensitive constant name; null data throws
            // NullPointerException, which is caught like an unknown name.
            requestEnum = Enum.valueOf(enumType, apiRequest.data);
        } catch (IllegalArgumentException | NullPointerException e) {
            // The exception is logged even when requireValue is false and handling continues with
            // null.
            environment.getLogger().errorException(e);
            if (requireValue) {
                environment.getLogger().trace("apiRequestEnum is null");
                return ActionResponse.generalError();
            }
            requestEnum = null;
        }
        return handleEnum(requestEnum);
    }

    public abstract ActionResponse handleEnum(T apiRequestEnum);
}
