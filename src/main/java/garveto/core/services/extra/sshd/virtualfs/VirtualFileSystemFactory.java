/*
 * Opens one virtual file view per SSH session, bound to the session's username.
 */
package garveto.core.services.extra.sshd.virtualfs;

import org.apache.sshd.common.Session;
import org.apache.sshd.common.file.FileSystemFactory;
import org.apache.sshd.common.file.FileSystemView;

public class VirtualFileSystemFactory implements FileSystemFactory {
	public VirtualFileSystemFactory() {
		super();
	}

	@Override
	public FileSystemView createFileSystemView(Session session) {
		return new VirtualFileSystemView(session.getUsername());
	}
}
