/*
 * Manages several torrent tasks, each keyed by its info hash string. Tasks are added with a base
 * URL, then started, stopped, removed, queried for their task and state, and watched through
 * state-changed listeners.
 */
package com.lanraria.android.siteremote.filesync;

public interface IDownloader {
    void Add(TorrentTask task, String baseUrl) throws Exception;


    void Start(String infoHash64) throws Exception;


    void Stop(String infoHash64) throws Exception;


    void Remove(String infoHash64);


    void close();


    TorrentTask Get(String infoHash64) throws TorrentNotFoundException;


    DownloadState GetState(String infoHash64) throws TorrentNotFoundException;


    void addStateChangedListener(StateChangedListener listener);


    void removeStateChangedListener(StateChangedListener listener);

}
