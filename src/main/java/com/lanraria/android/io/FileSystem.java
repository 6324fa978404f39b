/*
 * RPC object under io.filesystem that runs file operations asynchronously and reports back to the
 * WebView that made the call. exists answers directly. copy, rename, remove, list and
 * createDirectory build a task and queue it on the shared TaskHandler, while readTextFile and
 * writeTextFile start their own task with a callback object. Each asynchronous method passes its
 * int handle into the task or callback along with the view.
 */
package com.lanraria.android.io;

import android.content.Context;

import com.lanraria.android.json.rpc.RPCInterface;
import com.lanraria.android.objectmodel.core.ObjectModel;
import com.lanraria.android.tasks.TaskHandler;

import java.io.File;

@RPCInterface("io.filesystem")
public class FileSystem {
	private Context context;

	private TaskHandler taskHandler;
	
	public FileSystem(Context context, TaskHandler handler) {
		this.context = context;
		this.taskHandler = handler;
	}
	
	/**
	 * Checks the path on the calling thread; a relative name resolves against the process working
	 * directory, not an app directory.
	 */
	public Boolean exists(String filename) {
		return new File(filename).exists();
	}
	
	public void copy(String source, String target, int handler) {
		// ObjectModel.CurrentCallingView is read now, while the call is in progress, so the task
		// keeps that view even if the static field changes before the task runs.
		CopyTask task = new CopyTask(this, this.context, ObjectModel.CurrentCallingView, handler, source, target);
		this.taskHandler.enqueue(task);
	}
	
	public void rename(String filename, String newName, int handler) {
		RenameTask task = new RenameTask(this, this.context, ObjectModel.CurrentCallingView, handler, filename, newName);
		this.taskHandler.enqueue(task);
	}
	
	public void remove(String filename, int handler) {
		RemoveTask task = new RemoveTask(this, this.context, ObjectModel.CurrentCallingView, handler, filename);
		this.taskHandler.enqueue(task);
	}
	
	public void list(String path, int handler) {
		ListTask task = new ListTask(this, this.context, ObjectModel.CurrentCallingView, handler, path);
		this.taskHandler.enqueue(task);
	}
	
	public void createDirectory(String path, int handler) {
		CreateDirectoryTask task = new CreateDirectoryTask(this, this.context, ObjectModel.CurrentCallingView, handler, path);
		this.taskHandler.enqueue(task);
	}
	
	public void readTextFile(String filename, int handler) {
		// Runs the task itself instead of queueing it, with the filename as the only argument in
		// the String array.
		ReadTextFileTask task = new ReadTextFileTask(this, new ReadTextFileCallback(this, ObjectModel.CurrentCallingView, handler));
		task.execute(new String[] { filename });
	}
	
	public void writeTextFile(String filename, String content, int handler) {
		WriteTextFileTask task = new WriteTextFileTask(this, new WriteTextFileCallback(this, ObjectModel.CurrentCallingView, handler));
		// The filename comes first and the content second in the argument array.
		task.execute(new String[] { filename, content });
	}
}
