/*
 * Describes one file in a torrent and checks a file on disk against its stored MD5. CheckMD5 first
 * compares lengths, then hashes the file in 1 MiB reads while polling the abort handle, and
 * compares the upper-case hex text of the digest, as bytes, with MD5, which must therefore hold
 * that hex text.
 */
package com.lanraria.siteremote.filesync;

import com.lanraria.lang.ManualResetEvent;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;

/**
 * holds information about a file from the torrent 
 *
 */
public class TorrentFile implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public String Path;
	public Long Length;
	public byte[] MD5;
	public int StartPieceIndex;
	public int EndPieceIndex;
	
	/**
	 * BigInteger drops leading zero digits, so a digest whose first byte is 0x0A yields 31 hex
	 * characters, and the loop pads it back to 32.
	 */
	public static String hashToHexString(byte[]  data, int expandToSize) {
	
		String precede = "0";
		java.math.BigInteger bi = new java.math.BigInteger(1, data);
		String hash = bi.toString(16);
		
		while (hash.length() < expandToSize) {
			hash =precede+hash;
	   }
	   return hash;
	}
	
	public boolean CheckMD5(File fileInfo, ManualResetEvent abortHandle) throws Exception 
	{
		if (Length != fileInfo.length() || !HasMD5())
			return false;

		MessageDigest md5 = MessageDigest.getInstance("MD5");
		
		byte[] hash = null;
		
		FileInputStream fs = new FileInputStream(fileInfo);
		try {
			byte[] buf = new byte[1024 * 1024];

			long bytesRead = 0;
			// A zero wait only polls; once the handle is set the loop exits with hash null and the
			// method throws OperationAbortedException.
			while (!abortHandle.awaitMillis(0)) {
				int read = fs.read(buf, 0, buf.length);
				if (read < 0) {
					hash = md5.digest();
					break;
				}
				bytesRead += read;
				if (bytesRead >= fileInfo.length())
				{
					md5.update(buf, 0, read);
					hash = md5.digest();
					break;
				} else {
					md5.update(buf, 0, read);
				}
			}
			if (hash == null)
				throw new OperationAbortedException();	
			
			
		} finally {
			try {
				fs.close();
			} catch (IOException e) {
			}
		}

		// MD5.length is the pad target, 32 for a 32-character hex string.
		hash =StringUtils.upperCase( hashToHexString(hash, MD5.length) ).getBytes("UTF8");

		if (hash.length != MD5.length)
			return false;			
		for (int i = 0; i < hash.length; ++i) {
			if (hash[i] != MD5[i])
				return false;
		}	
				
		return true;
	}
		
	public boolean HasMD5() 
	{
		return MD5 != null;
	}
}
