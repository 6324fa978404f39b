/*
 * Server command named "getFile" that asks for the file belonging to one download job and writes
 * the reply to a local file. getData sends only the job id; complete parses the JSON reply,
 * decodes its base64 "bytes" field and writes the result over dstFile in one write.
 */
package com.lanraria.siteremote.jobs;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

/**
 * File download command.
 */
public class  FileDownloadCommand extends Command {

    private File dstFile;
    private String jobId;

    /**
     * Constructor.
     *
     * @param jobId Download job id.
     * @param dstFile Local file name.
     */
    public FileDownloadCommand(String jobId, File dstFile) {
        super("getFile", 1);

        // Only dstFile is checked; a null jobId is still placed into the request array.
        if(dstFile == null)
            throw new IllegalArgumentException("dstFile is null");

        this.dstFile = dstFile;
        this.jobId = jobId;
    }

    @Override
    public void complete(Object result, Object error) throws CommandException
    {
        super.complete(result, error);

        // The reply is expected as a JSON object whose "bytes" field holds the file content as
        // base64 text; a missing field leaves it null, and that is rejected below.
        DownloadResult downloadResult = new Gson().fromJson(result.toString(), DownloadResult.class);

        if(downloadResult.bytesAsBase64String == null) {
            throw new CommandException(getName(), "File body is null");
        }

        FileOutputStream fileOutputStream = null;

        try {
            // Write content to file
            fileOutputStream = new FileOutputStream(dstFile);
            // The whole decoded content is held in memory and written at once; FileOutputStream
            // replaces any existing content of dstFile.
            fileOutputStream.write(downloadResult.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch(IOException ioException) {
            throw new CommandException(getName(), ioException.getMessage());
        } finally {
            try {
                if(fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e)
            {
            }
        }
    }

    @Override
    public JSONArray getData() throws CommandException {
        JSONArray result = new JSONArray();
        result.put(jobId);
        return result;
    }

    private class DownloadResult {
        @SerializedName("bytes")
        public String bytesAsBase64String;

        public byte[] getBytes() {
            return Base64.decode(bytesAsBase64String, Base64.DEFAULT);
        }
    }
}
