/*
 * Describes one file inside a torrent (piece range, length, path, stored checksum bytes) and
 * checks a local file against it. CheckMD5 needs equal lengths and present checksum bytes, then
 * hashes the file in 1 MiB blocks, turns the digest into hex with hashToHexString, and compares
 * the UTF-8 bytes of e.b's result with MD5.
 */
package com.lanraria.android.siteremote.filesync;

import com.lanraria.android.siteremote.ManualResetEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.apache.a.a.e;

public class TorrentFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int EndPieceIndex;

	public Long Length;

	public byte[] MD5;

	public String Path;

	public int StartPieceIndex;

	public boolean HasMD5()
	{
		return this.MD5 != null;
	}

	public boolean CheckMD5(File file, ManualResetEvent stopNotifier)
	{
		try
		{
			boolean checksumOk = false;

			if ((this.Length.longValue() == file.length()) && this.HasMD5())
			{
				MessageDigest md5 = MessageDigest.getInstance("MD5");

				int readBlockSize = 1024 * 1024;
				FileInputStream fs = new FileInputStream(file);
				byte[] digest;
				try
				{
					byte[] bytes = new byte[readBlockSize];
					long totalBytesRead = 0;

					while (true)
					{
						// Polled without waiting before every block, so setting stopNotifier
						// aborts a long hash with OperationAbortedException.
						if (stopNotifier.WaitOne(0))
						{
							throw new OperationAbortedException();
						}

						int nread = fs.read(bytes, 0, bytes.length);
						if (nread < 0) {
							digest = md5.digest();
							break;
						}
						totalBytesRead += nread;
						// Ends once the bytes read reach file.length(), without waiting for end of
						// stream: a 3 MiB file takes three full 1 MiB reads.
						if (totalBytesRead >= file.length())
						{
							md5.update(bytes, 0, nread);
							digest = md5.digest();
							break; // we're done ...
						}

						md5.update(bytes, 0, nread);
					}
				}
				finally
				{
					try
					{
						fs.close();
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}
				}

				String hex = hashToHexString(digest);
				String hexString = e.b(hex);
				byte[] tmp = hexString.getBytes("UTF8");

				if (tmp.length == this.MD5.length)
				{
					for (int i = 0; i < tmp.length; ++i)
					{
						if (tmp[i] != this.MD5[i])
						{
							return checksumOk;
						}
					}
					checksumOk = true;
				}
			}

			return checksumOk;
		}
		catch (Throwable ex)
		{
			throw rethrowUnchecked(ex);
		}
	}

	public static String hashToHexString(byte[] md5)
	{
		BigInteger bi = new BigInteger(1, md5);
		String result = bi.toString(16);
		// toString(16) omits leading zeros, and a single zero is added only for odd lengths: bytes
		// 0x0A,0xBC give abc, returned as 0abc.
		if (result.length() % 2 != 0)
		{
			return "0" + result;
		}
		return result;
	}

	// Rethrows any throwable, checked ones included, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so the original throwable is thrown as is; the
		// RuntimeException return type lets callers write throw rethrowUnchecked(ex).
		throw (T) thrown;
	}
}
