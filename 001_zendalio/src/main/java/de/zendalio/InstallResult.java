package de.zendalio;

@ApiModel
public class InstallResult {

    public enum ResponseStatus {
        /** Install request was accepted. */
        ACCEPTED,
        /**
         * An Executed event arrived first. Its success flag tells whether the installation worked.
         */
        FINISHED,
        /** No answer was received within the timeout. */
        NO_RESPONSE
    }

    public String requestId;
    public ResponseStatus status;
    public ModuleInstallationAcceptedEvent accepted;
    public ModuleInstallationExecutedEvent executed;
}
