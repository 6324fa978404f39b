/*
 * Exposes zip extraction to the RPC layer: unzip opens the source through the injected
 * AssetFileOpener on the executor, hands the stream to ZipExtractor, and then reports the outcome
 * through objectModel.sendCallback.
 */
package com.lanraria.objectmodel.io;

import android.util.Log;

import io.files.AssetFileOpener;

import com.google.inject.Inject;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.util.ZipExtractor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

@RPCInterface(value = "io.zip")
public class Zip {
    private ExecutorService executorService;
    private ObjectModel objectModel;
    private AssetFileOpener fileStreamProvider;

    @Inject
    public void Zip(ExecutorService executorService, ObjectModel objectModel, AssetFileOpener fileStreamProvider) {
        this.executorService = executorService;
        this.objectModel = objectModel;
        this.fileStreamProvider = fileStreamProvider;
    }

    public void unzip(final String sourceFilePath, final String destinationLocation, final int callbackId) {
        executorService.submit(new Runnable() {
            public void run() {
                InputStream inputStream = null;

                // Stays empty unless one of the caught exceptions replaces it with its message;
                // the callback sends a success flag derived from it and then the text itself.
                String errorString = "";
                try {
                    inputStream = fileStreamProvider.open(sourceFilePath);
                    ZipExtractor.unzip(inputStream, destinationLocation);
                } catch (FileNotFoundException e) {
                    errorString = e.getMessage();
                } catch (IOException e) {
                    errorString = e.getMessage();
                } catch (SecurityException e) {
                    errorString = e.getMessage();
                } finally {
                    // The stream is closed here whether or not extraction failed; a failure while
                    // closing is only logged and does not change the reported result.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.w("ObjectModel", "Error when closing zip stream: " + e.getMessage());
                        }
                    }
                }
                objectModel.sendCallback(callbackId, null, errorString == "", errorString);
            }
        });
    }
}
