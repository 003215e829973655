/*
 * Serves the file API under /files: listing, metadata, raw data, download and delete for the
 * acting user, uploads by PUT or POST, and a /files/public family that reads files through a named
 * public user. handleUnauthorized returns true for session-less GET data or download calls
 * carrying a valid access_token (or any token in debug mode), and for public_user requests naming
 * an existing user. handleAuthorized may then swap the acting user for the file's owner or for the
 * named public user. It builds a fresh RouteMatcher per request and registers the owner routes
 * unless a public_user was resolved. It then lets an upload claim the request, registers the
 * public routes and dispatches. Storage, lookup and ownership checks go through VirtualFileSystem
 * and the configured VirtualFileStore.
 */
package garveto.core.services.api.routers;

import garveto.core.data.User;
import garveto.core.data.UserData;
import garveto.core.file.VirtualFile;
import garveto.core.file.VirtualFileService;
import garveto.core.file.VirtualFileStore;
import garveto.core.file.VirtualFileSystem;
import garveto.core.file.stores.AmazonS3Store;

import io.jsync.MultiMap;
import io.jsync.buffer.Buffer;
import io.jsync.http.HttpServerRequest;
import io.jsync.http.RouteMatcher;
import io.jsync.json.JsonArray;
import io.jsync.json.JsonObject;
import io.jsync.utils.URIUtils;

import java.util.Collection;

public class FilesHandler extends ApiHandler {

