package de.zendalio;

import de.zendalio.api.ApiAction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Turns every bean method annotated {@link CoreCommand}, {@link ApiAction} or {@link ActionMapping}
 * into an {@link ActionHandler} bean named by its command, which is how {@link ApiDispatcher} finds
 * it. The handler beans are lazy: the checker and the owning bean are resolved on first use.
 *
 * <p>A one-argument method gets the request data parsed to its parameter's generic type (a String
 * parameter the raw data, an ActionRequest parameter the request); a {@code @Nullable} parameter
 * accepts missing data. None of the three annotations asks for a licence, so none of their handlers
 * is licence-bound (only {@link ApiEndpoint} declares one). An action mapping that does not require
 * auth is open to every signed-in account. {@code async} commands are marked on their bean definition;
 * the event channel runs them apart from the connection's frame handling.
 */
public final class ActionHandlerRegistrar {

    static final String ASYNC_ATTRIBUTE = ActionHandlerRegistrar.class.getName() + ".async";

    private ActionHandlerRegistrar() {
    }

    private record Binding(String name, Class<? extends UserPermissionChecker> checker, boolean licenseRequired,
            boolean async) {
    }

    /**
     * Scans the context's own bean definitions; call it once the module's classes are registered,
     * before or after refresh. Returns the number of handlers registered.
     */
    public static int registerHandlers(GenericApplicationContext context) {
        int count = 0;
        for (String beanName : context.getBeanDefinitionNames()) {
            Class<?> type = context.getBeanFactory().getType(beanName, false);
            if (type == null) {
                continue;
            }
            for (Method method : ReflectionUtils.getUniqueDeclaredMethods(ClassUtils.getUserClass(type))) {
                Binding binding = bindingOf(method);
                if (binding != null) {
                    context.registerBean(binding.name(), ActionHandler.class,
                            () -> createHandler(context, beanName, method, binding), definition -> {
                                definition.setLazyInit(true);
                                definition.setAttribute(ASYNC_ATTRIBUTE, binding.async());
                            });
                    count++;
                }
            }
        }
        return count;
    }

    /** Whether the named handler was registered from an {@code async} core command. */
    static boolean isAsync(GenericApplicationContext context, String name) {
        if (name == null || !context.containsBeanDefinition(name)) {
            return false;
        }
        BeanDefinition definition = context.getBeanDefinition(name);
        return Boolean.TRUE.equals(definition.getAttribute(ASYNC_ATTRIBUTE));
    }

    private static Binding bindingOf(Method method) {
        CoreCommand command = method.getAnnotation(CoreCommand.class);
        if (command != null) {
            return new Binding(command.command(), command.checker(), false, command.async());
        }
        ApiAction action = method.getAnnotation(ApiAction.class);
        if (action != null) {
            return new Binding(action.name(), action.checker(), false, false);
        }
        ActionMapping mapping = method.getAnnotation(ActionMapping.class);
        if (mapping != null) {
            return new Binding(mapping.name(), mapping.requiresAuth()
                    ? PersonAdminPermissionChecker.class : DefaultPermissionChecker.class, false, false);
        }
        return null;
    }

    private static ActionHandler createHandler(GenericApplicationContext context, String beanName, Method method,
            Binding binding) {
        UserPermissionChecker checker = checkerOf(context, binding.checker());
        if (method.getParameterCount() == 0) {
            return new ActionHandler(() -> call(context, beanName, method), binding.licenseRequired(), checker,
                    List.of());
        }
        Parameter parameter = method.getParameters()[0];
        boolean nullable = Arrays.stream(parameter.getAnnotations())
                .anyMatch(a -> a.annotationType().getSimpleName().equals("Nullable"));
        return new ActionHandler(data -> call(context, beanName, method, data), parameter.getParameterizedType(),
                nullable, binding.licenseRequired(), checker, List.of());
    }

    /**
     * A checker bean of the context (or the host's) is used; otherwise one is built with its
     * constructor's dependencies taken from the context.
     */
    private static <C extends UserPermissionChecker> C checkerOf(GenericApplicationContext context, Class<C> type) {
        return context.getBeanProvider(type).getIfAvailable(() -> context.getAutowireCapableBeanFactory().createBean(type));
    }

    /**
     * Unchecked exceptions (ApiException included) reach the dispatcher as thrown; a checked one
     * becomes an ApiException with the general error code.
     */
    private static Object call(GenericApplicationContext context, String beanName, Method method, Object... args) {
        try {
            return method.invoke(context.getBean(beanName), args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new ApiException(ApiException.messageOf((Exception) cause), cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Handler method not accessible: " + method, e);
        }
    }
}
