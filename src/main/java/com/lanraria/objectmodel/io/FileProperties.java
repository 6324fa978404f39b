/*
 * Plain value holder for one file's directory flag, hidden flag, timestamp and size.
 */
package com.lanraria.objectmodel.io;

import java.io.Serializable;

public class FileProperties implements Serializable {
	public Boolean isDirectory;
	public Boolean isHidden;
	public Long lastModified;
	public Long size;
}
