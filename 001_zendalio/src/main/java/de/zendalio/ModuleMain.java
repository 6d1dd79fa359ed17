package de.zendalio;

import de.starface.core.component.security.jwt.JwtVerifierComponent;
import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.LoadedModuleManager;
import de.vertico.starface.module.core.runtime.ModuleEventDispatcher;

import java.util.Arrays;

/**
 * The module's main class: a start builds the module's Spring context and sets going what hangs
 * off it; every part registers its undo with {@link #onStop}, so a stop event undoes the start.
 * Each part the start sets going has one method below.
 */
public class ModuleMain extends ModuleBase {

    /** The package scanned for the module's own components. */
    static final String BASE_PACKAGE = "de.zendalio";

    public ModuleMain(IRuntimeEnvironment runtime) {
        super(runtime);
    }

    @Override
    protected void start() throws Exception {
        var env = new ModuleEnvironment(runtime);
        var context = new ModuleApplicationContext(runtime, env, getClass().getClassLoader());
        // Registered first, so it is closed last, after the parts that use its beans.
        onStop(context::close);
        context.scan(BASE_PACKAGE);
        ComponentRegistrar.registerComponents(context);
        registerHandlers(context);
        context.refresh();

        initStorage(env, context);
        startListeners(env, context);
        startTimerTasks(env, context);

        var beans = context.getBeanDefinitionNames();
        Arrays.sort(beans);
        env.getLogger().info("fp-core: module " + env.getModuleId() + " started with " + beans.length
                + " beans: " + String.join(", ", beans));
    }

    /** Handler beans (one ActionHandler per annotated method), before the context is refreshed. */
    void registerHandlers(ModuleApplicationContext context) {
        ActionHandlerRegistrar.registerHandlers(context);
    }

    /** Listeners on the host, the web container and the event bus: query handlers, module installation, event channel, SSH tunnels, registry cleanup. */
    void startListeners(ModuleEnvironment env, ModuleApplicationContext context) {
        var queries = context.getBean(QueryHandlerRegistrar.class);
        queries.register(context.getBeansOfType(QueryHandler.class));
        onStop(queries::unregister);
        var installation = new ModuleInstallationHandler(env);
        installation.register();
        onStop(installation::unregister);
        var eventRoute = WsEventRoute.mount(context);
        if (eventRoute != null) {
            onStop(eventRoute::unmount);
        }
        var tunnels = context.getBean(SshTunnelService.class);
        tunnels.startOwnTunnels();
        onStop(tunnels::stopOwnTunnels);
        // Registers itself with the host's dispatcher; a newer listener supersedes it.
        new ModuleRegistryCleanupListener(env.getModuleId(), env.getBean(ModuleRegistry.class),
                env.getBean(ModuleEventDispatcher.class), env.getBean(LoadedModuleManager.class));
    }

    /** The module's timer tasks; each is cancelled on stop, then the endpoint the licence check registers is unregistered. */
    void startTimerTasks(ModuleEnvironment env, ModuleApplicationContext context) {
        onStop(() -> ModuleDirectoryEndpoint.getInstance(env.getLogger(), env.getBean(JwtVerifierComponent.class),
                env.getBean(ModuleRegistry.class)).unregisterEndpoint());
        onStop(() -> BaseTimerTask.cancelAll(env.getModuleInstanceId()));
        new CompatibilityTestTask(env).start();
        new RefreshUpdatesTask(env).start();
        new TempBackupTask(env).start();
        new SshTunnelWatchdogTask(env).start();
        new LicenseCheckTask(env, env.getBean(JwtVerifierComponent.class), context.getBean(LicenseService.class),
                env.getBean(ModuleRegistry.class), context.getBean(OnlineLicenseLoader.class)).start();
        context.getBean(RefreshUserAuthTask.class).start();
    }

    /** Tables, migrations and seeds the module needs before it serves. */
    void initStorage(ModuleEnvironment env, ModuleApplicationContext context) {
        context.getBean(TranscriptionTableInitializer.class).createTable();
        new TranscriptionSettingsMigrator(env).migrateLegacySettings();
        new SttCredentialProvisioner(env).provisionStarfaceWhisper();
    }
}
