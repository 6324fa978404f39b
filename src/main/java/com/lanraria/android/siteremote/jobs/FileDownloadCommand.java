/*
 * Sends a getFile command that asks for the file belonging to a job. When the command completes,
 * it reads the reply's bytes field, decodes it from Base64 and writes the result over the given
 * destination file.
 */
package com.lanraria.android.siteremote.jobs;

import android.util.Base64;

import com.a.a.a.b;
import com.a.a.k;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

public class FileDownloadCommand extends Command {
	private File dstFile;
	private String jobId;
	
	public FileDownloadCommand(String jobId, File dstFile) {
		super("getFile", 1);
		if (dstFile == null) {
			throw new IllegalArgumentException("dstFile is null");
		}
		this.dstFile = dstFile;
		this.jobId = jobId;
	}

	@Override
	public JSONArray getData() {
		// The payload is an array with one element, the job id.
		JSONArray arr = new JSONArray();
		arr.put(jobId);
		return arr;
	}
	
	@SuppressWarnings("resource")
	@Override
	public void complete(Object stateObject, Object dataObject) throws CommandException {
		super.complete(stateObject, dataObject);
		
		// The DownloadResult built from stateObject's string must carry a bytes value. A missing
		// body fails the command instead of writing an empty file.
		DownloadResult dlResult = new k().a(stateObject.toString(), DownloadResult.class);
		if (dlResult.bytesAsBase64String == null) {
			throw new CommandException(getName(), "File body is null");
		}

		FileOutputStream fileOutputStream = null;
		try {
			// The stream replaces any existing content of dstFile. An IOException is rethrown as a
			// CommandException that carries its message.
			fileOutputStream = new FileOutputStream(dstFile);
			fileOutputStream.write(dlResult.getBytes());
			fileOutputStream.flush();
			fileOutputStream.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new CommandException(getName(), e.getMessage());
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}

	class DownloadResult {
		@b(a = "bytes")
		public String bytesAsBase64String;

		/**
		 * Flag 0 is Base64.DEFAULT, so standard Base64 text is expected.
		 */
		public byte[] getBytes() {
			return Base64.decode(bytesAsBase64String, 0);
		}
	}

}
