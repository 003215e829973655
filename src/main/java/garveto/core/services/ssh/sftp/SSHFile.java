/*
 * Presents one user's records in the virtual file store as SSH files and directories for the
 * server's SFTP and SCP handling. A path resolves in one of three ways: to a stored record, to a
 * directory when records exist under it, or to an unsaved placeholder record that an upload can
 * fill. Directories are never stored themselves. They exist only as the path aliases of records
 * and are recognised by a trailing slash. Reads and writes hold a file's whole content in memory.
 * Directory modification times are cached in a static map shared by all instances.
 */
package garveto.core.services.ssh.sftp;

import garveto.core.data.User;
import garveto.core.file.VirtualFile;
import garveto.core.file.VirtualFileSystem;

import io.jsync.buffer.Buffer;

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

public class SSHFile implements SshFile {

    /**
     * Keyed by user token plus directory path; nothing here removes entries, so a directory keeps
     * the first time looked up for the life of the process.
     */
    private static Map<String, Long> cachedLastModified = new ConcurrentHashMap<>();

    /**
     * Null for directories; isFile and most methods below branch on it.
     */
    private VirtualFile file = null;
    /**
     * The directory path used whenever file is null.
     */
    private String pathAlias;

    private User user;

    /**
     * True when file is a placeholder with no stored record, which makes doesExist return false.
     */
    private boolean newFile = false;

    public SSHFile(User user, String file) {

        // The incoming path is rebuilt from its alias and file name before any lookup uses it.
        file = VirtualFileSystem.getPathAlias(file) + VirtualFileSystem.getFileName(file);

        this.user = user;
        pathAlias = VirtualFileSystem.getPathAlias(file);

        String fileName = VirtualFileSystem.getFileName(file);

        // An empty file name, as for a path ending in a slash, leaves file null, so the object is
        // the directory at pathAlias.
        if (!fileName.isEmpty()) {
            if (VirtualFileSystem.containsUserFile(user, pathAlias + fileName)) {
                this.file = VirtualFileSystem.getUserFile(user, pathAlias + fileName);
            } else if (VirtualFileSystem.getUserFiles(user, file + "/").size() > 0) {
                pathAlias = VirtualFileSystem.getPathAlias(file + "/");
            } else {
                // This file was not found, but may be a new file coming in...
                // so let's create this faux file.
                VirtualFile newFile = new VirtualFile();
                newFile.pathAlias = pathAlias;
                newFile.name = fileName;
                newFile.userToken = user.token();
                this.file = newFile;
                // The placeholder is not stored here; it only reaches the store through create or
                // a closed output stream.
                this.newFile = true;
            }
        }
    }

    @Override
    public String getAbsolutePath() {
        if (isFile()) {
            return file.pathAlias + file.name;
        } else {
            return pathAlias;
        }
    }

    @Override
    public String getName() {
        // A directory's name is its last path element, so "/a/b/" gives "b", while the root keeps
        // "/".
        if (!isDirectory()) {
            return file.name;
        } else {
            String p = getAbsolutePath();
            if (p.equals("/"))
                return p;
            return Paths.get(p).getFileName().toString().trim();
        }
    }

    @Override
    public Map<Attribute, Object> getAttributes(boolean followLinks) throws IOException {
        // The map is rebuilt on every call. Every entry is read and write for user and group,
        // never executable and never open to others, and none is reported as a link.
        Map<Attribute, Object> map = new HashMap<>();

        map.put(Attribute.Size, getSize());
        map.put(Attribute.IsDirectory, isDirectory());
        map.put(Attribute.IsRegularFile, isFile());
        map.put(Attribute.IsSymbolicLink, false);
        map.put(Attribute.LastModifiedTime, getLastModified());
        // No separate access time is kept, so the modification time is reused.
        map.put(Attribute.LastAccessTime, getLastModified());
        map.put(Attribute.Owner, user.username);
        map.put(Attribute.Group, user.username);

        EnumSet<Permission> p = EnumSet.noneOf(Permission.class);
        p.add(Permission.UserRead);
        p.add(Permission.GroupRead);
        p.add(Permission.UserWrite);
        p.add(Permission.GroupWrite);

        map.put(Attribute.Permissions, p);

        return map;
    }

    /**
     * Attribute changes from clients are accepted and ignored.
     */
    @Override
    public void setAttributes(Map<Attribute, Object> map) throws IOException { }

    @Override
    public Object getAttribute(Attribute attribute, boolean followLinks) throws IOException {
        // followLinks has no effect, and the whole map is built just to read one entry.
        return getAttributes(true).get(attribute);
    }

    @Override
    public void setAttribute(Attribute attribute, Object value) throws IOException { }

    /**
     * Links are never reported, so link operations throw instead of acting.
     */
    @Override
    public String readSymbolicLink() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createSymbolicLink(SshFile sshFile) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getOwner() {
        return user.username;
    }

    @Override
    public boolean isDirectory() {
        String p = getAbsolutePath();
        // A path counts as a directory only when it both starts and ends with a slash. A record's
        // alias plus name normally has no trailing slash.
        return (p.startsWith("/") && p.endsWith("/")) || p.equals("/");
    }

