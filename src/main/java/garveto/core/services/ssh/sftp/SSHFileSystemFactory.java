/*
 * Gives each SSH session its own file view over the stored files of the user that the session
 * logged in as.
 */
package garveto.core.services.ssh.sftp;

import org.apache.sshd.common.Session;
import org.apache.sshd.common.file.FileSystemFactory;
import org.apache.sshd.common.file.FileSystemView;

public class SSHFileSystemFactory implements FileSystemFactory {
    @Override
    public FileSystemView createFileSystemView(Session session) {

        return new SSHFileSystemView(session.getUsername());
    }
}