  @Override
  public void handleAuthorized(HttpServerRequest request, User user) {
    // Set only when public_user resolves to a real user; it skips the owner routes and upload
    // handling, so such a request can only reach the /files/public routes.
    boolean publicFileRequest = false;
    // The caller's own rights, kept before a public_user or access_token request acts as another user
    boolean callerAdmin = user != null && user.admin;
    // Collapses "." and ".." segments before any regex match, e.g. "/files/./public" becomes
    // "/files/public"; an empty result is treated as the root "/".
    String fixedPath = URIUtils.removeDotSegments(request.path());
    String path = (fixedPath.isEmpty()) ? "/" : fixedPath;

    if (request.params().contains("access_token") &&
        path.matches("/files/([a-f0-9]+)/(data|download)(/)?") &&
        request.method().equals("GET")) {

      String accessToken = request.params().get("access_token");
      // Taken from the raw request path, which splits as ["", "files", token, ...], so index 2 is
      // the token, e.g. "/files/ab12/data" gives "ab12".
      String fileToken = request.path().split("/")[2];

      // A valid access token lets the request act as the file's owner
      if (VirtualFileSystem.validatePublicFileToken(fileToken, accessToken) ||
          cluster().config().isDebug()) {
        // If the token is not in the persistent "files" map, or the file has no owner token, user
        // stays as the authenticated caller, which may be null.
        if (cluster().data().persistentMap("files").containsKey(fileToken)) {
          VirtualFile file = (VirtualFile)
              cluster().data().persistentMap("files").get(fileToken);
          if (file.userToken != null) {
            user = (User) users().get(file.userToken);
          }
        }
      }
    } else if (request.params().contains("public_user") &&
        path.matches("^/files/public(/)?$|^/files/public/([a-f0-9]+)(/(data|download))?(/)?$")) {

      // The name is trimmed. An unknown name leaves both user and the flag unchanged, so the
      // request falls through to the owner routes as the caller.
      User newUser = UserData.getUserByUsername(request.params().get("public_user").trim());
      if (newUser != null) {
        user = newUser;
        publicFileRequest = true;
      }
    }


    // A new matcher is built on every request; paths that no route matches get defaultResponse.
    RouteMatcher matcher = new RouteMatcher();
    matcher.noMatch(event -> defaultResponse(event));

    // Effectively-final copy for the lambdas, holding the user after any access_token or
    // public_user swap.
    User finalUser = user;

    if (!publicFileRequest) {
      matcher.getWithRegEx("^/files(/)?$", event -> {
        // Negative page or count values are ignored and the defaults kept; a non-numeric value
        // makes Integer.parseInt throw. Count is capped afterwards, e.g. count=500 becomes 100 and
        // count=-3 stays 10, while count=0 passes through.
        int page = 0;
        if (event.params().contains("page") &&
            Integer.parseInt(event.params().get("page")) > -1) {
          page = Integer.parseInt(event.params().get("page"));
        }

        int count = 10;
        if (event.params().contains("count") &&
            Integer.parseInt(event.params().get("count")) > -1) {
          count = Integer.parseInt(event.params().get("count"));
        }
        if (count > 100) {
          count = 100;
        }

        Collection<VirtualFile> values = null;

        // Without path or name the listing is unfiltered. Otherwise the two are concatenated, e.g.
        // path "/docs/" and name "a.txt" give "/docs/a.txt", and recursion is on only for the
        // exact value "true".
        if (!event.params().contains("path") && !event.params().contains("name")) {
          values = VirtualFileSystem.getUserFiles(finalUser, null, page, count, false, false, false);
        } else {
          String filePath = "";
          if (event.params().contains("path")) {
            filePath = event.params().get("path");
          }

          if (event.params().contains("name")) {
            filePath += event.params().get("name");
          }

          values = VirtualFileSystem.getUserFiles(finalUser, filePath, page, count,
              event.params().contains("recursive") && event.params().get("recursive").equals("true"),
              false, false);
        }

        JsonArray allFiles = new JsonArray();
        // Only files owned by the acting user are kept, unless that user is an admin. Non-admins
        // lose userToken, and data is dropped from every entry.
        for (VirtualFile file : values) {
          JsonObject nFile = file.toJson();
          if (file.userToken.equals(finalUser.token()) || finalUser.admin) {
            if (!finalUser.admin) {
              nFile.removeField("userToken");
            }

            nFile.removeField("data");
            allFiles.add(nFile);
          }
        }

        event.response().setContentType("application/json");
        event.response().setStatusCode(200);
        event.response().end(allFiles.encode(false));
      });

      matcher.getWithRegEx("^/files/([a-f0-9]+)(/)?$", event -> {
        // Uses the normalized path captured outside the lambda; index 2 is the token segment.
        String fileToken = path.split("/")[2];

        if (VirtualFileSystem.containsUserFile(finalUser, fileToken)) {
          VirtualFile file = VirtualFileSystem.getUserFile(finalUser, fileToken);
          JsonObject responseScript = file.toJson();
          // Metadata goes back without the username and data fields.
          responseScript.removeField("username");
          responseScript.removeField("data");

          event.response().setContentType("application/json");
          event.response().setStatusCode(200);
          event.response().end(responseScript.encode(false));
        } else {
          errorResponse(event, "File not found", "We could not find a file with this token.", 404);
        }
      });

      matcher.getWithRegEx("^/files/([a-f0-9]+)/data(/)?$", event -> {
        String fileToken = path.split("/")[2];

        if (VirtualFileSystem.containsUserFile(finalUser, fileToken)) {
          VirtualFile file = VirtualFileSystem.getUserFile(finalUser, fileToken);
          Buffer rawData = VirtualFileSystem.readFileData(file);

          // The sandbox policy makes browsers render the served bytes in an isolated origin with
          // scripts disabled, since the content type comes from the stored file.
          event.response().headers().set("Content-Security-Policy", "sandbox");
          event.response().setContentType(file.type);
          event.response().setStatusCode(200);
          event.response().end(rawData);
        } else {
          errorResponse(event, "File not found", "We could not find a file with this token.", 404);
        }
      });

      matcher.getWithRegEx("^/files/([a-f0-9]+)/download(/)?$", event -> {
        String fileToken = path.split("/")[2];

        if (VirtualFileSystem.containsUserFile(finalUser, fileToken)) {
          VirtualFile file = VirtualFileSystem.getUserFile(finalUser, fileToken);

          // Uses the recorded size; files over 500000 bytes switch to chunked transfer before
          // anything is written.
          if (file.size > 500000) {
            event.response().setChunked(true);
          }

          event.response().headers().set("Content-disposition", "attachment; filename=" + file.name);
          event.response().setContentType(file.type);
          event.response().setStatusCode(200);

          VirtualFileStore fileStore = VirtualFileService.getFileStore();
          // A present and valid local cache is preferred. For the S3 store the cached file is sent
          // straight from disk, and only if that send fails is the data read through
          // VirtualFileSystem and written instead.
          if (fileStore.cachedLocally(file) && fileStore.validateLocalCache(file)) {
            if (fileStore instanceof AmazonS3Store) {
              AmazonS3Store s3Store = (AmazonS3Store) fileStore;
              String cachePath = s3Store.getLocalCachedPath(file);
              request.response().sendFile(cachePath, result -> {
                if (!result.succeeded()) {
                  Buffer fileData = VirtualFileSystem.readFileData(file);

                  // Checked again on the bytes actually read, because the recorded size may not
                  // match them.
                  if (fileData.length() > 500000) {
                    event.response().setChunked(true);
                  }
                  event.response().end(fileData);
                }
              });
            } else {
              Buffer fileData = fileStore.readCachedData(file);

              if (fileData.length() > 500000) {
                event.response().setChunked(true);
              }

              event.response().end(fileData);
            }
          } else {
            // With no valid cache the whole file is read into memory through VirtualFileSystem.
            Buffer fileData = VirtualFileSystem.readFileData(file);

            if (fileData.length() > 500000) {
              event.response().setChunked(true);
            }

            event.response().end(fileData);
          }


        } else {
          errorResponse(event, "File not found", "We could not find a file with this token.", 404);
        }
      });

      matcher.deleteWithRegEx("^/files/([a-f0-9]+)(/)?$", event -> {
        String fileToken = path.split("/")[2];

        // A successful delete answers 204 with no body; a null user or a token the user does not
        // hold answers 404.
        if (finalUser != null && fileToken != null) {
          if (VirtualFileSystem.containsUserFile(finalUser, fileToken)) {
            VirtualFileSystem.deleteUserFile(finalUser, fileToken);
            event.response().setStatusCode(204);
            event.response().end();
            return;
          }
        }

        errorResponse(event, "File not found", "We could not find a file with this token.", 404);
      });

      // Tried after the owner routes are registered but before dispatch; when it claims a PUT or
      // POST to /files the method returns, and handleUpload owns the response.
      if (handleUpload(user, request)) {
        return;
      }
    }


    // Public listing: publicUser defaults to the acting user and can be overridden again by
    // public_user, with true passed as the sixth argument. An entry is kept if publicUser owns it,
    // the original caller is an admin, or the file is public. Unlike the owner listing, data is
    // left in each entry.
    matcher.getWithRegEx("^/files/public(/)?$", event -> {
      int page = 0;
      if (event.params().contains("page") &&
          Integer.parseInt(event.params().get("page")) > -1) {
        page = Integer.parseInt(event.params().get("page"));
      }

      int count = 10;
      if (event.params().contains("count") &&
          Integer.parseInt(event.params().get("count")) > -1) {
        count = Integer.parseInt(event.params().get("count"));
      }
      if (count > 100) {
        count = 100;
      }

      Collection<VirtualFile> values = null;

      User publicUser = finalUser;
      if (event.params().contains("public_user")) {
        User newUser = UserData.getUserByUsername(event.params().get("public_user").trim());
        if (newUser != null) {
          publicUser = newUser;
        }
      }

      if (!event.params().contains("path") && !event.params().contains("name")) {
        values = VirtualFileSystem.getUserFiles(publicUser, null, page, count, false, true, false);
      } else {
        String filePath = "";
        if (event.params().contains("path")) {
          filePath = event.params().get("path");
        }

        if (event.params().contains("name")) {
          filePath += event.params().get("name");
        }

        values = VirtualFileSystem.getUserFiles(publicUser, filePath, page, count,
            event.params().contains("recursive") && event.params().get("recursive").equals("true"),
            true, false);
      }

      JsonArray allFiles = new JsonArray();

      // Guards the loop in case getUserFiles returns null.
      if (values != null) {
        for (VirtualFile file : values) {
          JsonObject nFile = file.toJson();
          if (file.userToken.equals(publicUser.token()) || callerAdmin ||
              file.isPublic) {
            if (!callerAdmin) {
              nFile.removeField("userToken");
            }

            allFiles.add(nFile);
          }
        }
      }

      event.response().setContentType("application/json");
      event.response().setStatusCode(200);
      event.response().end(allFiles.encode(false));
    });

    matcher.getWithRegEx("^/files/public/([a-f0-9]+)(/)?$", event -> {
      User publicUser = finalUser;
      if (event.params().contains("public_user")) {
        User newUser = UserData.getUserByUsername(event.params().get("public_user").trim());
        if (newUser != null) {
          publicUser = newUser;
        }
      }

      // Index 3 because of the extra "public" segment: "/files/public/ab12/data" splits as ["",
      // "files", "public", "ab12", "data"].
      String fileToken = path.split("/")[3];

      // Public lookups use the three-argument containsUserFile with true. userToken is stripped
      // unless the original caller is an admin.
      if (VirtualFileSystem.containsUserFile(publicUser, fileToken, true)) {
        VirtualFile file = VirtualFileSystem.getUserFile(publicUser, fileToken);
        JsonObject responseScript = file.toJson();
        responseScript.removeField("username");
        responseScript.removeField("data");
        if (!callerAdmin) {
          responseScript.removeField("userToken");
        }

        event.response().setContentType("application/json");
        event.response().setStatusCode(200);
        event.response().end(responseScript.encode(false));
      } else {
        errorResponse(event, "File not found", "We could not find a file with this token.", 404);
      }
    });

    matcher.getWithRegEx("^/files/public/([a-f0-9]+)/data(/)?$", event -> {
      User publicUser = finalUser;
      if (event.params().contains("public_user")) {
        User newUser = UserData.getUserByUsername(event.params().get("public_user").trim());
        if (newUser != null) {
          publicUser = newUser;
        }
      }

      String fileToken = path.split("/")[3];

      if (VirtualFileSystem.containsUserFile(publicUser, fileToken, true)) {
        VirtualFile file = VirtualFileSystem.getUserFile(publicUser, fileToken);
        Buffer rawData = VirtualFileSystem.readFileData(file);

        event.response().headers().set("Content-Security-Policy", "sandbox");
        event.response().setContentType(file.type);
        event.response().setStatusCode(200);
        event.response().end(rawData);
      } else {
        errorResponse(event, "File not found", "We could not find a file with this token.", 404);
      }
    });

    matcher.getWithRegEx("^/files/public/([a-f0-9]+)/download(/)?$", event -> {
      User publicUser = finalUser;
      if (event.params().contains("public_user")) {
        User newUser = UserData.getUserByUsername(event.params().get("public_user").trim());
        if (newUser != null) {
          publicUser = newUser;
        }
      }

      String fileToken = path.split("/")[3];

      if (VirtualFileSystem.containsUserFile(publicUser, fileToken, true)) {
        VirtualFile file = VirtualFileSystem.getUserFile(publicUser, fileToken);
        // Unlike the owner download, this reads the whole file in one buffer, with no cache lookup
        // and no chunking.
        Buffer fileData = VirtualFileSystem.readFileData(file);

        event.response().headers().set("Content-disposition", "attachment; filename=" + file.name);
        event.response().setContentType(file.type);
        event.response().setStatusCode(200);
        event.response().end(fileData);
      } else {
        errorResponse(event, "File not found", "We could not find a file with this token.", 404);
      }
    });

    matcher.handle(request);

  }