    @Override
    public boolean isFile() {
        // True for stored files and placeholders alike; only a null record marks a directory.
        return file != null;
    }

    @Override
    public boolean doesExist() {
        // Directories always exist, even with no records under them. A file must be found by
        // containsUserFile through its token and must not be a placeholder.
        return isDirectory() || (isFile() && VirtualFileSystem.containsUserFile(user, file.token()) && !newFile);
    }

    @Override
    public boolean isReadable() {
        return doesExist();
    }

    @Override
    public boolean isWritable() {
        // Every path is writable, including paths with no record, so uploads can create new files.
        return true;
    }

    @Override
    public boolean isExecutable() {
        // TODO: Allow SSHD Files to be run?
        return false;
    }

    @Override
    public boolean isRemovable() {
        // Everything but the root can be removed.
        return !getAbsolutePath().equals("/");
    }

    @Override
    public SshFile getParentFile() {
        try {
            // Parent of "/a/b.txt" and of "/a/b/" is "/a"; parent of "/a.txt" and of "/" is "/".
            int indexOfSlash = getAbsolutePath().lastIndexOf('/', getAbsolutePath().length() - 2);
            String parentFullName;
            // A result of 0 means the only slash found is the leading one, and -1 means none was
            // found; both give the root. Searching from length minus 2 skips a trailing slash:
            // "/a/b/" has length 5, so the search starts at index 3 and finds the slash at 2,
            // giving "/a".
            if (indexOfSlash <= 0) {
                parentFullName = "/";
            } else {
                parentFullName = getAbsolutePath().substring(0, indexOfSlash);
            }
            // The parent goes through the constructor like any client path.
            return new SSHFile(user, parentFullName);
        } catch (Exception e) {
            // Failures are printed, and null is returned.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getLastModified() {
        // Files report their stored updated time. A directory uses the updated time of the first
        // record that a query under its path returns, and caches that value.
        if (isFile()) {
            return file.updated.getTime();
        } else {
            if (!cachedLastModified.containsKey(user.token() + getAbsolutePath())) {
                Collection<VirtualFile> files = VirtualFileSystem.getUserFiles(user, getAbsolutePath(), 0, 1, true, false, false);
                if (files.size() > 0) {
                    VirtualFile file = files.iterator().next();
                    cachedLastModified.put(user.token() + getAbsolutePath(), file.updated.getTime());
                    return file.updated.getTime();
                } else {
                    // An empty directory reports the current time and is not cached, so it is
                    // queried again on each call.
                    return new Date().getTime();
                }
            } else {
                return cachedLastModified.get(user.token() + getAbsolutePath());
            }
        }
    }

    @Override
    public boolean setLastModified(long l) {
        if (isFile()) {
            // The new time is written back to the store at once.
            file.updated = new Date(l);
            VirtualFileSystem.putUserFile(user.token(), file);
            return true;
        } else {
            // Directories have no record to hold a time.
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public long getSize() {
        if (isFile()) {
            return file.size;
        } else {
            return 4096;
        }
    }

    @Override
    public boolean mkdir() {
        // A directory exists only while some record has its path as alias, so a marker file named
        // .keep is written into it. For example, mkdir on "/docs" stores "/docs/.keep".
        String newPathAlias = getAbsolutePath();
        if (!newPathAlias.endsWith("/")) {
            newPathAlias = newPathAlias + "/";
        }
        VirtualFile newFile = new VirtualFile();
        newFile.isPublic = false;
        newFile.userToken = user.token();
        newFile.name = ".keep";
        newFile.pathAlias = newPathAlias;
        VirtualFileSystem.writeFileData(newFile, "Do not delete this if it is the only file in this directory to preserve this directory!".getBytes());
        // The result is true without checking the write.
        return true;
    }

    @Override
    public boolean delete() {
        try {
            // A directory is deleted by deleting each record getUserFiles returns for its path.
            // The single delete results are not checked, and the method still returns true.
            if (isFile()) {
                return VirtualFileSystem.deleteUserFile(user, file);
            } else {
                Collection<VirtualFile> filesToDelete = VirtualFileSystem.getUserFiles(user, getAbsolutePath());
                filesToDelete.forEach(fileToDelete -> VirtualFileSystem.deleteUserFile(user, fileToDelete));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean create() throws IOException {
        try {
            // Only objects holding a record, stored or placeholder, can be created; directories
            // return false.
            if (!isFile()) {
                return false;
            }

            // A new empty record replaces the current one, and this object then holds whatever
            // putUserFile returns; a null result means false.
            VirtualFile file = new VirtualFile();
            file.name = getName();
            file.pathAlias = VirtualFileSystem.getPathAlias(getAbsolutePath());
            file.created = new Date();
            file.size = 0;
            file.userToken = user.token();
            this.file = VirtualFileSystem.putUserFile(user, file);

            return this.file != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Truncation is ignored; content changes only when an output stream is closed.
     */
    @Override
    public void truncate() throws IOException { }

    @Override
    public boolean move(SshFile sshFile) {
        // Only the target's path is used: this file's record is stored again under the target's
        // alias and name; a directory's files are stored again under the target's path. Directory
        // targets return false.
        if (sshFile.isFile()) {
            if (!isFile()) {
                for (VirtualFile child : VirtualFileSystem.getUserFiles(user, getAbsolutePath())) {
                    // The moved directory's prefix is cut off and the target path put in front.
                    // Moving "/a/" to "/b" turns a child at "/a/c/" into "/b" + "/" + "c/" =
                    // "/b/c/".
                    child.pathAlias = sshFile.getAbsolutePath() + "/" + child.pathAlias.substring(getAbsolutePath().length());
                    VirtualFileSystem.putUserFile(user, child);
                }
                return true;
            }
            String pathAlias = VirtualFileSystem.getPathAlias(sshFile.getAbsolutePath());
            String newName = VirtualFileSystem.getFileName(sshFile.getName());
            file.pathAlias = pathAlias;
            file.name = newName;
            VirtualFileSystem.putUserFile(user, file);
            return true;
        }
        return false;
    }

    @Override
    public List<SshFile> listSshFiles() {
        // Non-directories return null rather than an empty list.
        if (isDirectory()) {
            List<SshFile> newFiles = new LinkedList<>();
            List<String> otherDirs = new LinkedList<>();
            // Holds the paths already walked. It is seeded with the root, so the root is never
            // listed as a child.
            otherDirs.add("/");
            Collection<VirtualFile> files = VirtualFileSystem.getUserFiles(user, getAbsolutePath());

            if (VirtualFileSystem.getUserFiles(user,getAbsolutePath()).size() > files.size()) {
                files = VirtualFileSystem.getUserFiles(user, getAbsolutePath());
            }

            files.forEach(child -> {
                // Records directly in this directory become file entries; deeper records add their
                // intermediate subdirectories instead.
                if (child.pathAlias.equals(getAbsolutePath())) {
                    newFiles.add(new SSHFile(user, child.pathAlias + child.name));
                } else if (!otherDirs.contains(child.pathAlias)) {
                    String dirToCheck = child.pathAlias;
                    // Walks up from the record's alias and stops at this directory, at the root or
                    // at a path already walked, and lists only the ancestor whose parent is this
                    // directory. Listing "/a/" with a record at "/a/b/c/": the parent of "/a/b/c/"
                    // is "/a/b", not "/a", so it is skipped. The walk moves on to "/a/b/", whose
                    // parent is "/a", so "/a/b/" is listed, and the walk then stops at "/a/".
                    while (Paths.get(dirToCheck).getParent() != null && !dirToCheck.equals(getAbsolutePath()) && !otherDirs.contains(dirToCheck)) {
                        otherDirs.add(dirToCheck);

                        // Backslashes are replaced so the comparison still holds where Paths uses
                        // them as separators.
                        if (Paths.get(dirToCheck).getParent().toString().replace("\\", "/").equals(Paths.get(getAbsolutePath()).toString().replace("\\", "/"))) {
                            newFiles.add(new SSHFile(user, dirToCheck));
                        }

                        dirToCheck = Paths.get(dirToCheck).getParent().toString().replace("\\", "/");
                        // Paths returns parents without a trailing slash, which is added back so
                        // the value matches directory aliases and isDirectory.
                        if (!dirToCheck.endsWith("/")) {
                            dirToCheck = dirToCheck + "/";
                        }
                    }
                }
            });

            return newFiles;
        }
        return null;
    }

    @Override
    public OutputStream createOutputStream(long offset) throws IOException {
        try {
            if (!isFile()) {
                return null;
            } else {
                // Bytes collect in memory and reach the store only on close. An offset past the
                // stored length pads with zero bytes, because Arrays.copyOf fills the extra length
                // with zeros.
                return new OutputStream() {
                    // A write at an offset keeps the stored bytes before it.
                    private Buffer buffer = offset > 0 ? new Buffer(Arrays.copyOf(VirtualFileSystem.readFileData(file).getBytes(), (int) offset)) : new Buffer();

                    @Override
                    public void write(int b) throws IOException {
                        buffer.appendByte((byte) b);
                    }

                    @Override
                    public void close() {
                        // The whole buffer replaces the stored content, so old bytes after the
                        // offset are dropped.
                        VirtualFileSystem.writeFileData(file, buffer);
                    }
                };
            }
        } catch (Exception e) {
            // Errors are printed, and the caller gets null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public InputStream createInputStream(long offset) throws IOException {
        try {
            if (!isFile()) {
                return null;
            } else {
                // The whole file is read into memory and the stream starts at the offset.
                InputStream in = new ByteArrayInputStream(VirtualFileSystem.readFileData(file).getBytes());
                // On a ByteArrayInputStream, skip stops at the end, so an offset past the end
                // gives an empty stream.
                in.skip(offset);
                return in;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Nothing is held open per file, so closing needs no work.
     */
    @Override
    public void handleClose() throws IOException {

    }
}
