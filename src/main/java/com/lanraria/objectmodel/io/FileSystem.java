/*
 * Exposes file operations to the RPC layer under the name given in the annotation, answering each
 * request asynchronously through objectModel.sendCallback with the caller's callback ID. One-shot
 * operations (copy, create directory, list, remove, rename) are wrapped in AsyncFileAction
 * subclasses and submitted to the injected executor. Whole-file reads and writes run as Android
 * AsyncTasks, whose completion fires on the main thread. Streamed access needs a fixed call order:
 * openFile returns an integer stream ID, fileReadLine or fileWrite use that ID, and fileClose
 * releases it. Open readers and writers are kept in two maps keyed by that ID, and dispose closes
 * whatever is still open.
 */
package com.lanraria.objectmodel.io;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.inject.Inject;
import com.lanraria.core.ContextHolder;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;

import com.lanraria.async.AsyncAction;
import io.files.CompletionListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

@RPCInterface(value = "io.filesystem")
public class FileSystem implements Disposable {
    /**
     * Charset name passed to the stream readers and writers; Java accepts it as an alias of UTF-8.
     */
    public static final String ENCODING_UTF_8 = "utf8";
    /**
     * Character buffer size given to the writer from openFile and to the reader in
     * ReadTextFileTask.
     */
    public static final int STREAM_BUFFER_SIZE = 8192;

    ObjectModel objectModel;
    ExecutorService executorService;
    /**
     * Source of stream IDs; readers and writers draw from this one sequence instead of separate
     * ones.
     */
    Integer nextFileStreamID = new Integer(0);
    /**
     * Streams opened for reading, keyed by the ID handed back from openFile; fileClose removes
     * entries, while dispose only closes them.
     */
    HashMap<Integer, BufferedReader> openFileStreamReaders = new HashMap<Integer, BufferedReader>();
    HashMap<Integer, BufferedWriter> openFileStreamWriters = new HashMap<Integer, BufferedWriter>();
    private final ContextHolder contextProvider;
    private Thread thread;

    @Inject
    public FileSystem(ObjectModel objectModel, ExecutorService taskHandler, ContextHolder contextProvider) {
        this.executorService = taskHandler;
        this.objectModel = objectModel;
        this.contextProvider = contextProvider;
    }

    /**
     * Closes every stream in the map, logging a failure and moving on so the rest still get
     * closed; the entries themselves stay in the map.
     */
    private void closeStreams(HashMap<Integer, ? extends Closeable> streams) {
        for (int id : streams.keySet()) {
            Closeable stream = streams.get(id);
            try {
                stream.close();
            } catch (IOException exception) {
                Log.e("FileSystem", "Error when closing file with id: " + id);
            }
        }
    }

    /**
     * Returns the current counter value and then advances it, so the first stream opened gets 0
     * and the second gets 1.
     */
    private int getNextFileStreamID() {
        synchronized (nextFileStreamID) {
            int id = nextFileStreamID++;
            return id;
        }
    }

    /**
     * Queues the copy and returns at once; the result reaches the caller through callbackID when
     * CopyAction finishes.
     */
    public void copy(String sourceURI, String destinationURI, final int callbackID) {
        CopyAction action = new CopyAction(objectModel, callbackID, sourceURI, destinationURI);
        executorService.submit(action);
    }

    public void createDirectory(String path, final int callbackID) {
        CreateDirectoryAction action = new CreateDirectoryAction(objectModel, callbackID, path);
        executorService.submit(action);
    }

    /**
     * Closes all still-open readers and writers; the maps are not cleared here.
     */
    @Override
    public void dispose() {
        closeStreams(openFileStreamReaders);
        closeStreams(openFileStreamWriters);
    }

    /**
     * Runs synchronously and returns its answer directly instead of through a callback.
     */
    public Boolean exists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Looks the ID up among readers first, then writers; the first match is closed and removed,
     * and an ID found in neither gets an error text in the callback.
     */
    public void fileClose(final int fileStreamID, final int callbackID) {
        executorService.submit(new Runnable() {
            public void run() {
                try {
                    BufferedReader fileReader = openFileStreamReaders.get(fileStreamID);
                    if (fileReader != null) {
                        fileReader.close();
                        openFileStreamReaders.remove(fileStreamID);
                    } else {
                        BufferedWriter fileWriter = openFileStreamWriters.get(fileStreamID);
                        if (fileWriter == null) {
                            objectModel.sendCallback(callbackID, null, "file is not opened");
                            return;
                        }
                        fileWriter.close();
                        openFileStreamWriters.remove(fileStreamID);
                    }
                    // Success is reported with one null argument, where failures pass the error
                    // message in that position.
                    objectModel.sendCallback(callbackID, null, new Object[]{null});
                } catch (IOException exception) {
                    objectModel.sendCallback(callbackID, null, exception.getMessage());
                }
            }
        });
    }

