/*
 * A serializable record of a file's directory, name, size, version, and creation and modification
 * times.
 */
package com.lanraria.android.siteremote.jobs;

import java.io.File;
import java.io.Serializable;

import org.apache.a.a.e;
import org.joda.time.DateTime;

public class FileInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public String directory;
	public String name;
	public long size;
	public String version;
	public DateTime created;
	public DateTime modified;
	
	/**
	 * Two FileInfo objects are equal when name, directory and size match, with null matching null.
	 * Version and both dates are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		boolean retval = false;
		if (o instanceof FileInfo) {
			FileInfo fileInfo = (FileInfo) o;
			if ((this.name == null ? fileInfo.name == null : this.name.equals(fileInfo.name))
					&& (this.directory == null ? fileInfo.directory == null : this.directory.equals(fileInfo.directory))
					&& this.size == fileInfo.size) {
				retval = true;
			}
		}
		return retval;
	}
	
	public FileInfo() {
	}
	
	public FileInfo(String directory, String name, String version, DateTime created, DateTime modified) {
		super();
		this.directory = directory;
		this.name = name;
		this.version = version;
		this.created = created;
		this.modified = modified;
	}

	/**
	 * Builds the directory, then the platform separator, then the name, leaving out each part for
	 * which e.b returns true. When both parts are left out, the result is an empty string.
	 */
	@Override
	public String toString() {
		String value = "";
		if (!e.b(this.directory)) {
			value = this.directory + File.separatorChar;
		}
		if (!e.b(this.name)) {
			value = value + this.name;
		}
		return value;
	}
}
