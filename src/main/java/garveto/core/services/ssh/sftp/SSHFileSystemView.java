/*
 * Turns client paths into SSHFile objects for one user, who is looked up by name when the
 * session's view is built. The view remembers each directory path it resolves and the last one
 * resolved. As a result "." goes to the last directory, and a known directory named without its
 * trailing slash is still treated as a directory.
 */
package garveto.core.services.ssh.sftp;

import garveto.core.data.User;
import garveto.core.data.UserData;

import java.util.LinkedList;
import java.util.List;

import org.apache.sshd.common.file.FileSystemView;
import org.apache.sshd.common.file.SshFile;

public class SSHFileSystemView implements FileSystemView {
    /**
     * Shared across getFile calls of this session; it only grows.
     */
    protected List<String> cachedDirectories = new LinkedList<>();
    private User user;

    public SSHFileSystemView(String username) {

        if (username == null) {
            throw new IllegalArgumentException("userName can not be null");
        }

        user = UserData.getUserByUsername(username);
        if (user == null) {
            // An unknown user name makes building the view fail.
            throw new NullPointerException("The user does not exist");
        }
    }

    private String lastDirectory = "/";

    @Override
    public SshFile getFile(String file) {
        try {
            // Only "." and "/." are mapped; other relative paths pass through unchanged.
            if (file.equals(".") || file.equals("/.")) {
                file = lastDirectory;
            }

            // A known directory requested without its trailing slash is treated as that directory.
            if (!file.endsWith("/") && cachedDirectories.contains(file + "/")) {
                file = file + "/";
            }

            SSHFile sshFile = new SSHFile(user, file);

            if (sshFile.isDirectory()) {
                if (!cachedDirectories.contains(sshFile.getAbsolutePath())) {
                    cachedDirectories.add(sshFile.getAbsolutePath());
                }
                lastDirectory = sshFile.getAbsolutePath();
            }

            return sshFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public SshFile getFile(SshFile baseDir, String file) {
        // The two parts are joined by plain concatenation, so a child path needs baseDir's path to
        // end with a slash: "/a/" and "b" give "/a/b".
        return getFile(baseDir.getAbsolutePath() + file);
    }

    @Override
    public FileSystemView getNormalizedView() {
        return this;
    }
}
