/*
 * Holds the JSON body of a folder listing, with the keys success, path, uploadable and list.
 */
package com.belnenex.clientv2.http;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FileUploaderResponse {

    @SerializedName("success")
    public boolean isSuccess;

    @SerializedName("path")
    public String path;

    @SerializedName("uploadable")
    public boolean uploadable;

    @SerializedName("list")
    public List<FileUploaderItem> list;

    public FileUploaderResponse(){
    }

    /**
     * Only success is set. path and list stay null, which Gson omits by default, and uploadable
     * stays false.
     */
    public static FileUploaderResponse NewFailResponse() {
        FileUploaderResponse resp = new FileUploaderResponse();
        resp.isSuccess = false;
        return resp;
    }

    /**
     * The list is stored as passed, not copied.
     */
    public static FileUploaderResponse NewSuccessResponse(String path, boolean uploadable, List<FileUploaderItem> filedata) {
        FileUploaderResponse resp = new FileUploaderResponse();
        resp.isSuccess = true;
        resp.list = filedata;
        resp.path = path;
        resp.uploadable = uploadable;
        return resp;
    }
}