    /**
     * Reads one line per call; at end of file readLine yields null, which is passed on as the
     * result together with an empty error string.
     */
    public void fileReadLine(final int fileStreamID, final int callbackID) {
        executorService.submit(new Runnable() {
            public void run() {
                try {
                    BufferedReader fileReader = openFileStreamReaders.get(fileStreamID);
                    if (fileReader == null) {
                        objectModel.sendCallback(callbackID, null, "file is not opened (or was opened in write mode)");
                        return;
                    }

                    String line = fileReader.readLine();
                    objectModel.sendCallback(callbackID, null, "", line);


                } catch (IOException exception) {
                    exception.printStackTrace();
                    objectModel.sendCallback(callbackID, null, exception.getMessage(), null);
                }
            }
        });
    }

    /**
     * Writes and flushes on every call, so the data reaches the file before the callback fires
     * even though the stream stays open.
     */
    public void fileWrite(final int fileStreamID, final String data, final int callbackID) {
        executorService.submit(new Runnable() {
            public void run() {
                try {
                    BufferedWriter fileWriter = openFileStreamWriters.get(fileStreamID);
                    if (fileWriter == null) {
                        objectModel.sendCallback(callbackID, null, "file is not opened (or was opened in read mode)");
                        return;
                    }

                    fileWriter.write(data);
                    fileWriter.flush();
                    objectModel.sendCallback(callbackID, null, new Object[]{null});

                } catch (IOException exception) {
                    objectModel.sendCallback(callbackID, null, exception.getMessage());
                }
            }
        });

    }

    /**
     * Synchronous snapshot of one path; for a missing path File reports false for the flags and 0
     * for time and size rather than failing.
     */
    public FileProperties getProperties(String path) {
        File file = new File(path);
        FileProperties props = new FileProperties();
        props.isDirectory = file.isDirectory();
        props.isHidden = file.isHidden();
        props.lastModified = file.lastModified();
        props.size = file.length();
        return props;
    }

    public void list(String path, final int callbackID) {
        ListAction action = new ListAction(objectModel, callbackID, path);
        executorService.submit(action);
    }

