/*
 * Developer-facing commands routed to four services: running a debug command string, reading build
 * info, packaging a module from a DeployRequest, applying a license type for testing, and
 * reloading the module code. Each method returns the service's result unchanged or nothing, with
 * no checks or error mapping here.
 */
package de.zendalio;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DebugController {

    private final DebugCommands debugService;
    private final ModuleDeployer moduleDeployer;
    private final ModuleInstanceService moduleService;
    private final NfrLicenseService licenseTester;

    @Autowired
    public DebugController(DebugCommands debugService,
                           ModuleDeployer moduleDeployer,
                           ModuleInstanceService moduleService,
                           NfrLicenseService licenseTester) {
        this.debugService = debugService;
        this.moduleDeployer = moduleDeployer;
        this.moduleService = moduleService;
        this.licenseTester = licenseTester;
    }

    @CoreCommand(command = "CORE_DEBUG_COMMAND", async = false)
    public ActionResponse coreDebugCommand(String command) {
        // The command string is passed on without a blank check, unlike the Asterisk CLI command.
        return debugService.runCommand(command);
    }

    @CoreCommand(command = "DEPLOY_MODULE", async = false)
    public ModuleDeployer.DeployResult deployModule(ModuleDeployer.DeployRequest request) {
        // A DeployRequest goes in and the DeployResult from buildPackage comes back as is.
        return moduleDeployer.buildPackage(request);
    }

    @CoreCommand(command = "GET_BUILD_INFO", async = false)
    public BuildInfo getBuildInfo() {
        return debugService.readBuildInfo();
    }

    @CoreCommand(command = "GET_MODULE_OBFUSACTION", async = false)
    public boolean getModuleObfuscation() {
        return debugService.isObfuscated();
    }

    @CoreCommand(command = "LICENSES_FOR_TEST", async = false)
    public ActionResponse licensesForTest(String toTest) {
        return licenseTester.applyLicenseType(toTest);
    }

    @CoreCommand(command = "RELOAD_MODULE_CODE", async = false)
    public void reloadModuleCode() {
        // Runs updateModule on the instance service; the command takes no arguments and returns
        // nothing.
        moduleService.updateModule();
    }

}
