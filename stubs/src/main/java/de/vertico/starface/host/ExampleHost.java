/* Stand-in for the PBX host: an example host that installs the module's backend jar and runs it. */
package de.vertico.starface.host;

import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleException;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.model.ModuleInstanceProject;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.InvocationInfo;
import de.vertico.starface.module.core.runtime.LoadedModule;
import de.vertico.starface.module.core.runtime.LoadedModuleInstanceManager;
import de.vertico.starface.module.core.runtime.LoadedModuleManager;
import de.vertico.starface.module.core.runtime.ModuleEventDispatcher;
import de.vertico.starface.module.core.runtime.ModuleRuntime;
import de.vertico.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.vertico.starface.module.core.runtime.log.ILogger;
import de.vertico.starface.module.core.runtime.log.LogComponent;
import de.starface.bo.GroupBusinessObject;
import de.starface.bo.UserBusinessObject;
import de.starface.bo.license.UserLicenseType;
import de.starface.callhandling.callmodel.Call;
import de.starface.callhandling.callmodel.CallLeg;
import de.starface.callhandling.callmodel.CallModel;
import de.starface.callhandling.enums.ChannelState;
import de.starface.callhandling.model.asterisk.Channel;
import de.starface.com.rpc.server.RpcServlet;
import de.starface.core.component.security.jwt.JwtVerifierComponent;
import de.starface.updates.UpdateServer;
import de.vertico.starface.Version;
import de.vertico.starface.persistence.connector.HostDirectory;
import de.vertico.starface.persistence.connector.addressbook.AddressBookHandler;
import de.vertico.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.GroupData;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.vertico.starface.servlets.DownloadServlet;
import de.vertico.starface.servlets.LoginServlet;

