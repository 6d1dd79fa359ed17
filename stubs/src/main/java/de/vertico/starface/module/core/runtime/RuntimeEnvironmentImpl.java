/* Stand-in for the PBX host's runtime environment: invocation, logger, host Spring context, task executor. */
package de.vertico.starface.module.core.runtime;

import de.vertico.starface.module.core.runtime.log.ILogger;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.springframework.context.ApplicationContext;

public class RuntimeEnvironmentImpl implements IAGIRuntimeEnvironment {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "host-runtime-task");
        t.setDaemon(true);
        return t;
    });

    private final InvocationInfo invocationInfo;
    private final ILogger log;
    private final ApplicationContext context;
    private File resourceDir;
    private String callerChannelName;

    public RuntimeEnvironmentImpl(InvocationInfo invocationInfo, ILogger log, ApplicationContext context) {
        this.invocationInfo = invocationInfo;
        this.log = log;
        this.context = context;
    }

    @Override
    public InvocationInfo getInvocationInfo() {
        return invocationInfo;
    }

    @Override
    public ILogger getLog() {
        return log;
    }

    @Override
    public ApplicationContext springApplicationContext() {
        return context;
    }

    /** Host side: where the module's resource files lie. */
    public void setResourceDir(File resourceDir) {
        this.resourceDir = resourceDir;
    }

    /** Host side: the channel of the call the function runs on. */
    public void setCallerChannelName(String callerChannelName) {
        this.callerChannelName = callerChannelName;
    }

    @Override
    public File findResourceFile(String name) {
        if (resourceDir == null || name == null) {
            return null;
        }
        File file = new File(resourceDir, name);
        return file.isFile() ? file : null;
    }

    @Override
    public String getCallerChannelName() {
        return callerChannelName;
    }

    @Override
    public Future<Void> submit(Callable<Void> task) {
        return EXECUTOR.submit(() -> {
            try {
                return task.call();
            } catch (Exception e) {
                log.error("task failed", e);
                throw e;
            }
        });
    }

    /** A copy for work running apart from the current invocation. */
    public RuntimeEnvironmentImpl cloneForFork() {
        RuntimeEnvironmentImpl fork = new RuntimeEnvironmentImpl(invocationInfo, log, context);
        fork.resourceDir = resourceDir;
        fork.callerChannelName = callerChannelName;
        return fork;
    }
}
