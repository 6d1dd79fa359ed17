/*
 * Builds, in-process, the host and module Spring contexts that the AI and transcription tests run
 * against. The constructor fills a host directory with one admin account and registers the host
 * beans. These include a PostgreSQL data source named asteriskDataSource, the module registry and
 * managers, logging, the report and mail components, the account handler and the PBX
 * configuration. It then refreshes the host context and publishes it as the root web application
 * context. Last, it registers a module and an instance, builds the module context on a runtime
 * bound to them, and registers and refreshes the AI and transcription beans. configure then saves
 * provider setups through AiConfigService.
 */
package de.zendalio;

import com.starface.pbx.starfaceconfig.PbxConfigurationService;

import de.starface.core.component.reporting.ReportComponent;
import de.starface.core.component.utils.MailComponent;
import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.runtime.InvocationInfo;
import de.vertico.starface.module.core.runtime.LoadedModuleInstanceManager;
import de.vertico.starface.module.core.runtime.LoadedModuleManager;
import de.vertico.starface.module.core.runtime.ModuleEventDispatcher;
import de.vertico.starface.module.core.runtime.ModuleRuntime;
import de.vertico.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.vertico.starface.module.core.runtime.log.LogComponent;
import de.vertico.starface.persistence.connector.HostDirectory;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.Permission;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * The host the AI and transcription tests run on: host beans (mail, reports, admins, the
 * asteriskDataSource on PostgreSQL as the root web context) and the module's context with the
 * AI and transcription beans.
 */
final class AiHost {

    /**
     * These same instances are registered as the host's beans, so a test reads what the module
     * wrote to them.
     */
    final ReportComponent reports = new ReportComponent();
    final MailComponent mails = new MailComponent();
    final ModuleApplicationContext module;

    AiHost() {
        HostDirectory directory = new HostDirectory();
        ExtendedUserData admin = new ExtendedUserData();
        // The account id comes from the directory's counter, and the same id keys the user in the
        // directory map.
        admin.setAccountId(directory.nextId());
        admin.setEmail("admin@pbx.example");
        // Wrapping Set.of in a HashSet gives the admin a mutable permission set.
        admin.setPermissions(new HashSet<>(Set.of(Permission.ADMINISTRATION)));
        directory.users().put(admin.getAccountId(), admin);

        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        // The database location can be set with the host.db.url system property; without it, a
        // local PostgreSQL database named test is used.
        dataSource.setUrl(System.getProperty("host.db.url", "jdbc:postgresql://127.0.0.1:5432/test"));
        dataSource.setUser("postgres");
        ModuleEventDispatcher dispatcher = new ModuleEventDispatcher();
        // The one registry is shared with both managers below, so the module and instance added
        // later are visible through them.
        ModuleRegistry registry = new ModuleRegistry(dispatcher);
        LogComponent logComponent = new LogComponent();
        GenericWebApplicationContext host = new GenericWebApplicationContext();
        host.registerBean("asteriskDataSource", DataSource.class, () -> dataSource);
        host.registerBean(ModuleRegistry.class, () -> registry);
        host.registerBean(LoadedModuleManager.class, () -> new LoadedModuleManager(registry));
        host.registerBean(LoadedModuleInstanceManager.class, () -> new LoadedModuleInstanceManager(registry));
        host.registerBean(ModuleRuntime.class, ModuleRuntime::new);
        host.registerBean(LogComponent.class, () -> logComponent);
        host.registerBean(ReportComponent.class, () -> reports);
        host.registerBean(MailComponent.class, () -> mails);
        host.registerBean(PersonAndAccountHandler.class, () -> new PersonAndAccountHandler(directory));
        host.registerBean(PbxConfigurationService.class, PbxConfigurationService::new);
        // Refreshed here, so ContextLoader finds the context active and only publishes it instead
        // of configuring and refreshing it itself.
        host.refresh();
        // The host's web container publishes its context as the root web application context.
        ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServletContext.class}, (proxy, method, args) -> null);
        // ContextLoader records the host context as the current root web application context. The
        // proxy answers every call with null and keeps nothing that is set on it.
        new ContextLoader(host).initWebApplicationContext(servletContext);

        // The module and its instance get random ids and are added to the registry before the
        // runtime is built on them.
        Module moduleModel = new Module(UUID.randomUUID().toString(), "ai-test", "Zendalio", 1);
        registry.addModule(moduleModel);
        ModuleInstance instance = new ModuleInstance(UUID.randomUUID().toString(), "AI test", moduleModel);
        registry.addInstance(instance);
        RuntimeEnvironmentImpl runtime = new RuntimeEnvironmentImpl(new InvocationInfo(moduleModel, instance),
                logComponent.getLogger("host"), host);
        // The module context gets the runtime both directly and wrapped in ModuleEnvironment, and
        // loads classes through the test class loader.
        module = new ModuleApplicationContext(runtime, new ModuleEnvironment(runtime), getClass().getClassLoader());
        // No package scan is done, so only the listed AI and transcription beans exist in the
        // module context. All of them are registered before the single refresh.
        for (Class<?> bean : List.of(AiConfigStore.class, AiConfigService.class, ReportNotifier.class,
                ProviderAlertService.class, LlmService.class, TranscriberFactory.class, FileTranscriptionService.class,
                TranscribeApi.class, TranscriptionRepository.class, TranscriptionTableInitializer.class)) {
            module.registerModuleBean(bean);
        }
        module.refresh();
    }

    <T> T bean(Class<T> type) {
        return module.getBean(type);
    }

    /** Saves one credential and one profile on it, and makes the profile the default of its kind. */
    AiProfile configure(String providerType, String baseUrl, String apiKey, String modelId) {
        // Two saves happen in order: the credential first, so its generated id can be set on the
        // profile, then a config holding only this profile.
        AiConfigService config = bean(AiConfigService.class);
        AiCredentialView credential = new AiCredentialView();
        credential.name = providerType + " stand-in";
        credential.providerType = providerType;
        credential.baseUrl = baseUrl;
        credential.newApiKey = apiKey;
        // saveCredentials returns the stored credentials in order, so index 0 is the one just
        // passed in.
        String credentialId = config.saveCredentials(List.of(credential)).get(0).id;
        AiProfile profile = new AiProfile();
        profile.name = providerType + " profile";
        profile.credentialId = credentialId;
        profile.modelId = modelId;
        AiConfig aiConfig = new AiConfig();
        aiConfig.profiles.add(profile);
        config.saveConfig(aiConfig);
        return profile;
    }
}