import de.vertico.starface.persistence.databean.core.Permission;
import standin.LicenseServerStandIn;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * The host around one module: its registry with one module and one enabled instance, the host's
 * Spring context with the host beans the module looks up, and the web container (embedded Tomcat on
 * host.http.address, default 127.0.0.1). {@link #start()} copies the backend jar to where the module's launcher looks for it
 * and calls the module's lifecycle function with the start event; {@link #close()} closes the host
 * context (the module gets its shutdown event from it) and stops the web container.
 *
 * <p>Settings (system properties): {@value #PORT_PROPERTY} (default {@value #DEFAULT_PORT}; 0 picks a
 * free port), {@value #JAR_PROPERTY} (the backend jar, required by {@link #main}),
 * {@value #MODULE_ID_PROPERTY} (default {@value #DEFAULT_MODULE_ID}), {@value #FUNCTION_PROPERTY}
 * (default {@value #DEFAULT_FUNCTION}), host.pbx.version (read by {@link Version}), {@value #UPDATE_DIR_PROPERTY} (the folder the update service stand-in serves
 * when {@value UpdateServer#UPDATE_URL_PROPERTY} is not set; default {@code <java.io.tmpdir>/host-updates}),
 * {@value LicenseServerStandIn#LICENSE_URL_PROPERTY} (when not set, the refusing licence server stand-in is started), plus the
 * stand-ins' own (host.db.url, host.log.level, ...).
 */
public class ExampleHost implements AutoCloseable {

    public static final String PORT_PROPERTY = "host.http.port";
    public static final int DEFAULT_PORT = 18080;
    public static final String JAR_PROPERTY = "host.backend.jar";
    public static final String MODULE_ID_PROPERTY = "host.module.id";
    public static final String DEFAULT_MODULE_ID = "5e1d7a43-0c2b-4f6e-9a8d-2b7c41e0f915";
    public static final String FUNCTION_PROPERTY = "host.lifecycle.function";
    public static final String DEFAULT_FUNCTION = "de.zendalio.ModuleLifecycle";
    public static final String UPDATE_DIR_PROPERTY = "host.update.dir";
    public static final String START_EVENT = "ON_SYSTEM_START";
    /** The host web container's temp folder (temp backups go there). */
    public static final String TOMCAT_TEMP_DIR = "/opt/tomcat/temp";

    /** The launcher class of the module, read for where it looks for the backend jar. */
    private static final String LAUNCHER_CLASS = "de.zendalio.ModuleLauncher";
    private static final String VERSION_UTILS_CLASS = "de.zendalio.VersionUtils";

    private final File backendJar;
    private final String moduleId;
    private final int port;
    private final ModuleEventDispatcher dispatcher = new ModuleEventDispatcher();
    private final ModuleRegistry registry = new ModuleRegistry(dispatcher) {
        /** As on the host, activating or deactivating the running instance starts or stops it. */
        @Override
        public void activateModuleInstance(ModuleInstanceProject project, boolean active) throws ModuleException {
            super.activateModuleInstance(project, active);
            if (runtime != null && project.getObject().getId().equals(runtime.getInvocationInfo().getModuleInstance().getId())) {
                try {
                    fire(active ? "ON_ACTIVATE" : "ON_DEACTIVATE");
                } catch (Exception e) {
                    throw new ModuleException("Lifecycle event failed", e);
                }
            }
        }
    };
    private final LogComponent logComponent = new LogComponent();
    private final ILogger log = logComponent.getLogger("host");
    private GenericWebApplicationContext hostContext;
    private ContextLoader contextLoader;
    private ServletContext servletContext;
    private Tomcat tomcat;
    private URLClassLoader functionLoader;
    private IBaseExecutable lifecycleFunction;
    private RuntimeEnvironmentImpl runtime;
    private File installedJar;
    private UpdateServer updateServer;
    private LicenseServerStandIn licenseServer;

    public ExampleHost(File backendJar, String moduleId, int port) {
        this.backendJar = backendJar;
        this.moduleId = moduleId;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        // The web container takes websocket messages up to 1 MiB (Tomcat's own default is 8 KiB), so files fit.
        if (System.getProperty("org.apache.tomcat.websocket.DEFAULT_BUFFER_SIZE") == null) {
            System.setProperty("org.apache.tomcat.websocket.DEFAULT_BUFFER_SIZE", String.valueOf(1 << 20));
        }
        String jar = System.getProperty(JAR_PROPERTY);
        if (jar == null || !new File(jar).isFile()) {
            throw new IllegalArgumentException("Set -D" + JAR_PROPERTY + " to the built backend jar (is: " + jar + ")");
        }
        ExampleHost host = new ExampleHost(new File(jar), System.getProperty(MODULE_ID_PROPERTY, DEFAULT_MODULE_ID),
                Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
        Runtime.getRuntime().addShutdownHook(new Thread(host::close, "host-shutdown"));
        host.start();
        host.tomcat.getServer().await();
    }

    /** Builds the host, installs the backend and starts the module. */
    public void start() throws Exception {
        Module module = new Module(moduleId, "zendalio", "zendalio", 1);
        registry.addModule(module);
        ModuleInstance instance = new ModuleInstance(moduleId.substring(0, 8) + "-instance-1", "zendalio", module);
        instance.setDisabled(false);
        registry.addInstance(instance);

        tomcat = new Tomcat();
        File base = Files.createTempDirectory("host-tomcat").toFile();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        String address = System.getProperty("host.http.address", "127.0.0.1");
        tomcat.getConnector().setProperty("address", address);
        Context web = tomcat.addContext("", base.getAbsolutePath());
        web.addServletContainerInitializer(new WsSci(), null);
        new File(TOMCAT_TEMP_DIR).mkdirs();
        // Without a servlet for a path Tomcat answers 404 before any filter (the module's routes are filters).
        Tomcat.addServlet(web, "default", new DefaultServlet());
        web.addServletMappingDecoded("/", "default");
        Tomcat.addServlet(web, "download", new DownloadServlet());
        web.addServletMappingDecoded(DownloadServlet.MAPPING, "download");
        Tomcat.addServlet(web, "xmlrpc", new RpcServlet());
        web.addServletMappingDecoded("/xml-rpc", "xmlrpc");

        hostContext = new GenericWebApplicationContext();
        hostContext.setId("host");
        registerHostBeans(hostContext);
        // Refreshes the context and makes it the web application's root context.
        contextLoader = new ContextLoader(hostContext);
        servletContext = web.getServletContext();
        contextLoader.initWebApplicationContext(servletContext);
        Tomcat.addServlet(web, "login", new LoginServlet(hostContext.getBean(JwtVerifierComponent.class),
                hostContext.getBean(HostDirectory.class)));
        web.addServletMappingDecoded(LoginServlet.MAPPING, "login");
        seedDemoData();
        if (System.getProperty(UpdateServer.UPDATE_URL_PROPERTY) == null) {
            updateServer = UpdateServer.start(Path.of(System.getProperty(UPDATE_DIR_PROPERTY,
                    new File(System.getProperty("java.io.tmpdir"), "host-updates").getAbsolutePath())), 0);
            System.setProperty(UpdateServer.UPDATE_URL_PROPERTY, updateServer.baseUrl());
        }
        if (System.getProperty(LicenseServerStandIn.LICENSE_URL_PROPERTY) == null) {
            licenseServer = new LicenseServerStandIn(0);
            System.setProperty(LicenseServerStandIn.LICENSE_URL_PROPERTY, licenseServer.baseUrl());
        }
        tomcat.start();
        log.info("host: web container on " + address + ":" + getPort());

        functionLoader = new URLClassLoader(new URL[] { backendJar.toURI().toURL() }, getClass().getClassLoader());
        installedJar = installBackend();
        log.info("host: backend installed at " + installedJar);
        lifecycleFunction = (IBaseExecutable) functionLoader.loadClass(System.getProperty(FUNCTION_PROPERTY, DEFAULT_FUNCTION))
                .getConstructor().newInstance();
        runtime = new RuntimeEnvironmentImpl(new InvocationInfo(module, instance), logComponent.getLogger(instance.getId()),
                hostContext);
        fire(START_EVENT);
    }

    /** The host beans the module looks up; one line per bean. */
    protected void registerHostBeans(GenericWebApplicationContext context) {
        context.registerBean(ModuleEventDispatcher.class, () -> dispatcher);
        context.registerBean(ModuleRegistry.class, () -> registry);
        context.registerBean(LogComponent.class, () -> logComponent);
        context.registerBean(ModuleRuntime.class);
        context.registerBean(LoadedModuleManager.class);
        context.registerBean(LoadedModuleInstanceManager.class);
        context.registerBean(com.starface.pbx.starfaceconfig.PbxConfigurationService.class);
        context.registerBean(de.starface.bo.CallListBusinessObject.class);
        context.registerBean(de.starface.bo.GroupBusinessObject.class);
        context.registerBean(de.starface.bo.PermissionBusinessObject.class);
        context.registerBean(de.starface.bo.UserBusinessObject.class);
        context.registerBean(de.starface.bo.UserStateBusinessObject.class,
                () -> new de.starface.bo.UserStateBusinessObject(context.getBean(HostDirectory.class), context.getBean(CallModel.class)));
        context.registerBean(de.starface.bo.callhandling.CallService.class);
        context.registerBean(de.starface.bo.callhandling.GlobalLineConfiguration.class,
                () -> new de.starface.bo.callhandling.GlobalLineConfiguration(System.getProperty("host.line.externalPrefix", "0")));
        context.registerBean(de.starface.bo.callhandling.actions.ModuleBusinessObject.class);
        context.registerBean(de.starface.bo.callhandling.events.ModuleBusinessObjectEvents.class);
        context.registerBean(de.starface.callhandling.callmodel.CallModel.class);
        context.registerBean(de.starface.callhandling.configurationmodel.api.ConfigurationModelApi.class);
        context.registerBean(de.starface.ch.processing.ami.impl.ActionSender.class);
        context.registerBean(de.starface.ch.processing.bo.api.pojo.PojoFactoryFacade.class);
        // Another host class named like the call model above: registered under a name of its own.
        context.registerBean("routingCallModel", de.starface.ch.processing.model.CallModel.class);
        context.registerBean(de.starface.ch.processing.callactions.CallActions.class);
        context.registerBean(de.starface.ch.routing.DialedExtensionClassifier.class);
        context.registerBean(de.starface.ch.routing.bo.impl.CallRoutingServiceImpl.class);
        context.registerBean(de.starface.core.component.reporting.ReportComponent.class);
        context.registerBean(de.starface.core.component.security.jwt.JwtVerifierComponent.class);
        context.registerBean(de.starface.core.component.utils.MailComponent.class);
        context.registerBean(de.starface.db.api.persistors.cdrsummary.CdrSummaryPersistor.class);
        context.registerBean(de.starface.db.api.persistors.person.PersonPersistor.class);
        context.registerBean(de.starface.license.manager.LicenseComponent.class);
        context.registerBean(de.vertico.starface.helpers.MusicOnHoldConfWriter.class);
        context.registerBean(de.vertico.starface.helpers.network.LocalNetworkInterfaceComponent.class);
        context.registerBean(de.vertico.starface.persistence.connector.CATConnectorPGSQL.class);
        context.registerBean(de.vertico.starface.persistence.connector.GroupHandler.class);
        context.registerBean(de.vertico.starface.persistence.connector.HostDirectory.class);
        context.registerBean(de.vertico.starface.persistence.connector.NextIdRepository.class);
        context.registerBean(de.vertico.starface.persistence.connector.PersonAndAccountHandler.class);
        context.registerBean(de.vertico.starface.persistence.connector.ResourceDataHandler.class);
        context.registerBean(de.vertico.starface.persistence.connector.VoiceboxHandler.class);
        context.registerBean(de.vertico.starface.persistence.connector.addressbook.AddressBookHandler.class);
        context.registerBean(de.vertico.starface.persistence.connector.cdr.CdrHandler.class);
        context.registerBean(de.vertico.starface.persistence.connector.config.ExternalConfigurationService.class);
        context.registerBean("pbxVersion", String.class, Version::buildVersion);
        context.registerBean("asteriskDataSource", DataSource.class, LoadedModule::hostDataSource);
    }

    /** What the host holds: two users (Alice 1001, Bob 1002), the group Sales (1010) with both, one call, an address book entry, the licensee's registration. */
    private void seedDemoData() {
        HostDirectory directory = hostContext.getBean(HostDirectory.class);
        for (String ext : List.of("1001", "1002", "1003", "1010")) {
            directory.internalNumbers().add(new PhoneNumberBeanLite(directory.nextId(), "", "", "", ext));
        }
        directory.externalNumbers().add(new PhoneNumberBeanLite(directory.nextId(), "00", "49", "721", "100"));
        int alice = demoUser("Alice", "Smith", "alice", directory.internalNumbers().get(0), directory.externalNumbers().get(0));
        int bob = demoUser("Bob", "Jones", "bob", directory.internalNumbers().get(1), null);
        // Alice is the administrator, Bob a plain user.
        directory.users().get(alice).getPermissions().add(Permission.ADMINISTRATION);
        log.info("host: demo accounts alice=" + alice + " (administrator), bob=" + bob);
        GroupBusinessObject groups = hostContext.getBean(GroupBusinessObject.class);
        GroupData sales = new GroupData();
        sales.setName("Sales");
        sales.setIntPhoneNumber(directory.internalNumbers().get(3));
        groups.addUsersToGroup(groups.createGroup(sales), List.of(alice, bob));
        Call call = new Call(UUID.randomUUID());
        call.addCallLeg(new CallLeg(UUID.randomUUID(), alice, new Channel("SIP/1001-00000001", ChannelState.UP)));
        call.addCallLeg(new CallLeg(UUID.randomUUID(), null, new Channel("SIP/trunk-00000002", ChannelState.UP)));
        hostContext.getBean(CallModel.class).addCall(call);
        hostContext.getBean(AddressBookHandler.class).addEntry("Example Ltd", "+49 721 555");
        hostContext.getBean(de.starface.license.manager.LicenseComponent.class).setLicenseToken(new de.starface.license.manager.ws.beans.license.LicenseToken(
                new de.starface.license.manager.ws.beans.license.Registration("Example Ltd", "Example Street 1", "76131", "Karlsruhe", "BW", "DE", "info@example.com", "+49 721 555", "")));
    }

    private int demoUser(String firstName, String familyName, String login, PhoneNumberBeanLite intNumber,
            PhoneNumberBeanLite extNumber) {
        ExtendedUserData user = new ExtendedUserData();
        user.setFirstName(firstName);
        user.setFamilyName(familyName);
        user.setLoginNumber(login);
        user.setPhone(new PhoneBeanLite());
        user.setLicenseType(UserLicenseType.USER);
        user.setIntPhoneNumber(intNumber);
        user.setExtPhoneNumber(extNumber);
        UserBusinessObject users = hostContext.getBean(UserBusinessObject.class);
        users.createUser(user);
        users.createVoiceboxForUser(user, intNumber.getPhoneNumber());
        return user.getAccountId();
    }

    /** Copies the backend jar to the first name the module's launcher probes in its repository folder. */
    private File installBackend() throws Exception {
        Class<?> launcher = functionLoader.loadClass(LAUNCHER_CLASS);
        String repoRoot = (String) launcher.getField("REPO_ROOT").get(null);
        @SuppressWarnings("unchecked")
        List<String> names = (List<String>) functionLoader.loadClass(VERSION_UTILS_CLASS)
                .getMethod("buildPrefixes", String.class, String.class, String.class)
                .invoke(null, hostContext.getBean("pbxVersion", String.class), "backend", "backend.jar");
        File target = new File(new File(repoRoot, moduleId), names.get(0));
        target.getParentFile().mkdirs();
        Files.copy(backendJar.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** Calls the module's lifecycle function with the event, as the host does. */
    public void fire(String event) throws Exception {
        log.info("host: lifecycle event " + event);
        lifecycleFunction.getClass().getField("lifecycleEvent").set(lifecycleFunction, event);
        lifecycleFunction.execute(runtime);
    }

    public int getPort() {
        return tomcat.getConnector().getLocalPort();
    }

    public GenericWebApplicationContext getHostContext() {
        return hostContext;
    }

    public ModuleRegistry getRegistry() {
        return registry;
    }

    public RuntimeEnvironmentImpl getRuntime() {
        return runtime;
    }

    public File getInstalledJar() {
        return installedJar;
    }

    /** Closes the host context (the module's shutdown listener stops the module) and the web container. */
    @Override
    public synchronized void close() {
        try {
            if (hostContext != null && hostContext.isActive()) {
                log.info("host: shutting down");
                // Closes the host context and forgets it as the current web application context.
                contextLoader.closeWebApplicationContext(servletContext);
            }
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
                tomcat = null;
            }
            if (functionLoader != null) {
                functionLoader.close();
                functionLoader = null;
            }
            if (updateServer != null) {
                System.clearProperty(UpdateServer.UPDATE_URL_PROPERTY);
                updateServer.close();
                updateServer = null;
            }
            if (licenseServer != null) {
                System.clearProperty(LicenseServerStandIn.LICENSE_URL_PROPERTY);
                licenseServer.close();
                licenseServer = null;
            }
        } catch (Exception e) {
            log.error("host: shutdown failed", e);
        }
    }
}
