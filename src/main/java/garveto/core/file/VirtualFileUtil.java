/*
 * Stores per-user file records in a cluster-wide persistent map keyed by file token, keeps the
 * file bytes in a separate file store, and issues expiring public access tokens kept in a second
 * persistent map. initialize must run before most methods, because they check the shared cluster
 * and map fields and throw otherwise. Writes go through putUserFile, which fills in the path alias
 * and MIME type, merges with any record already at the same path, and stores the record. Lookups
 * build Hazelcast predicates from a full path, or accept a file token instead. Deleting a file
 * also drops every public token that points at it.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VirtualFileUtil {

    private static Cluster cluster = null;
    private static IMap<String,VirtualFile> files = null;
    private static IMap<String,Object> publicFileTokens = null;
    private static VirtualFileStore fileStore = null;

    private VirtualFileUtil(){}

    /**
     * Sets the static state that every later call relies on; the two persistent maps are looked up
     * by name on the cluster.
     */
    protected static void initialize(Cluster cluster){
        VirtualFileUtil.cluster = cluster;
        fileStore = VirtualFileService.getFileStore();
        files = cluster.data().persistentMap("files");
        publicFileTokens = cluster.data().persistentMap("files.public.tokens2");
    }

    /**
     * A null result from the store becomes an empty buffer, so callers never get null here.
     */
    public static Buffer readFileData(VirtualFile file){
        checkInitialized();

        Buffer tmpData = fileStore.readRawData(file);

        if(tmpData == null){
            tmpData = new Buffer();
        }

        return tmpData;
    }

    public static VirtualFile writeFileData(VirtualFile file,byte[] data){
        return writeFileData(file,new Buffer(data));
    }

    /**
     * The record is saved before the bytes are written because putUserFile may swap in an existing
     * record with a different token; the bytes must be stored under the returned record so they
     * stay with it.
     */
    public static VirtualFile writeFileData(VirtualFile file,Buffer data){
        checkInitialized();

        file.size = data.length();

        file = putUserFile(file.userToken,file);

        fileStore.writeRawData(file, data);

        return file;
    }

    public static boolean deleteUserFile(User user, VirtualFile file){
        return deleteUserFile(user.token(),file.token());
    }

    public static boolean deleteUserFile(User user, String fileToken){
        return deleteUserFile(user.token(),fileToken);
    }

    public static boolean deleteUserFile(String userToken, VirtualFile file){
        return deleteUserFile(userToken,file.token());
    }

    /**
     * Only the owner can delete. A missing token or another user's file returns false and nothing
     * is removed. Empty arguments throw instead of returning false.
     */
    public static boolean deleteUserFile(String userToken, String fileToken){
        checkInitialized();

        if(userToken == null || userToken.isEmpty()){
            throw new NullPointerException("The user cannot be empty.");
        }

        if(fileToken == null || fileToken.isEmpty()){
            throw new NullPointerException("The file cannot be empty.");
        }

        if(files.containsKey(fileToken)) {

            VirtualFile file = files.get(fileToken);

            if (file.userToken.equals(userToken)) {

                files.remove(fileToken);

                // Public tokens are found by their fileToken attribute, so every shared link to
                // this file stops working once the record is gone.
                EntryObject e = new PredicateBuilder().getEntryObject();
                Predicate temporaryFiles = e.get("fileToken").equal(fileToken);

                for(String temporary : publicFileTokens.keySet(temporaryFiles)){
                    publicFileTokens.remove(temporary);
                }

                return true;
            }
        }

        return false;
    }

    public static VirtualFile putUserFile(String userToken,VirtualFile file){
        return putUserFile(UserData.getUserByToken(userToken),file);
    }

    /**
     * A file name is required. The MIME type comes from the name's last extension if MimeUtils
     * knows it, otherwise from the type already set, with application/octet-stream as the
     * fallback.
     */
    public static VirtualFile putUserFile(User user,VirtualFile file){

        checkInitialized();

        if(user == null){
            throw new NullPointerException("The user cannot be empty.");
        }

        if(file == null) {
            throw new NullPointerException("The file cannot be empty.");
        }

        if(file.name == null || file.name.isEmpty()){
            throw new RuntimeException("The file name cannot be empty.");
        }

        if(file.pathAlias == null || file.pathAlias.isEmpty()){
            file.pathAlias = "/";
        }

        // Splits at the last dot only, so "report.tar.gz" becomes "report.tar" and "gz", while
        // "README" stays in one piece and gets no type from its name.
        String fRegex = "\\.(?=[^\\\\.]+$)";

        if(file.name.split(fRegex).length > 1 && MimeUtils.getMimeTypeForExtension(file.name.split(fRegex)[1]) != null){
            String extension = file.name.split(fRegex)[1];

            file.type = MimeUtils.getMimeTypeForExtension(extension);
        }

        if(file.type == null || file.type.isEmpty()){
            file.type = "application/octet-stream";
        }

        // Saving to a path that already holds a file updates that record in place, so its token is
        // kept; the new record's token is dropped.
        if(containsUserFile(user,file.pathAlias + file.name)) {
            VirtualFile existingFile = getUserFile(user,file.pathAlias + file.name);

            if (existingFile != null) {
                existingFile.name = file.name;
                existingFile.pathAlias = file.pathAlias;
                existingFile.type = file.type;
                existingFile.isPublic = file.isPublic;
                existingFile.size = file.size;

                file = existingFile;
            }

            // Removes any other records with the same owner, name and path, so one path keeps a
            // single record.
            checkDuplicateUserFiles(file);
        }

        file.userToken = user.token();
        file.updated = new Date();

        files.set(file.token(),file);

        return file;
    }

    public static boolean containsUserFile(User user, String fullPathOrToken) {
        return containsUserFile(user,fullPathOrToken,false);
    }

    /**
     * Runs an unpaged query and reports whether it matched anything; the argument may be a full
     * path or a file token.
     */
    public static boolean containsUserFile(User user, String fullPathOrToken,boolean publicOnly) {
        return getUserFiles(user, fullPathOrToken,0,0,false,publicOnly,true).size() > 0;
    }

    public static VirtualFile getUserFile(User user, String fullPathOrToken) {
        return getUserFile(user,fullPathOrToken,false);
    }

    /**
     * Returns the first match, or null when nothing matches; the order of an unpaged result is not
     * set here.
     */
    public static VirtualFile getUserFile(User user, String fullPathOrToken,boolean publicOnly) {
        Iterator<VirtualFile> iterator = getUserFiles(user, fullPathOrToken,0,0,false,publicOnly,true).iterator();

        if(iterator.hasNext()){
            return iterator.next();
        }

        return null;
    }

    /**
     * noPaging is true, so the page and count of 10 given here have no effect and every file of
     * the user is returned.
     */
    public static Collection<VirtualFile> getUserFiles(User user) {
        return getUserFiles(user,null,0,10,false,false,true);
    }

    public static Collection<VirtualFile> getUserFiles(User user, String path) {
        return getUserFiles(user, path,0,0,true,false,true);
    }

    public static Collection<VirtualFile> getUserFiles(User user, String path,boolean publicOnly) {
        return getUserFiles(user, path,0,0,true,publicOnly,true);
    }

    /**
     * Combines the owner filter with optional path, name and public filters. It ORs in a match on
     * the file token for the same owner, so a token passed as path also works. With recursive set,
     * the path alias must only start with the given alias, so "/docs/" also matches "/docs/old/".
     */
    public static Collection<VirtualFile> getUserFiles(User user, String path,int page,int count,boolean recursive,boolean publicOnly,boolean noPaging) {

        checkInitialized();

        List<Predicate> predicateList = new LinkedList<>();
        predicateList.add(Predicates.equal("userToken", user.token()));

        if(path != null && !path.isEmpty()) {
            String fileName = getFilename(path);
            String pathAlias = getPathAlias(path);

            if(!pathAlias.isEmpty()) {
                if (recursive) {
                    predicateList.add(new KeyStartsWithPredicate("pathAlias", pathAlias));
                } else {
                    predicateList.add(Predicates.equal("pathAlias", pathAlias));
                }
            }

            if(!fileName.isEmpty()){
                predicateList.add(Predicates.equal("name", fileName));
            }
        }

        if(publicOnly){
            predicateList.add(Predicates.equal("isPublic", true));
        }

        Predicate userFilesPredicate = Predicates.or(
                Predicates.and(predicateList.toArray(new Predicate[predicateList.size()])),
                Predicates.and(
                        Predicates.equal("token", path),
                        Predicates.equal("userToken", user.token())
                )
        );

        if(noPaging){
            return files.values(userFilesPredicate);
        }

        // The page is clamped to at least 0 and the page size to at most 100 before the paging
        // predicate is built.
        if(page < 0){
            page = 0;
        }

        if(count > 100){
            count = 100;
        }

        PagingPredicate pagingPredicate = new PagingPredicate(userFilesPredicate, new FileComparator(), count);

        Collection<VirtualFile> values = files.values(pagingPredicate);

        // The paging predicate starts at page 0 and is advanced one page at a time until it
        // reaches the requested page, then the map is queried again for that page.
        if (count > pagingPredicate.getPage()) {
            while (page > pagingPredicate.getPage()) {
                pagingPredicate.nextPage();
            }

            values = files.values(pagingPredicate);
        }

        return values;
    }

    /**
     * Turns a path into a directory alias that starts and ends with "/": "/docs/a.txt" gives
     * "/docs/", "docs/" gives "/docs/", and "a.txt" with no parent gives "/". Backslashes from the
     * platform path are turned into forward slashes.
     */
    public static String getPathAlias(String fullPath){
        String path = fullPath.trim();
        String alias;

        if(!path.endsWith("/") && Paths.get(path).getParent() != null) {
            Path mPath = Paths.get(path).getParent();
            alias = mPath.toString().replace("\\","/");
        }else if(path.endsWith("/")){
            Path mPath = Paths.get(path);
            alias = mPath.toString().replace("\\","/");
        }else{
            alias = "/";
        }

        if(!alias.startsWith("/")){
            alias = "/" + alias;
        }

        if(!alias.endsWith("/")){
            alias = alias + "/";
        }

        return URIUtils.removeDotSegments(alias.trim());
    }

    /**
     * Returns the last path segment after dot segments are removed, for example "a.txt" for
     * "/docs/a.txt", and "" for a directory path ending in "/".
     */
    public static String getFilename(String fullPath){
        String path = URIUtils.removeDotSegments(fullPath.trim());

        if(path.endsWith("/") || path.equals(".")){
            return "";
        }

        return Paths.get(path).getFileName().toString().trim();
    }

    private static void checkInitialized(){
        if(cluster == null || files == null){
            throw new RuntimeException("VirtualFileUtil has not been initialized!");
        }
    }

    /**
     * Matches records of the same owner, name and path alias whose token differs from this one,
     * and deletes them from the map.
     */
    private static void checkDuplicateUserFiles(VirtualFile file) {
        EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate predicate = e.get("userToken").equal(file.userToken)
                .and(e.get("name").equal(file.name))
                .and(e.get("pathAlias").equal(file.pathAlias))
                .and(e.get("token").notEqual(file.token()));

        Collection<VirtualFile> duplicateFiles = files.values(predicate);

        if (duplicateFiles.size() > 0) {
            for (VirtualFile mFile : duplicateFiles) {
                files.remove(mFile.token());
            }
        }
    }

    public static boolean validatePublicFileToken(VirtualFile file,String publicFileToken){
        return validatePublicFileToken(file.token(),publicFileToken);
    }

    /**
     * Two stored forms are accepted. A JsonObject token is valid when its fileToken matches, and
     * never expires if it has no expires field. A VirtualFileToken must match and be unexpired. An
     * expired token is removed from the map when it is checked. Unknown keys and other stored
     * types return false.
     */
    public static boolean validatePublicFileToken(String fileToken,String publicFileToken){

        if(publicFileTokens.containsKey(publicFileToken)){
            Object token = publicFileTokens.get(publicFileToken);

            if(token instanceof JsonObject){
                JsonObject decoded = (JsonObject) token;

                if(decoded.containsField("fileToken") && decoded.getString("fileToken").equals(fileToken)){

                    if(decoded.containsField("expires")){

                        long expires = decoded.getLong("expires");

                        if(new Date().getTime() < expires){
                            return true;
                        }else{
                            publicFileTokens.remove(publicFileToken);
                            return false;
                        }
                    }

                    return true;
                }

                return false;
            }

            if(token instanceof VirtualFileToken) {
                VirtualFileToken decoded = (VirtualFileToken) token;

                if (decoded.fileToken.equals(fileToken)) {

                    if (new Date().getTime() < decoded.expires.getTime()) {
                        return true;
                    } else {
                        publicFileTokens.remove(publicFileToken);
                    }
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    public static void deletePublicFileToken(String publicFileToken){
        publicFileTokens.remove(publicFileToken);
    }

    /**
     * The expiry is now plus the given minutes, for example 30 minutes adds 1,800,000 ms. The
     * returned string is the key used in the token map.
     */
    public static String generatePublicFileToken(VirtualFile file, long expiresInMinutes){
        checkInitialized();

        VirtualFileToken newToken = new VirtualFileToken();
        newToken.fileToken = file.token();
        newToken.userToken = file.userToken;
        newToken.expires = new Date(new Date().getTime() + TimeUnit.MINUTES.toMillis(expiresInMinutes));

        publicFileTokens.set(newToken.token(),newToken);

        return newToken.token();
    }
}
