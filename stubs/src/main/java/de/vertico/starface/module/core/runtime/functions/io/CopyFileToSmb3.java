/* Stand-in for the PBX host's CopyFileToSmb3 function: records the copy; with setting host.smb.dir the file is
   copied to <host.smb.dir>/<host>/<share>/<destDir> instead of an SMB server. */
package de.vertico.starface.module.core.runtime.functions.io;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CopyFileToSmb3 implements IBaseExecutable {

    public enum SECURITY {
        none, ntlm, ntlmv2, ntlmssp, krb5
    }

    /** The copies asked for, in order. */
    public static final List<CopyFileToSmb3> COPIES = new CopyOnWriteArrayList<>();

    public String host;
    public String share;
    public String destDir;
    public String user;
    public String pass;
    public String workgroup;
    public String file;
    public SECURITY smbsecurity;

    @Override
    public void execute(IRuntimeEnvironment env) throws Exception {
        COPIES.add(this);
        String root = System.getProperty("host.smb.dir");
        if (root != null) {
            Path source = Path.of(file);
            Path targetDir = Path.of(root, host, share, destDir == null ? "" : destDir);
            Files.createDirectories(targetDir);
            Files.copy(source, targetDir.resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
