/*
 * Serializable value holding a file's directory, name, version, timestamps and size, used to
 * describe files. Equality ignores version and the timestamps, and toString builds the full path
 * from directory and name.
 */
package com.lanraria.siteremote.jobs;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Class for serializing file information.
 */
public class FileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * File directory.
     */
    public String directory;

    /**
     * File name.
     */
    public String name;

    /**
     * File version.
     */
    public String version;

    public DateTime created;

    public DateTime modified;

    /**
     * File size in bytes.
     */
    public long size;



    /**
     * Constructor.
     */
    public FileInfo() {
    }

    /**
     * Checks for {@link #directory}, {@link #name} and {@link #size} equality.
     *
     * <p>Can be used in {@link java.util.Collection}'s handlers such as
     * {@link java.util.Collection#contains(Object)}, {@link java.util.Collection#remove(Object)}, etc.</p>
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object a) {

        if(!(a instanceof FileInfo))
            return false;

        FileInfo f = (FileInfo) a;

        // Null-safe comparison: two null names or directories count as equal, so a FileInfo with
        // both unset matches another such FileInfo of the same size.
        if((this.name == null ? f.name == null : this.name.equals(f.name))
                && (this.directory == null ? f.directory == null : this.directory.equals(f.directory))
                && this.size == f.size) {
            return true;
        }

        return false;
    }

    /**
     * Returns file's full name including directory.
     */
    @Override
    public String toString() {
        String result = "";

        // The separator is added only when a directory is present. With directory "logs" and name
        // "a.txt" the result is "logs" + File.separatorChar + "a.txt"; with both empty it is the
        // empty string.
        if(StringUtils.isNoneEmpty(directory)) {
            result += directory + File.separatorChar;
        }

        if(StringUtils.isNoneEmpty(name)) {
            result += name;
        }

        return result;
    }

    /**
     * size is not a parameter and stays 0 here, which matters because equals compares it.
     */
    public FileInfo(String directory, String name, String version, DateTime created, DateTime modified) {
        this.directory = directory;
        this.name = name;
        this.version = version;
        this.created = created;
        this.modified = modified;
    }
}