    /**
     * Opens path for writing or for reading, registers the stream under a fresh ID and sends that
     * ID as the result; an open failure sends the message with a null ID.
     */
    public void openFile(final String path, final boolean write, final int callbackID) {
        executorService.submit(new Runnable() {

            public void run() {
                if (write) {
                    try {
                        // FileOutputStream is opened without append, so an existing file is
                        // truncated when opened for writing.
                        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), ENCODING_UTF_8), STREAM_BUFFER_SIZE);
                        Integer id = getNextFileStreamID();
                        openFileStreamWriters.put(id, bufferedWriter);
                        objectModel.sendCallback(callbackID, null, null, id);
                    } catch (UnsupportedEncodingException e) {
                        objectModel.sendCallback(callbackID, null, e.getMessage(), null);
                    } catch (FileNotFoundException e) {
                        objectModel.sendCallback(callbackID, null, e.getMessage(), null);
                    }
                } else {
                    try {
                        // The reader decodes the file channel's stream as UTF-8 and uses the
                        // default BufferedReader size rather than STREAM_BUFFER_SIZE.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(new FileInputStream(path).getChannel()), ENCODING_UTF_8));
                        Integer id = getNextFileStreamID();
                        openFileStreamReaders.put(id, reader);
                        objectModel.sendCallback(callbackID, null, null, id);
                    } catch (UnsupportedEncodingException e) {
                        objectModel.sendCallback(callbackID, null, e.getMessage(), null);
                    } catch (FileNotFoundException e) {
                        objectModel.sendCallback(callbackID, null, e.getMessage(), null);
                    }
                }
            }

        });

    }

    /**
     * The callback gets an empty string as the error on success and the exception message
     * otherwise, followed by the file text, which is empty when reading failed.
     */
    public void readTextFile(String path, final int callbackID) {
        new ReadTextFileTask(new CompletionListener() {
            @Override
            public void Completed(Exception exception, Object... args) {
                objectModel.sendCallback(callbackID, null,
                        exception == null ? "" : exception.getMessage(),
                        (String) args[0]
                );
            }
        }).execute(path);
    }

    public void remove(String path, final int callbackID) {
        RemoveAction action = new RemoveAction(objectModel, callbackID, path);
        executorService.submit(action);
    }

    public void rename(String sourceURI, String destinationURI, final int callbackID) {
        RenameAction action = new RenameAction(objectModel, callbackID, sourceURI, destinationURI);
        executorService.submit(action);
    }

    /**
     * append is carried to the task in its string form and parsed back there, so it must not be
     * null; the callback carries only the error text, empty on success.
     */
    public void writeTextFile(String path, String data, Boolean append, final int callbackID) {
        new WriteTextFileTask(new CompletionListener() {
            @Override
            public void Completed(Exception exception, Object... args) {
                objectModel.sendCallback(callbackID, null,
                        exception == null ? "" : exception.getMessage());
            }
        }).execute(path, data, append.toString());
    }

    // Async Tasks

    private abstract class AsyncIOTask<PARAM, PROGRESS, RETURN>
            extends AsyncTask<PARAM, PROGRESS, RETURN> {

        /**
         * Set in doInBackground on failure and read in onPostExecute; null means the task
         * succeeded.
         */
        protected Exception exception;
        protected CompletionListener completedHandler;

        public AsyncIOTask(CompletionListener handler) {
            completedHandler = handler;
        }
    }

    private class ReadTextFileTask extends AsyncIOTask<String, Void, String> {

        public ReadTextFileTask(CompletionListener handler) {
            super(handler);
        }

        /**
         * Reads the whole file into memory in 4096-char chunks until read returns -1, decoding it
         * as UTF-8; line breaks are kept exactly as they appear in the file.
         */
        protected String doInBackground(String... params) {
            String path = params[0];
            System.getProperty("line.separator");
            StringBuffer fileContents = new StringBuffer();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), ENCODING_UTF_8), STREAM_BUFFER_SIZE);


                char[] buffer = new char[4096];
                int charsRead;
                while ((charsRead = reader.read(buffer)) > 0) {
                    fileContents.append(new String(buffer, 0, charsRead));
                }

                return fileContents.toString();

            } catch (IOException e) {
                exception = e;
                // On failure the task still returns a string, so the listener always receives
                // text; the exception field is what tells the caller that the read failed.
                return "";
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {}
                }
            }
        }

        /**
         * AsyncTask runs this on the main thread after doInBackground, handing the stored
         * exception and the text to the listener.
         */
        protected void onPostExecute(String fileContents) {
            completedHandler.Completed(exception, fileContents);
        }
    }

    private class WriteTextFileTask extends AsyncIOTask<String, Void, Void> {

        public WriteTextFileTask(CompletionListener handler) {
            super(handler);
        }

        protected Void doInBackground(String... params) {
            String path = params[0];
            String data = params[1];
            // Parses the flag back from its string form: "true" in any letter case gives true, and
            // anything else gives false.
            Boolean append = new Boolean(params[2]);
            Writer writer = null;
            try {
                // With append false, FileOutputStream truncates the file; with true, the data is
                // added after the existing content.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, append), "UTF8"));
                writer.write(data);
            } catch (UnsupportedEncodingException e) {
                exception = e;
            } catch (IOException e) {
                exception = e;
            } finally {
                if (writer != null) {
                    try {
                        // Closing also flushes the buffered data out to the file.
                        writer.close();
                    } catch (IOException e) {}
                }
            }
            return null;

        }

        protected void onPostExecute(Void result) {
            completedHandler.Completed(exception, (Object) null);
        }
    }

    /**
     * Common base for one-shot file operations: the constructor stores the path arguments in
     * order, and perform adapts the single result to the array form that AsyncAction.perform
     * returns.
     */
    private abstract class AsyncFileAction extends AsyncAction {

        protected String[] paths;

        public AsyncFileAction(ObjectModel objectModel, int callbackID, String... paths) {
            super(objectModel, callbackID);
            this.paths = paths;
        }

        public abstract Object performFileAction() throws IOException, URISyntaxException;

        @Override
        public Object[] perform() throws Exception {
            // A null result is returned as null rather than wrapped; every subclass here returns a
            // non-null value, "" for plain success.
            Object retValObject = performFileAction();
            if (retValObject == null) {
                return null;
            } else {
                return new Object[]{retValObject};
            }
        }

    }

    private class CopyAction extends AsyncFileAction {

        public CopyAction(ObjectModel objectModel, int callbackID, String... paths) {
            super(objectModel, callbackID, paths);
        }

        /**
         * Recursively mirrors a tree: directories are created with mkdir, so the target's parent
         * must already exist, and each file is copied byte for byte, overwriting an existing
         * target file.
         */
        private void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
            if (sourceLocation.isDirectory()) {
                if (!targetLocation.exists()) {
                    targetLocation.mkdir();
                }

                String[] children = sourceLocation.list();
                for (int i = 0; i < children.length; i++) {
                    copyDirectory(new File(sourceLocation, children[i]),
                            new File(targetLocation, children[i]));
                }
            } else {

                InputStream in = new FileInputStream(sourceLocation);
                OutputStream out = new FileOutputStream(targetLocation);

                copyStream(in, out);
            }
        }

        /**
         * Copies in 1024-byte blocks until read returns -1, then closes both streams, so callers
         * hand over ownership of them.
         */
        private void copyStream(InputStream in, OutputStream out) throws IOException {
            // Copy the bits from instream to outstream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }

        @Override
        public Object performFileAction() throws IOException, URISyntaxException {
            String sourceURI = paths[0];
            String destinationURI = paths[1];
            // The scheme check ignores case; content URIs are read through the ContentResolver and
            // copied into a single destination file, with no handling for directories.
            if (sourceURI.toLowerCase().startsWith("content://")) {
                File targetLocation = new File(destinationURI);
                InputStream in = contextProvider.getContext().getContentResolver().openInputStream(Uri.parse(sourceURI));
                OutputStream out = new FileOutputStream(targetLocation);
                copyStream(in, out);
            } else {
                if (URLUtil.isFileUrl(sourceURI)) {
                    sourceURI = Uri.parse(sourceURI).getPath();
                }
                File source = new File(sourceURI);
                File target = new File(destinationURI);
                copyDirectory(source, target);
            }
            return "";
        }

    }

    private class CreateDirectoryAction extends AsyncFileAction {

        public CreateDirectoryAction(ObjectModel objectModel, int callbackID, String... paths) {
            super(objectModel, callbackID, paths);
        }

        @Override
        public Object performFileAction() throws IOException, URISyntaxException {
            // File's path normalization drops the trailing slash. mkdirs creates missing parents
            // too, but it returns false when the directory already exists, so that case is also
            // reported as an error.
            File file = new File(paths[0] + "/");
            boolean result = file.mkdirs();
            if (!result) {
                throw new IOException();
            }
            return "";
        }

    }

    private class ListAction extends AsyncFileAction {

        public ListAction(ObjectModel objectModel, int callbackID, String... paths) {
            super(objectModel, callbackID, paths);
        }

        @Override
        public Object performFileAction() throws IOException, URISyntaxException {
            // Returns child names only, not full paths, as a JSON array in whatever order
            // File.list gives, which is unspecified.
            File file = new File(paths[0]);
            String[] list = file.list();
            return new JSONArray(Arrays.asList(list));
        }

    }

    private class RemoveAction extends AsyncFileAction {

        public RemoveAction(ObjectModel objectModel, int callbackID, String... paths) {
            super(objectModel, callbackID, paths);
        }

        /**
         * Depth-first: empties each subdirectory before deleting it and stops at the first entry
         * that cannot be deleted, so anything already removed stays gone. A plain file has no
         * children and is simply deleted.
         */
        private Boolean deleteFolder(File fileOrDirectory) {

            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        if (!deleteFolder(child)) {
                            return Boolean.FALSE;
                        }
                    } else {
                        if (!child.delete()) {
                            return Boolean.FALSE;
                        }
                    }
                }
            }
            return fileOrDirectory.delete();
        }

        @Override
        public Object performFileAction() throws IOException, URISyntaxException {
            File file = new File(paths[0]);
            // Either branch turns a false result into an IOException that carries no message.
            if (file.isDirectory()) {
                if (!deleteFolder(file)) {
                    throw new IOException();
                }
            } else {
                if (!file.delete()) {
                    throw new IOException();
                }
            }
            return "";
        }
    }

    private class RenameAction extends AsyncFileAction {

        public RenameAction(ObjectModel objectModel, int callbackID, String... paths) {
            super(objectModel, callbackID, paths);
        }

        @Override
        public Object performFileAction() throws IOException, URISyntaxException {
            File source = new File(paths[0]);
            File destination = new File(paths[1]);
            // renameTo signals failure only by returning false, for instance when the source is
            // missing, so that result is turned into an IOException.
            boolean result = source.renameTo(destination);
            if (!result) {
                throw new IOException();
            }
            return "";
        }

    }

}
