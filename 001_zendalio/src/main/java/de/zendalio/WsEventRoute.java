package de.zendalio;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.catalina.Context;
import org.apache.catalina.core.StandardContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The module's event channel: what each connection's {@link EventContext} is built from, and its
 * mounting in the host's web container. Start calls {@link #mount}, stop {@link #unmount}.
 */
public final class WsEventRoute {

	/** The event channel of a module is served at this prefix followed by the module id. */
	static final String PATH_PREFIX = "/ws/events/";

	/** Decides whether a connection's account may subscribe to a topic. */
	interface TopicAuthorizer {
		boolean mayAccess(Principal principal, String topic);
	}

	/** Maps an rpc frame's request to its response, completed now or, for async commands, later. */
	interface Mapper {
		CompletableFuture<ActionResponse> map(ActionRequest request);
	}

	/** Runs the async commands, apart from the connection that asked. */
	private static final ExecutorService ASYNC = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ws-event-rpc");
		t.setDaemon(true);
		return t;
	});

	private final String moduleId;
	private final String moduleVersion;
	private final TopicAuthorizer authorizer;
	private final Mapper mapper;
	private final ModuleLogger log;
	private final Context webContext;

	WsEventRoute(String moduleId, String moduleVersion, TopicAuthorizer authorizer, Mapper mapper, ModuleLogger log,
			Context webContext) {
		this.moduleId = moduleId;
		this.moduleVersion = moduleVersion;
		this.authorizer = authorizer;
		this.mapper = mapper;
		this.log = log;
		this.webContext = webContext;
	}

	/**
	 * Serves the module's event channel at {@code /ws/events/<moduleId>} in the host's web context
	 * (the one {@link CspLocator} finds): rpc requests go to the module's {@link ApiDispatcher},
	 * every signed-in account may subscribe. Null, with a warning, when no web context is found.
	 */
	public static WsEventRoute mount(GenericApplicationContext moduleContext) {
		StandardContext webContext = CspLocator.of(moduleContext.getBean(IRuntimeEnvironment.class)).locate();
		if (webContext == null) {
			moduleContext.getBean(ModuleLogger.class).warn("WS event: no web context found, event channel not served");
			return null;
		}
		return mount(moduleContext, webContext);
	}

	/** The web context needs the container's websocket support (its ServerContainer attribute). */
	static WsEventRoute mount(GenericApplicationContext moduleContext, Context webContext) {
		ModuleDescriptor descriptor = moduleContext.getBean(ModuleDescriptor.class);
		ApiDispatcher dispatcher = moduleContext.getBean(ApiDispatcher.class);
		Mapper mapper = request -> CompletableFuture.supplyAsync(() -> dispatcher.dispatch(request),
				ActionHandlerRegistrar.isAsync(moduleContext, request.actionName) ? ASYNC : Runnable::run);
		WsEventRoute route = new WsEventRoute(descriptor.getModuleId(), String.valueOf(descriptor.getModuleVersion()),
				(principal, topic) -> principal.isAuthenticated(), mapper, moduleContext.getBean(ModuleLogger.class),
				webContext);
		WebSocketConfigurator.register(webContext, route.getPath(),
				new EventHandshake(route.getPath(), new EventContext(route)));
		return route;
	}

	/** Removes the endpoint from the web context and closes the module's open connections. */
	public void unmount() {
		WebSocketConfigurator.unregister(webContext, getPath());
		EventHub.getInstance().closeAll(moduleId);
	}

	public String getPath() {
		return PATH_PREFIX + moduleId;
	}

	String getModuleId() {
		return moduleId;
	}

	String getModuleVersion() {
		return moduleVersion;
	}

	TopicAuthorizer getAuthorizer() {
		return authorizer;
	}

	Mapper getMapper() {
		return mapper;
	}

	ModuleLogger getLog() {
		return log;
	}
}