  /**
   * Returns false for anything other than PUT or POST on /files, judged from the raw path, so
   * routing continues. Otherwise it returns true and answers the request itself once the body has
   * been fully received.
   */
  private boolean handleUpload(User user, HttpServerRequest request) {
    cluster().logger().info("Handling File Upload: " + request);
    if (!request.path().matches("^/files(/)?$") || !request.method().matches("PUT|POST"))
      return false;

    MultiMap headers = request.headers();
    String fileName = headers.get("X-File-Name");
    long fileSize = 0;
    // Optional header; when absent the declared size stays 0, and a non-numeric value makes
    // Long.parseLong throw.
    if (headers.get("X-File-Size") != null) {
      fileSize = Long.parseLong(headers.get("X-File-Size"));
    }
    String pathAlias = headers.get("X-Path-Alias");
    String isPublic = headers.get("X-Is-Public");
    String contentType = headers.get("X-File-Content-Type");

    // A POST needs both X-File-Name and X-Path-Alias or gets an empty 405. A PUT may omit them.
    if (((fileName == null || fileName.isEmpty()) || (pathAlias == null || pathAlias.isEmpty())) &&
        request.method().equals("POST")) {
      request.response().setStatusCode(405);
      request.response().end();
      return true;
    }

    Buffer fileBuffer = new Buffer();

    // The whole body is accumulated in one in-memory Buffer until the end handler runs.
    request.dataHandler(fileBuffer::appendBuffer);

    long finalFileSize = fileSize;
    request.endHandler(useless -> {
      try {
        // A PUT with X-Existing-File-Token updates that file, overwriting name, alias and isPublic
        // only when their headers are non-empty, and answers 404 if the user does not hold it. A
        // POST, or a PUT without a token, creates a new VirtualFile.
        String token = headers.get("X-Existing-File-Token");

        VirtualFile file = null;
        if (token != null && !token.isEmpty() && request.method().equals("PUT")) {
          if (!VirtualFileSystem.containsUserFile(user, token)) {
            errorResponse(request, "File not found", "We could not find a file with this token.", 404);
            return;
          }
          file = VirtualFileSystem.getUserFile(user, token);

          if (fileName != null && !fileName.isEmpty()) {
            file.name = fileName;
          }

          if (pathAlias != null && !pathAlias.isEmpty()) {
            file.pathAlias = pathAlias;
          }

          if (isPublic != null && !isPublic.isEmpty()) {
            file.isPublic = Boolean.parseBoolean(isPublic);
          }
        } else {
          file = new VirtualFile();
          file.name = fileName;
          file.pathAlias = pathAlias;

          if (isPublic != null && !isPublic.isEmpty()) {
            file.isPublic = Boolean.parseBoolean(isPublic);
          }
        }

        // The uploader becomes the owner, for new files and for updates alike.
        file.userToken = user.token();
        // Both branches yield the received length: the declared size is used only when it equals
        // it, e.g. a header of 1000 with 998 bytes received gives 998.
        if (finalFileSize == fileBuffer.length()) {
          file.size = finalFileSize;
        } else {
          file.size = fileBuffer.length();
        }

        // The type changes only when the header is sent, so an update without it keeps the stored
        // type.
        if (contentType != null) {
          file.type = contentType;
        }

        // The returned file from writeFileData is what gets encoded into the 201 response.
        file = VirtualFileSystem.writeFileData(file, fileBuffer);
        JsonObject responseFile = file.toJson();

        request.response().setContentType("application/json");
        request.response().setStatusCode(201);
        request.response().end(responseFile.encode(false));

      } catch (Exception e) {
        e.printStackTrace();
        request.response().setContentType("application/json");
        request.response().setStatusCode(500);
        request.response().end(new JsonObject().putString("error",
            e.getMessage()).encode());
      }
    });

    return true;
  }

  @Override
  public boolean handleUnauthorized(HttpServerRequest request) {
    if (request.params().contains("access_token") &&
        request.path().matches("/files/([a-f0-9]+)/(data|download)(/)?") &&
        request.method().equals("GET")) {

      String accessToken = request.params().get("access_token");
      String fileToken = request.path().split("/")[2].trim();

      if (VirtualFileSystem.validatePublicFileToken(fileToken, accessToken)) {
        return true;
      } else if (cluster().config().isDebug()) {
        return true;
      }
    } else if (request.params().contains("public_user") &&
        request.path().matches("^/files/public(/)?$|^/files/public/([a-f0-9]+)(/(data|download))?(/)?$")) {

      User newUser = UserData.getUserByUsername(request.params().get("public_user").trim());
      if (newUser != null) {
        return true;
      }
    }

    return false;
  }
}
