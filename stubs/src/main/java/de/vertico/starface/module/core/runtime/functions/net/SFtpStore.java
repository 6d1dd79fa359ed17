/* Stand-in for the PBX host's SFtpStore function: uploads the file over SFTP (jsch) to sshHost[:port]. */
package de.vertico.starface.module.core.runtime.functions.net;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;

public class SFtpStore implements IBaseExecutable {

    public String sshHost;
    public String username;
    public String password;
    public String destinationFolder;
    public String localFile;
    /** Asked-for SCP; this stand-in uploads over SFTP either way. */
    public boolean secureCopy;

    @Override
    public void execute(IRuntimeEnvironment env) throws Exception {
        String host = sshHost;
        int port = 22;
        int colon = sshHost.lastIndexOf(':');
        if (colon > 0) {
            host = sshHost.substring(0, colon);
            port = Integer.parseInt(sshHost.substring(colon + 1));
        }
        Session session = new JSch().getSession(username, host, port);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(10000);
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(10000);
            try {
                String target = destinationFolder == null || destinationFolder.isEmpty() ? "." : destinationFolder;
                sftp.put(localFile, target + "/" + new File(localFile).getName());
            } finally {
                sftp.disconnect();
            }
        } finally {
            session.disconnect();
        }
    }
}
