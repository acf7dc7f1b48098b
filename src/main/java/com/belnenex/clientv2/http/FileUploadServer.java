/*
 * Runs an embedded NanoHTTPD server behind a browser file manager: it serves web page assets, JSON
 * folder listings, byte ranges of files on external storage, and multipart uploads into storage.
 * serve strips the leading slash from the path and routes by method and path to handleFileList,
 * handleStaticFile or handleUpload. Listing, upload and asset requests are refused while
 * GlobalState.fileAccessible is false. Each disk path a handler opens, lists or writes is checked
 * with isInsideFolder against a storage root after canonicalization. Listings are serialized with
 * the shared Gson instance.
 */
package com.belnenex.clientv2.http;

import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import com.belnenex.clientv2.GlobalState;
import com.belnenex.util.FileUtils;
import com.belnenex.util.QrCodeParser;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileUploadServer extends NanoHTTPD {

    private final AssetManager assets;

    private Gson gson = new Gson();

    /**
     * Listening starts inside the constructor, so a constructed instance is already serving; a
     * port that is already in use surfaces as the IOException.
     */
    public FileUploadServer(AssetManager assets, int port) throws IOException {
        super(port);
        this.assets = assets;
        this.start(SOCKET_READ_TIMEOUT, false);
        Log.i("Xus-FileUploader", String.format(java.util.Locale.ENGLISH, "Serving at 0.0.0.0:%d", port));
    }


    @Override
    public Response serve(IHTTPSession session) {
        String remoteAddr = session.getRemoteIpAddress();
        // NanoHTTPD URIs start with "/", so "/list.json" becomes "list.json" and the bare root
        // becomes the empty string.
        String uri = session.getUri().substring(1);
        Method method = session.getMethod();
        String queries = session.getQueryParameterString();

        Log.i("Xus-FileUploader", String.format(Locale.getDefault(), "[%s]%s %s | %s",
                method, uri, TextUtils.isEmpty(queries) ? "" : queries, remoteAddr));
        Response response = null;
        switch (method) {
            case GET:
                // A root request is served as the page entry point, which is later resolved to
                // mobileweb/index.html in the assets.
                if(uri.equalsIgnoreCase("")) {
                    uri = "index.html";
                }
                if (uri.startsWith("list.json")) {
                    // The flag is read on every request, so toggling it takes effect on the next
                    // call without a restart.
                    if (!GlobalState.fileAccessible) {
                        return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Sorry, but you're not allowed to visit");
                    }
                    response = handleFileList(session, queries);
                } else {
                    response = handleStaticFile(session, uri);
                }
                break;
            case POST:
                if (uri.equals("upload")) {
                    if (!GlobalState.fileAccessible) {
                        return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Sorry, but you're not allowed to visit");
                    }
                    response = handleUpload(session);
                } else {
                    response = newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Invalid post method with path:" + uri);
                }
                break;
            default:
                response = newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Invalid method:" + method.toString());
                break;
        }
        return response;
    }

    /**
     * parseBody stores each uploaded part in a temporary file and puts its path into files under
     * the form field name, and the part must be named "file". The target is path/filename: path
     * "/storage/emulated/0/Download" with filename "a.jpg" gives
     * "/storage/emulated/0/Download/a.jpg". It must resolve inside external storage before the
     * temporary file is moved there.
     */
    public Response handleUpload(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            e.printStackTrace();
        }

        Map<String, List<String>> params = session.getParameters();
        String filename = params.get("filename").get(0);
        String size = params.get("size").get(0);
        String path = params.get("path").get(0);

        String srcPath = files.get("file");
        if (srcPath == null || srcPath.isEmpty()) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "File is not exist");
        }

        File srcFile = new File(srcPath);
        File targetFile = new File(String.format(Locale.ENGLISH, "%s/%s", path, filename));
        if (!isInsideFolder(Environment.getExternalStorageDirectory(), targetFile)) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Invalid path to store");
        }
        if (!FileUtils.moveFile(srcFile, targetFile)) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Upload failed");
        }

        // size is only logged; it is not checked against the received file.
        Log.i("Xus-FileUploader", String.format(Locale.ENGLISH, "upload file, name:%s, size:%s, path to store:%s, file exist=%s",
                filename, size, path, srcFile.exists()));
        return newFixedLengthResponse(Response.Status.OK, "text/plain", "OK");
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links, so
     * "/storage/emulated/0/../../data" counts as outside. The base gets a trailing separator
     * before the prefix test: with base "/storage/emulated/0", "/storage/emulated/0/abc" passes,
     * while "/storage/emulated/0abc" and the base itself fail. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Expects exactly one non-empty path parameter, such as "path=/storage/emulated/0/DCIM". A
     * missing, repeated or empty one gives 400.
     */
    public Response handleFileList(IHTTPSession session, String query) {
        Map<String, List<String>> params = null;
        try {
            params = QrCodeParser.parseMultiValueQuery(query == null ? "" : query);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Fail to parse queries");
        }
        List<String> paths = params.get("path");
        if (paths == null) {
            //path key was not found
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "query path is unset");
        }

        if (paths.size() != 1) {
            //found more than one path key
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "unexpected path size:" + paths.size());
        }

        String folder = paths.get(0);
        if (TextUtils.isEmpty(folder)) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain",
                    "unexpected path to explore with null or empty value");
        }

        Log.i("Xus-FileUploader", "Exploring:" + folder);

        //avoid user open a folder outside external storage that should not be read access
        String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // A folder outside external storage is not refused but replaced by the storage root.
        // Because the root itself fails the inside test, "path=/storage/emulated/0" also takes
        // this branch and ends up with the same value.
        if (!isInsideFolder(Environment.getExternalStorageDirectory(), new File(folder))) {
            folder = externalStoragePath;
        }

        File dest = new File(folder);
        FileUploaderResponse response = null;
        List<FileUploaderItem> uploaderItems = new ArrayList<>();
        // A missing folder still returns HTTP 200, with success false in the JSON body.
        if (!dest.exists()) {
            Log.e("Xus-FileUploader", "folder not exist!!!");
            response = FileUploaderResponse.NewFailResponse();
        } else {
            List<File> files = new ArrayList();
            Collections.addAll(files, dest.listFiles());
            for (File f : files) {
                uploaderItems.add(new FileUploaderItem(f));
            }
            // Sorting happens before the ".." entry is inserted, so the parent entry stays first
            // whatever the comparator does with "#".
            Collections.sort(uploaderItems, new FileItemComparator());
            uploaderItems.add(0, new FileUploaderItem());
            // uploadable, taken from the folder's write permission, tells the page whether this
            // folder accepts uploads.
            response = FileUploaderResponse.NewSuccessResponse(folder, dest.canWrite(),uploaderItems);
        }
       return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(response));
    }

    /**
     * Chooses between assets and disk by the path. A path that does not start with "storage/" and
     * does not contain the external storage path (minus its leading slash) is looked up under
     * "mobileweb/" in the app assets, so "index.html" becomes "mobileweb/index.html". Any other
     * path is read from disk, but only inside /storage or external storage.
     */
    public Response handleStaticFile(IHTTPSession session, String uri) {
        Log.d("Xus-FileUploader","onRequestStaticFileHandler - path=" + uri + ",external =" + Environment.getExternalStorageDirectory().getAbsolutePath());
        InputStream inputStream = null;
        String assetsPath = uri;
        boolean fromDisk = true;
        // uri has lost its leading '/', so it is resolved from the root, not the working folder
        File uriFile = new File("/" + uri);
        if(!uri.startsWith("storage/") && !uri.contains(Environment.getExternalStorageDirectory().getAbsolutePath().substring(1))) {
            // assets are only served while access is allowed
            if (!GlobalState.fileAccessible) {
                return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Sorry, but you're not allowed to visit");
            }

            //assets
            assetsPath = String.format("%s/%s", "mobileweb", uri);
            fromDisk = false;
            try {
                inputStream = assets.open(assetsPath, AssetManager.ACCESS_BUFFER);
            } catch (IOException e) {
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "file not exists");
            }
        } else {
            //disk, only files under the storage folders
            if (!isInsideFolder(new File("/storage"), uriFile) && !isInsideFolder(Environment.getExternalStorageDirectory(), uriFile)) {
                return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Sorry, but you're not allowed to visit");
            }
            try {
                inputStream = new FileInputStream(uriFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "file not exists");
            }
        }

        // For disk files assetsPath still equals uri, so the MIME type comes from the file's own
        // extension.
        String mimeType = getMimeTypeForFile(assetsPath);
        if (!fromDisk) {
            // Assets are sent chunked, with no Range handling, because the stream gives no length.
            return newChunkedResponse(Response.Status.OK, mimeType, inputStream);
        }

        //support Range to get file
        long firstRange = 0;
        long endRange = -1;
        boolean partial = false;
        // "bytes=100-199" gives first 100, end 199 and status 206. "bytes=100-" splits into one
        // element, which leaves end at -1. With no header, first is 0, end is -1 and the status is
        // 200.
        String range = session.getHeaders().get("range");
        if(!TextUtils.isEmpty(range) && range.startsWith("bytes=")) {
            range = range.substring(6);
            String[] splitRange = range.split("-");
            if(splitRange.length > 2 || splitRange.length == 0) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid range header");
            }
            if(splitRange.length > 1) {
                endRange = Long.parseLong(splitRange[1]);
            }
            firstRange = Long.parseLong(splitRange[0]);
            partial = true;
            Log.i("Xus-FileUploader", String.format(Locale.ENGLISH, "Read in range: %d|%d fileSize=%d",
                    firstRange, endRange, uriFile.length()));
        }
        Response.Status status = partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK;
        // Skipping moves the stream to the first requested byte, so the body starts at the range
        // start.
        if(firstRange > 0) {
            try {
                inputStream.skip(firstRange);
            } catch (IOException e) {
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Seek failed");
            }
        }

        // An end of -1, an end before the start or an end past the file is clamped to the last
        // byte. For a 1000-byte file, "bytes=0-5000" becomes 0-999 and "bytes=100-" becomes
        // 100-999.
        if(endRange < firstRange || endRange >= uriFile.length()) {
            endRange = uriFile.length() - 1;
            //request full file from rangeBegin to end

            Log.d("Xus-FileUploader","range: " + firstRange + "-" + endRange + ", size:" + (endRange - firstRange + 1));
        }
        // The range is inclusive, hence the +1: 100-199 sends 100 bytes.
        long streamLength = endRange - firstRange + 1;
        Log.i("Xus-FileUploader", "range: " + firstRange + "-" + endRange + ", size:" + streamLength);

        Response res = newFixedLengthResponse(status, mimeType, inputStream,
                streamLength);
        long totalSize = uriFile.length();
        // Content-Range is sent on full responses too, for example "bytes 0-999/1000".
        res.addHeader("Content-Range", String.format(Locale.ENGLISH, "bytes %d-%d/%d", firstRange, endRange, totalSize));
        // The ETag hashes the path, modification time and length, so it changes whenever any of
        // them changes.
        res.addHeader("ETag", Integer.toHexString((uriFile.getAbsolutePath() + uriFile.lastModified() + uriFile.length()).hashCode()));
        return res;
    }
}
