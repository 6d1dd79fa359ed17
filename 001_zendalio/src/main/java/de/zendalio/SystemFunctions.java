/*
 * Runs platform runtime functions for database transactions and statements, file copies over SMB
 * and SFTP, email, command execution and account-type checks. Every wrapper builds a fresh
 * function object, copies its arguments into that object's public fields, calls execute against
 * the shared runtime environment and returns the object. Any exception from execute goes to
 * handleError, which reads the two per-instance flags: logErrors decides whether the exception is
 * logged, and throwOnError whether it is rethrown as AgiException. The database wrappers take a
 * java.sql.Connection supplied by the caller and keep no connection state of their own.
 */
package de.zendalio;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.db.BeginTransaction;
import de.vertico.starface.module.core.runtime.functions.db.CloseConnection;
import de.vertico.starface.module.core.runtime.functions.db.CommitTransaction;
import de.vertico.starface.module.core.runtime.functions.db.GetConnection;
import de.vertico.starface.module.core.runtime.functions.db.RollbackTransaction;
import de.vertico.starface.module.core.runtime.functions.db.SelectStatement;
import de.vertico.starface.module.core.runtime.functions.db.UpdateStatement;
import de.vertico.starface.module.core.runtime.functions.entities.IsGroup;
import de.vertico.starface.module.core.runtime.functions.entities.IsUser;
import de.vertico.starface.module.core.runtime.functions.io.CopyFileToSmb3;
import de.vertico.starface.module.core.runtime.functions.net.Email;
import de.vertico.starface.module.core.runtime.functions.net.SFtpStore;
import de.vertico.starface.module.core.runtime.functions.system.Execute4;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service class for invoking functions of the <code>system</code> group.
 */
@Component
public class SystemFunctions {
    private final ModuleLogger logger;
    private final IRuntimeEnvironment runtimeEnvironment;
    /**
     * When true, handleError logs each failure through errorException.
     */
    private boolean logErrors;
    /**
     * When true, handleError rethrows failures as AgiException; the autowired constructor never
     * sets it, so it stays at the boolean default false there.
     */
    private boolean throwOnError;

    /**
     * Injection constructor: errors are logged, and because throwOnError stays false, failures are
     * swallowed after logging.
     */
    @Autowired
    public SystemFunctions(ModuleLogger logger, IRuntimeEnvironment runtimeEnvironment) {
        this.logger = logger;
        this.runtimeEnvironment = runtimeEnvironment;
        this.logErrors = true;
    }

    /**
     * Delegates with logErrors true and throwOnError false, matching the defaults of the autowired
     * constructor.
     */
    public SystemFunctions(ModuleEnvironment moduleEnvironment) {
        this(moduleEnvironment, true, false);
    }

    public SystemFunctions(ModuleEnvironment moduleEnvironment, boolean logErrors, boolean throwOnError) {
        this.logger = moduleEnvironment.getLogger();
        // The general runtime environment taken here is the target of every execute call in this
        // class.
        this.runtimeEnvironment = moduleEnvironment.getRuntimeEnvironment();
        this.logErrors = logErrors;
        this.throwOnError = throwOnError;
    }

    /**
     * Read inside handleError on each failure, so a change affects every later wrapper call on
     * this instance.
     */
    public void setLogErrors(boolean logErrors) {
        this.logErrors = logErrors;
    }

    /**
     * Turning this on mid-use makes every later failing wrapper call throw AgiException instead of
     * returning.
     */
    public void setThrowOnError(boolean throwOnError) {
        this.throwOnError = throwOnError;
    }

    public BeginTransaction beginTransaction(Connection dbConnection) {
        BeginTransaction function = new BeginTransaction();
        function.dbConnection = dbConnection;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        // Returned even when execute threw and throwOnError is false, so a non-null result does
        // not by itself mean the function succeeded.
        return function;
    }

