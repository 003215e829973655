/*
 * Presents one path of a user's virtual file store to Apache SSHD as a file or a directory. The
 * constructor decides which it is: a stored file, a directory implied by files stored under that
 * path, or a new file that is not stored yet. Directories are never stored themselves; they exist
 * only as path prefixes of files, which is why mkdir is unsupported and deleting a directory
 * deletes the files under it. Data moves whole through VirtualFileSystem reads and writes, and
 * attributes are made up from the file record.
 */
package garveto.core.services.extra.sshd.virtualfs;

import garveto.core.data.User;
import garveto.core.file.VirtualFile;
import garveto.core.file.VirtualFileSystem;

import io.jsync.buffer.Buffer;
import io.jsync.utils.URIUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.common.file.SshFile;

public class VirtualSshFile implements SshFile {

	/**
	 * Shared by every session and keyed by user token plus directory path; the first value stored
	 * for a key is reused on later calls.
	 */
	private static Map<String, Long> cachedLastModified = new ConcurrentHashMap<>();

	/**
	 * Non-null means this path is a file; null means a directory, identified by pathAlias alone.
	 */
	private VirtualFile file = null;
	private String pathAlias;
	private User user;
	/**
	 * Set when no stored record matched the path, so doesExist reports false for this object.
	 */
	private boolean newFile = false;

	public VirtualSshFile(User user, String file) {
		file = URIUtils.removeDotSegments(file);
		this.user = user;
		this.pathAlias =  VirtualFileSystem.getPathAlias(file);
		String fileName = VirtualFileSystem.getFilename(file);

		// An empty file name, as for "/a/", leaves this a directory.
		if(!fileName.isEmpty()) {
			if(VirtualFileSystem.containsUserFile(user, pathAlias + fileName)) {
				// This is a file.
				this.file = VirtualFileSystem.getUserFile(user, pathAlias + fileName);
			} else if(VirtualFileSystem.getUserFiles(user, file + "/").size() > 0) {
				// This is a directory.
				this.pathAlias = VirtualFileSystem.getPathAlias(file + "/");
			} else {
				// This is a new file.
				VirtualFile newFile = new VirtualFile();
				newFile.pathAlias = this.pathAlias;
				newFile.name = fileName;
				newFile.userToken = user.token();
				this.file = newFile;
				this.newFile = true;
			}
		}
	}

	@Override
	public String getAbsolutePath() {
		// A file's path is its directory plus name, such as "/a/" + "b.txt"; a directory's path is
		// its alias, such as "/a/".
		if(isFile()) {
			return file.pathAlias + file.name;
		} else {
			return pathAlias;
		}
	}

	@Override
	public String getName() {
		if(! isDirectory()) {
			return file.name;
		} else {
			String p = getAbsolutePath();
			if(p.equals("/"))
				return p;
			// A directory path such as "/a/b/" gives "b".
			return Paths.get(p).getFileName().toString().trim();
		}
	}

	@Override
	public Map<Attribute, Object> getAttributes(final boolean followLinks) throws IOException {
		Map<Attribute, Object> map = new HashMap<>();
		map.put(Attribute.Size, getSize());
		map.put(Attribute.IsDirectory, this.isDirectory());
		map.put(Attribute.IsRegularFile, this.isFile());
		map.put(Attribute.IsSymbolicLink, false);

		map.put(Attribute.LastModifiedTime, getLastModified());
		map.put(Attribute.LastAccessTime, getLastModified());
		map.put(Attribute.Owner, this.user.username);
		map.put(Attribute.Group, this.user.username);

		// Every item reports read and write for owner, group and others, with no execute bit.
		EnumSet<Permission> p = EnumSet.noneOf(Permission.class);
		p.add(Permission.UserRead);
		p.add(Permission.GroupRead);
		p.add(Permission.OthersRead);
		p.add(Permission.UserWrite);
		p.add(Permission.GroupWrite);
		p.add(Permission.OthersWrite);
		map.put(Attribute.Permissions, p);
		return map;
	}

	@Override
	public void setAttributes(final Map<Attribute, Object> map) throws IOException {
	}

	@Override
	public Object getAttribute(final Attribute attribute, final boolean followLinks) throws IOException {
		// Builds the whole attribute map on each call and picks one entry; followLinks has no
		// effect.
		return getAttributes(true).get(attribute);
	}

	@Override
	public void setAttribute(final Attribute attribute, final Object value) throws IOException {
	}

	@Override
	public String readSymbolicLink() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void createSymbolicLink(final SshFile sshFile) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getOwner() {
		return this.user.username;
	}

	@Override
	public boolean isDirectory() {
		String p = getAbsolutePath();
		// A directory is any path that begins and ends with "/", which includes the root.
		return (p.startsWith("/") && p.endsWith("/")) || p.equals("/");
	}

	@Override
	public boolean isFile() {
		return file != null;
	}

	@Override
	public boolean doesExist() {
		return isDirectory() || (isFile() && VirtualFileSystem.containsUserFile(user, file.token()) && !newFile);
	}

	@Override
	public boolean isReadable() {
		return doesExist();
	}

	@Override
	public boolean isWritable() {
		return true;
	}

	@Override
	public boolean isExecutable() {
		return false;
	}

	@Override
	public boolean isRemovable() {
		return !getAbsolutePath().equals("/");
	}

