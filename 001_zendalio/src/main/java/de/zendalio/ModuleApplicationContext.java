package de.zendalio;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The module's own Spring context. Its parent is the host's context, so module beans get host
 * beans injected. It holds the runtime environment, the {@link ModuleEnvironment}, the
 * {@link ModuleDescriptor} and the {@link ModuleLogger} as beans; the module's classes are added by
 * scanning and through {@link ComponentRegistrar}.
 */
public class ModuleApplicationContext extends AnnotationConfigApplicationContext {

    public ModuleApplicationContext(IRuntimeEnvironment runtime, ModuleEnvironment environment, ClassLoader classLoader) {
        setParent(runtime.springApplicationContext());
        setClassLoader(classLoader);
        // Set now, not only at refresh: bean types are resolved before it (handler registration).
        getBeanFactory().setBeanClassLoader(classLoader);
        setId("module-" + environment.getModuleInstanceId());
        getBeanFactory().registerSingleton("runtimeEnvironment", runtime);
        // Primary: AzureModuleContext is a ModuleEnvironment bean too.
        registerBean("moduleEnvironment", ModuleEnvironment.class, () -> environment, bean -> bean.setPrimary(true));
        registerBean(ModuleDescriptor.class);
        registerBean(ModuleLogger.class);
    }

    /** Adds one of the module's classes as a bean. */
    public void registerModuleBean(Class<?> beanClass) {
        registerBean(beanClass);
    }

    /** Adds a class whose annotated methods become handlers ({@link ActionHandlerRegistrar}). */
    public void registerHandlerBean(Class<?> beanClass) {
        registerBean(beanClass);
    }
}