    public CloseConnection closeConnection(Connection dbConnection) {
        CloseConnection function = new CloseConnection();
        function.dbConnection = dbConnection;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public CommitTransaction commitTransaction(Connection dbConnection) {
        CommitTransaction function = new CommitTransaction();
        function.dbConnection = dbConnection;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * valueOf matches constant names exactly, so a spelling in a different case lands in the
     * catch. A null level makes valueOf throw NullPointerException, which this catch does not
     * handle.
     */
    public CopyFileToSmb3 copyFileToSmb3(String smbHost, String smbShare, String directory, String smbUser, String smbPassword,
            String smbWorkgroup, String fileSource, String smbSecurityLevel) {
        CopyFileToSmb3.SECURITY security;
        try {
            security = CopyFileToSmb3.SECURITY.valueOf(smbSecurityLevel);
        } catch (IllegalArgumentException e) {
            // unknown security level: fall back to ntlmssp
            logger.logStackTrace(e);
            security = CopyFileToSmb3.SECURITY.ntlmssp;
        }
        return copyFileToSmb3(smbHost, smbShare, directory, smbUser, smbPassword, smbWorkgroup, fileSource, security);
    }

    /**
     * The enum form skips parsing and fallback and copies every argument unchanged onto the
     * function.
     */
    public CopyFileToSmb3 copyFileToSmb3(String smbHost, String smbShare, String directory, String smbUser, String smbPassword,
            String smbWorkgroup, String fileSource, CopyFileToSmb3.SECURITY smbSecurityLevel) {
        CopyFileToSmb3 function = new CopyFileToSmb3();
        function.host = smbHost;
        function.share = smbShare;
        function.destDir = directory;
        function.user = smbUser;
        function.pass = smbPassword;
        function.workgroup = smbWorkgroup;
        function.file = fileSource;
        function.smbsecurity = smbSecurityLevel;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * Chains to the five-argument form with sendAsPlainText false, and that form in turn adds an
     * empty attachment list.
     */
    public Email sendEmail(String to, String fromName, String subject, String text) {
        return sendEmail(to, fromName, subject, text, false);
    }

    public Email sendEmail(String to, String fromName, String subject, String text, boolean sendAsPlainText) {
        // An empty list means the function receives no attachment paths.
        return sendEmail(to, fromName, subject, text, Collections.emptyList(), sendAsPlainText);
    }

    public Email sendEmail(String to, String fromName, String subject, String text, List<String> sourceFilePaths, boolean sendAsPlainText) {
        Email function = new Email();
        function.to = to;
        function.fromName = fromName;
        function.subject = subject;
        function.text = text;
        function.attachments = sourceFilePaths;
        // sendAsPlainText is written into mailBrandingFlag as is, not inverted.
        function.mailBrandingFlag = sendAsPlainText;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * @see Execute4 for more details
     */
    public Execute4 executeAsteriskApp(String command) {
        Execute4 function = new Execute4();
        // executeAs selects the kind of execution; the three execute wrappers differ only in this
        // string and, for the shell variant, in bufferSize.
        function.executeAs = "Asterisk Application Command";
        function.command = command;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * @see Execute4 for more details
     */
    public Execute4 executeAsteriskCli(String command) {
        Execute4 function = new Execute4();
        function.executeAs = "Asterisk CLI Command";
        function.command = command;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * @see Execute4 for more details
     */
    public Execute4 executeShell(String command, int bufferSize) {
        Execute4 function = new Execute4();
        function.executeAs = "Shell Command";
        function.command = command;
        // Only the shell variant sets bufferSize; the other two leave the field as Execute4
        // initialises it.
        function.bufferSize = bufferSize;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * Arguments are copied by position; databaseMode goes to dbType and options goes to
     * optionString.
     */
    public GetConnection getConnection(String databaseMode, String hostname, String dbName, String dbUser, String dbPass, String options) {
        GetConnection function = new GetConnection();
        function.dbType = databaseMode;
        function.host = hostname;
        function.dbName = dbName;
        function.userName = dbUser;
        function.password = dbPass;
        function.optionString = options;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public IsGroup isGroup(Integer accountId) {
        IsGroup function = new IsGroup();
        // longValue widens the id for the account field. A null accountId throws
        // NullPointerException here, outside the try block, so handleError never sees it.
        function.account = accountId.longValue();

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public IsUser isUser(Integer accountId) {
        IsUser function = new IsUser();
        // Assigned as given, unlike isGroup, which converts the id to long.
        function.accountId = accountId;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public RollbackTransaction rollbackTransaction(Connection dbConnection) {
        RollbackTransaction function = new RollbackTransaction();
        function.dbConnection = dbConnection;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public SelectStatement executeSelect(Connection dbConnection, String statement) {
        SelectStatement function = new SelectStatement();
        function.dbConnection = dbConnection;
        // The statement text is passed through unchanged; no parameter binding happens in this
        // wrapper.
        function.statement = statement;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public SFtpStore storeFileSftp(String sshHost, String sshUser, String sshPassword, String destPath, String fileSource, boolean useScp) {
        SFtpStore function = new SFtpStore();
        function.sshHost = sshHost;
        function.username = sshUser;
        function.password = sshPassword;
        function.destinationFolder = destPath;
        function.localFile = fileSource;
        function.secureCopy = useScp;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    public UpdateStatement executeUpdate(Connection dbConnection, String statement) {
        UpdateStatement function = new UpdateStatement();
        function.dbConnection = dbConnection;
        function.statement = statement;

        try {
            function.execute(runtimeEnvironment);
        } catch (Exception e) {
            handleError(e);
        }

        return function;
    }

    /**
     * Logs first, then rethrows. With both flags on, a failure is logged once before AgiException
     * leaves the calling wrapper; with both off, the failure passes silently.
     */
    private void handleError(Exception e) {
        if (logErrors) {
            logger.errorException(e);
        }
        if (throwOnError) {
            // Keeps the original exception as the cause and surfaces it unchecked from wrappers
            // that declare no exceptions.
            throw new AgiException(e);
        }
    }
}