	@Override
	public SshFile getParentFile() {
		try {

			// Get the parent directory: "/a" for "/a/b.txt" and for "/a/b/".
			int indexOfSlash =  getAbsolutePath().lastIndexOf('/', getAbsolutePath().length() - 2);
			String parentFullName;
			// The root and top-level items such as "/a.txt" give a search result of zero or less,
			// so their parent is "/".
			if(indexOfSlash <= 0) {
				parentFullName = "/";
			} else {
				parentFullName = getAbsolutePath().substring(0, indexOfSlash);
			}

			return new VirtualSshFile(user, parentFullName);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getLastModified() {
		if(isFile()) {
			return this.file.updated.getTime();
		} else {
			if (! cachedLastModified.containsKey(user.token() + getAbsolutePath())) {
				Collection<VirtualFile> files = VirtualFileSystem.getUserFiles(user, getAbsolutePath());
				// Takes the update time of the first file listed under the directory; an empty
				// directory reports the current time and is not cached.
				if (files.size() > 0) {
					VirtualFile file = files.iterator().next();
					cachedLastModified.put(user.token() + getAbsolutePath(), file.updated.getTime());
					return file.updated.getTime();
				} else {
					return new Date().getTime();
				}
			} else {
				return cachedLastModified.get(user.token() + getAbsolutePath());
			}
		}
	}

	@Override
	public boolean setLastModified(final long l) {
		if(isFile()) {
			this.file.updated = new Date(l);
			VirtualFileSystem.putUserFile(user.token(), this.file);
			return true;
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public long getSize() {
		if(isFile()) {
			return this.file.size;
		}
		// Directories report a fixed size of 4096.
		return 4096;
	}

	@Override
	public boolean mkdir() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean delete() {
		if(isFile()) {
			return VirtualFileSystem.deleteUserFile(user, this.file);
		} else {
			// Deletes each file listed under the directory path and reports true whatever the
			// individual deletes return.
			Collection<VirtualFile> filesToDelete = VirtualFileSystem.getUserFiles(user, getAbsolutePath());
			for(VirtualFile fileToDelete: filesToDelete) {
				VirtualFileSystem.deleteUserFile(user, fileToDelete);
			}
			return true;
		}
	}

	@Override
	public boolean create() throws IOException {
		try {
			// Only file paths can be created; the new record starts empty with the current
			// creation time, and the record returned by the store replaces this object's own.
			if(isFile()) {
				VirtualFile file = new VirtualFile();
				file.name = getName();
				file.pathAlias = VirtualFileSystem.getPathAlias(getAbsolutePath());
				file.created = new Date();
				file.size = 0;
				file.userToken = user.token();
				this.file = VirtualFileSystem.putUserFile(user, file);
				return this.file != null;
			}
			return false;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void truncate() throws IOException {
	}

	@Override
	public boolean move(final SshFile sshFile) {
		return false;
	}

	@Override
	public List<SshFile> listSshFiles() {
		if(isDirectory()) {

			List<SshFile> newFiles = new LinkedList<>();

			List<String> otherDirs = new LinkedList<>();
			otherDirs.add("/");

			// Files in this directory are listed directly, and deeper files expose only the child
			// directory on their path.
			Collection<VirtualFile> files = VirtualFileSystem.getUserFiles(user, getAbsolutePath());
			if (VirtualFileSystem.getUserFiles(user, getAbsolutePath()).size() > files.size()) {
				files = VirtualFileSystem.getUserFiles(user, getAbsolutePath());
			}

			for(VirtualFile file: files) {
				if(file.pathAlias.equals(getAbsolutePath())) {
					// Files
					newFiles.add(new VirtualSshFile(user, file.pathAlias + file.name));
				} else if(!otherDirs.contains(file.pathAlias)) {
					// Directories: walk up the path, adding each direct child directory once

					String dirToCheck = file.pathAlias;
					// For a listing of "/" and a file under "/a/b/": "/a/b/" is added to otherDirs
					// without being listed, its parent turns into "/a/", which is listed because
					// its parent is "/", and the walk ends at the root; otherDirs stops "/a/" from
					// being listed twice.
					while(Paths.get(dirToCheck).getParent() != null && !dirToCheck.equals(getAbsolutePath())
							&& !otherDirs.contains(dirToCheck)) {
						otherDirs.add(dirToCheck);

						// Replacing backslashes lets paths built with Paths compare equal on
						// platforms whose separator is "\".
						if (Paths.get(dirToCheck).getParent().toString().replace("\\", "/").equals(Paths.get(getAbsolutePath()).toString().replace("\\", "/"))) {
							newFiles.add(new VirtualSshFile(user, dirToCheck));
						}

						dirToCheck = Paths.get(dirToCheck).getParent().toString().replace("\\", "/");
						// Paths drops the trailing slash, so it is put back to keep the directory
						// form that otherDirs and isDirectory rely on.
						if (!dirToCheck.endsWith("/")) {
							dirToCheck = dirToCheck + "/";
						}
					}
				}
			}
			return newFiles;
		}


		// Files have no listing and return null.
		return null;
	}

	@Override
	public OutputStream createOutputStream(final long offset) throws IOException {
		try {
			if(isFile()) {
				return new OutputStream() {
					// Bytes collect in memory and reach the store only on close(), as one write of
					// the whole buffer. A write at an offset keeps the stored bytes before it.
					private Buffer buffer = offset > 0 ? new Buffer(Arrays.copyOf(VirtualFileSystem.readFileData(file).getBytes(), (int) offset)) : new Buffer();

					@Override
					public void write(final int b) throws IOException {
						buffer.appendByte((byte) b);
					}

					@Override
					public void close() {
						VirtualFileSystem.writeFileData(file, buffer);
					}
				};
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public InputStream createInputStream(final long offset) throws IOException {
		try {
			if(isFile()) {
				// The whole content is read into memory, and the stream starts at the offset.
				InputStream in = new ByteArrayInputStream(VirtualFileSystem.readFileData(file).getBytes());
				// ByteArrayInputStream.skip stops at the end, so an offset past the data gives an
				// empty stream rather than an error.
				in.skip(offset);
				return in;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void handleClose() throws IOException {
	}
}
