package de.zendalio;

/**
 * Registers the module's classes with the module application context so they can be resolved by
 * constructor injection. AzureAuthApi is registered as a handler bean and all others as
 * module beans.
 */
public class ComponentRegistrar {

        public static void registerComponents(ModuleApplicationContext applicationContext) {
            applicationContext.registerModuleBean(AzureAuthManager.class);
            applicationContext.registerModuleBean(AzureSessionStore.class);
            applicationContext.registerModuleBean(OneDriveUploader.class);
            applicationContext.registerModuleBean(AzureAuthController.class);
            applicationContext.registerModuleBean(TokenCacheAspect.class);
            applicationContext.registerModuleBean(GraphAppManager.class);
            applicationContext.registerModuleBean(AzureGraphClientFactory.class);
            applicationContext.registerHandlerBean(AzureAuthApi.class);
            applicationContext.registerModuleBean(RefreshUserAuthTask.class);
        }

}
