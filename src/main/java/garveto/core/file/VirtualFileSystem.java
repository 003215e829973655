/*
 * Static facade over the cluster's file metadata map and the configured store: it saves, finds,
 * lists and deletes a user's file records and manages time-limited public access tokens.
 * initialize must run first, binding the cluster, the store taken from VirtualFileService and two
 * persistent maps. The listing, saving and deleting methods call checkInitialized to enforce this.
 * Metadata lives in the files map keyed by file token and contents go through the store. Lookups
 * by path or by token all route through the predicate built in getUserFiles.
 */
package garveto.core.file;

import garveto.core.data.User;
import garveto.core.data.UserData;
import garveto.core.data.comparators.FileComparator;
import garveto.core.data.predicates.KeyStartsWithPredicate;

import com.hazelcast.core.IMap;
import com.hazelcast.query.EntryObject;
import com.hazelcast.query.PagingPredicate;
import com.hazelcast.query.Predicate;
import com.hazelcast.query.PredicateBuilder;
import com.hazelcast.query.Predicates;

import io.jsync.app.core.Cluster;
import io.jsync.buffer.Buffer;
import io.jsync.json.JsonObject;
import io.jsync.utils.MimeUtils;
import io.jsync.utils.URIUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VirtualFileSystem {
    private static Cluster cluster = null;
    private static IMap<String, VirtualFile> files = null;
    /**
     * Maps a public access token either to a VirtualFileToken or to a JsonObject carrying
     * fileToken and an optional expires.
     */
    private static IMap<String, Object> publicFileTokens = null;

    private static VirtualFileStore fileStore = null;

    private VirtualFileSystem() {
    }

    protected static void initialize(Cluster cluster) {
        VirtualFileSystem.cluster = cluster;

        fileStore = VirtualFileService.getFileStore();

        files = cluster.data().persistentMap("files");
        publicFileTokens = cluster.data().persistentMap("files.public.tokens2");
    }

    public static Buffer readFileData(VirtualFile file) {
        checkInitialized();

        // A null from the store becomes an empty buffer, so callers get a Buffer of length 0
        // rather than null.
        Buffer tmpData = fileStore.readRawData(file);
        if (tmpData == null) {
            tmpData = new Buffer();
        }
        return tmpData;
    }

    public static VirtualFile writeFileData(VirtualFile file, byte[] data) {
        return writeFileData(file, new Buffer(data));
    }

    public static VirtualFile writeFileData(VirtualFile file, Buffer data) {
        checkInitialized();
        // Size is taken from the buffer before the record is saved. The contents are then written
        // under the record putUserFile returns, which may be an existing file's record with its
        // older token.
        file.size = data.length();
        file = putUserFile(file.userToken, file);

        fileStore.writeRawData(file, data);

        return file;
    }

    public static boolean deleteUserFile(User user, VirtualFile file) {
        return deleteUserFile(user.token(), file.token());
    }

    public static boolean deleteUserFile(User user, String fileToken) {
        return deleteUserFile(user.token(), fileToken);
    }

    public static boolean deleteUserFile(String userToken, VirtualFile file) {
        return deleteUserFile(userToken, file.token());
    }

    public static boolean deleteUserFile(String userToken, String fileToken) {
        checkInitialized();

        if (userToken == null || userToken.isEmpty()) {
            throw new NullPointerException("The user cannot be empty.");
        }
        if (fileToken == null || fileToken.isEmpty()) {
            throw new NullPointerException("The file cannot be empty.");
        }

        // Only the owner may delete: a missing token or a file owned by another user returns false
        // and leaves both maps untouched.
        if (files.containsKey(fileToken)) {
            VirtualFile file = files.get(fileToken);
            if (file.userToken.equals(userToken)) {
                files.remove(fileToken);

                // Remove every public token issued for this file
                EntryObject e = new PredicateBuilder().getEntryObject();
                Predicate temporaryFiles = e.get("fileToken").equal(fileToken);
                for (String temporary : publicFileTokens.keySet(temporaryFiles)) {
                    publicFileTokens.remove(temporary);
                }

                return true;
            }
        }

        return false;
    }

    public static VirtualFile putUserFile(String userToken, VirtualFile file) {
        // If the lookup gives null, the overload below throws NullPointerException.
        return putUserFile(UserData.getUserByToken(userToken), file);
    }

    public static VirtualFile putUserFile(User user, VirtualFile file) {
        checkInitialized();

        if (user == null) {
            throw new NullPointerException("The user cannot be empty.");
        }
        if (file == null) {
            throw new NullPointerException("The file cannot be empty.");
        }

        if (file.name == null || file.name.isEmpty()) {
            throw new IllegalArgumentException("The file name cannot be empty.");
        }
        if (file.pathAlias == null || file.pathAlias.isEmpty()) {
            file.pathAlias = "/";
        }

        // Splits at the last dot followed only by characters that are neither dots nor
        // backslashes: "a.tar.gz" gives ["a.tar", "gz"], ".bashrc" gives ["", "bashrc"], and
        // "notes." does not split, so no extension is found.
        String fRegex = "\\.(?=[^\\\\.]+$)";
        // A known extension overrides any type already on the file, while an unknown one keeps it;
        // an empty or null type then falls back to application/octet-stream.
        if (file.name.split(fRegex).length > 1 && MimeUtils.getMimeTypeForExtension(file.name.split(fRegex)[1]) != null) {
            String extension = file.name.split(fRegex)[1];
            file.type = MimeUtils.getMimeTypeForExtension(extension);
        }
        if (file.type == null || file.type.isEmpty()) {
            file.type = "application/octet-stream";
        }

        // Saving to a path that already exists updates the stored record instead of adding
        // another. The stored token and created date are kept, the new name, folder, type,
        // visibility and size are copied onto it, and other records at the same path are then
        // removed.
        if (containsUserFile(user, file.pathAlias + file.name)) {
            VirtualFile existingFile = getUserFile(user, file.pathAlias + file.name);
            if (existingFile != null) {
                existingFile.name = file.name;
                existingFile.pathAlias = file.pathAlias;
                existingFile.type = file.type;
                existingFile.isPublic = file.isPublic;
                existingFile.size = file.size;

                file = existingFile;
            }
            checkDuplicateUserFiles(file);
        }

        file.userToken = user.token();
        file.updated = new Date();
        files.set(file.token(), file);

        return file;
    }

    public static boolean containsUserFile(User user, String fullPathOrToken) {
        return containsUserFile(user, fullPathOrToken, false);
    }

    public static boolean containsUserFile(User user, String fullPathOrToken, boolean publicOnly) {
        // Matches by full path without recursion, or by file token; publicOnly limits hits to
        // public files.
        return getUserFiles(user, fullPathOrToken, 0, 0, false, publicOnly, true).size() > 0;
    }

    public static VirtualFile getUserFile(User user, String fullPathOrToken) {
        return getUserFile(user, fullPathOrToken, false);
    }

    public static VirtualFile getUserFile(User user, String fullPathOrToken, boolean publicOnly) {
        // Returns the first match in whatever order the map yields it, or null when nothing
        // matches.
        for (VirtualFile file : getUserFiles(user, fullPathOrToken, 0, 0, false, publicOnly, true)) {
            return file;
        }
        return null;
    }

    public static Collection<VirtualFile> getUserFiles(User user) {
        // noPaging is true, so the page and count arguments are ignored and every file of the user
        // is returned.
        return getUserFiles(user, null, 0, 10, false, false, true);
    }

    public static Collection<VirtualFile> getUserFiles(User user, String path) {
        return getUserFiles(user, path, 0, 0, true, false, true);
    }

    public static Collection<VirtualFile> getUserFiles(User user, String path, boolean publicOnly) {
        return getUserFiles(user, path, 0, 0, true, publicOnly, true);
    }

    /**
     * ORs the path filters with a second branch that reads path as a file token owned by the user,
     * so one string can name either. For "/docs/report.pdf" the first branch requires the
     * userToken, pathAlias "/docs/" and name "report.pdf". For "/docs/" the name is empty, so only
     * the folder is filtered.
     */
    public static Collection<VirtualFile> getUserFiles(User user, String path, int page, int count, boolean recursive, boolean publicOnly, boolean noPaging) {
        checkInitialized();

        List<Predicate> predicateList = new LinkedList<>();
        predicateList.add(Predicates.equal("userToken", user.token()));
        if (path != null && !path.isEmpty()) {
            String fileName = getFileName(path);
            String pathAlias = getPathAlias(path);
            if (!pathAlias.isEmpty()) {
                if (recursive) {
                    predicateList.add(new KeyStartsWithPredicate("pathAlias", pathAlias));
                } else {
                    predicateList.add(Predicates.equal("pathAlias", pathAlias));
                }
            }
            if (!fileName.isEmpty()) {
                predicateList.add(Predicates.equal("name", fileName));
            }
        }

        if (publicOnly) {
            predicateList.add(Predicates.equal("isPublic", true));
        }

        // Match either by path filters or by treating the path as a file token
        Predicate userFilesPredicate = Predicates.or(
                Predicates.and(predicateList.toArray(new Predicate[predicateList.size()])),
                Predicates.and(Predicates.equal("token", path), Predicates.equal("userToken", user.token()),
                        publicOnly ? Predicates.equal("isPublic", true) : Predicates.alwaysTrue())
        );

        if (noPaging) {
            return files.values(userFilesPredicate);
        } else {
            // For paging, a negative page becomes 0, count is capped at 100, and a count of 0 or
            // less becomes 10.
            int defaultPage = 0;
            if (page > -1) {
                defaultPage = page;
            }

            if (count > 100) {
                count = 100;
            }
            int defaultCount = 10;
            if (count > 0) {
                defaultCount = count;
            }

            final PagingPredicate pagingPredicate = new PagingPredicate(userFilesPredicate, new FileComparator(), defaultCount);
            Collection<VirtualFile> values = files.values(pagingPredicate);
            if (defaultCount > pagingPredicate.getPage()) {
                // The predicate starts at page 0 and is advanced one page at a time to the
                // requested page before the map is queried again. Page 2 with count 25 returns the
                // 51st to 75th files in FileComparator order.
                while (defaultPage > pagingPredicate.getPage()) {
                    pagingPredicate.nextPage();
                }
                values = files.values(pagingPredicate);
            }

            return values;
        }
    }

    /**
     * Returns the folder part of a path with a leading and trailing slash: "/docs/report.pdf"
     * gives "/docs/", "docs/" gives "/docs/", and a bare "report.pdf", which has no parent, gives
     * "/".
     */
    public static String getPathAlias(String fullPath) {
        String path = fullPath.trim();

        String alias;
        if (path.endsWith("/") || Paths.get(path).getParent() == null) {
            if (path.endsWith("/")) {
                Path mPath = Paths.get(path);
                alias = mPath.toString().replace("\\", "/");
            } else {
                alias = "/";
            }
        } else {
            Path mPath = Paths.get(path).getParent();
            alias = mPath.toString().replace("\\", "/");
        }

        if (!alias.startsWith("/")) {
            alias = "/" + alias;
        }

        if (!alias.endsWith("/")) {
            alias += "/";
        }

        // removeDotSegments resolves "." and ".." segments, so "/a/../b/x.txt" yields "/b/".
        return URIUtils.removeDotSegments(alias.trim());
    }

    @Deprecated
    public static String getFilename(String fullPath) {
        return getFileName(fullPath);
    }

    public static String getFileName(String fullPath) {
        // A path ending in a slash, or ".", names a folder and has no file name, so "" is
        // returned; otherwise the last path element is returned, trimmed.
        if (!fullPath.endsWith("/") && !fullPath.equals(".")) {
            return Paths.get(fullPath).getFileName().toString().trim();
        } else {
            return "";
        }
    }

    private static void checkInitialized() {
        if (cluster == null || files == null) {
            throw new RuntimeException("VirtualFileSystem has not been initialized!");
        }
    }

    private static void checkDuplicateUserFiles(VirtualFile file) {
        EntryObject e = new PredicateBuilder().getEntryObject();
        // Finds other records with the same owner, name and folder but a different token, so the
        // record just merged survives while the others are removed.
        Predicate predicate = e.get("userToken").equal(file.userToken).and(e.get("name").equal(file.name)).and(e.get("pathAlias").equal(file.pathAlias)).and(e.get("token").notEqual(file.token()));
        Collection<VirtualFile> duplicateFiles = files.values(predicate);

        if (duplicateFiles.size() > 0) {
            for (VirtualFile mFile : duplicateFiles) {
                files.remove(mFile.token());
            }
        }
    }

    public static boolean validatePublicFileToken(VirtualFile file, String publicFileToken) {
        return validatePublicFileToken(file.token(), publicFileToken);
    }

    public static boolean validatePublicFileToken(String fileToken, String publicFileToken) {
        // Returns true only when the token exists, points at this file and has not expired;
        // JsonObject entries without expires never expire. An expired token is removed on the
        // spot, while a token for another file is left in place.
        if (publicFileTokens.containsKey(publicFileToken)) {
            Object token = publicFileTokens.get(publicFileToken);
            // Tokens may be stored either as legacy JSON or as VirtualFileToken
            if (token instanceof JsonObject) {
                JsonObject decoded = (JsonObject) token;
                if (decoded.containsField("fileToken") && decoded.getString("fileToken").equals(fileToken)) {
                    if (decoded.containsField("expires")) {
                        long expires = decoded.getLong("expires");
                        if (new Date().getTime() < expires) {
                            return true;
                        } else {
                            publicFileTokens.remove(publicFileToken);
                            return false;
                        }
                    } else {
                        return true;
                    }
                }
            } else if (token instanceof VirtualFileToken) {
                VirtualFileToken decoded = (VirtualFileToken) token;
                if (decoded.fileToken.equals(fileToken)) {
                    if (new Date().getTime() < decoded.expires.getTime()) {
                        return true;
                    } else {
                        publicFileTokens.remove(publicFileToken);
                    }
                }
            }
        }

        return false;
    }

    public static void deletePublicFileToken(String publicFileToken) {
        publicFileTokens.remove(publicFileToken);
    }

    public static String generatePublicFileToken(VirtualFile file, long expiresInMinutes) {
        checkInitialized();

        VirtualFileToken newToken = new VirtualFileToken();
        newToken.fileToken = file.token();
        newToken.userToken = file.userToken;
        // Expiry is now plus the given minutes: 30 minutes adds 1,800,000 ms, and 0 makes expires
        // equal the creation instant, so later checks fail.
        newToken.expires = new Date(new Date().getTime()+TimeUnit.MINUTES.toMillis(expiresInMinutes));

        // The entry is keyed by the new token's own value, which is the value callers hand out and
        // validatePublicFileToken looks up.
        publicFileTokens.set(newToken.token(), newToken);
        return newToken.token();
    }
}
