/*
 * Maps the path strings sent by an SFTP or SCP client to VirtualSshFile objects for one user. It
 * remembers each directory it has resolved, and the last one, so that "." and a directory name
 * without a trailing slash resolve to directories. Resolution errors are printed and returned as
 * null.
 */
package garveto.core.services.extra.sshd.virtualfs;

import garveto.core.data.User;
import garveto.core.data.UserData;

import java.util.LinkedList;
import java.util.List;

import org.apache.sshd.common.file.FileSystemView;
import org.apache.sshd.common.file.SshFile;

public class VirtualFileSystemView implements FileSystemView {
	private User user;
	/**
	 * Holds absolute directory paths, each ending in "/", with no duplicates.
	 */
	protected List<String> cachedDirectories = new LinkedList<>();

	public VirtualFileSystemView(final String userName) {
		if (userName == null) {
			// A null name is rejected, and a name with no stored user also fails, with a
			// NullPointerException.
			throw new IllegalArgumentException("user can not be null");
		}
		this.user = UserData.getUserByUsername(userName);
		if (this.user == null) {
			throw new NullPointerException("user can not be null");
		}
	}

	/**
	 * Starts at the root and follows the most recent directory resolved through getFile.
	 */
	private String lastDirectory = "/";


	@Override
	public SshFile getFile(String file) {
		try {

			// A current-directory request reuses the last directory resolved, for example "/docs/"
			// after a cd there.
			if(file.equals(".") || file.equals("/.")) {
				file = lastDirectory;
			}
			if(!file.endsWith("/") && cachedDirectories.contains(file + "/")) {
				// This happens when someone does a CD <dir> without a / at the end.
				file = file + "/";
			}

			VirtualSshFile sshFile = new VirtualSshFile(user, file);

			if(sshFile.isDirectory()) {
				if(!cachedDirectories.contains(sshFile.getAbsolutePath())) {
					cachedDirectories.add(sshFile.getAbsolutePath());
				}
				lastDirectory = sshFile.getAbsolutePath();
			}
			return sshFile;

		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public SshFile getFile(SshFile baseDir, String file) {
		// Plain concatenation, so a directory base such as "/a/" plus "b.txt" gives "/a/b.txt".
		return getFile(baseDir.getAbsolutePath() + file);
	}

	@Override
	public FileSystemView getNormalizedView() {
		return this;
	}
}
