/*
 * Converts between strings and UTF-8 bytes for the object model, boxing and unboxing the byte
 * arrays through ArrayUtils.
 */
package com.lanraria.objectmodel.text;

import android.content.Context;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCInterface;

import org.apache.commons.lang3.ArrayUtils;

import java.io.UnsupportedEncodingException;

@RPCInterface("text.utf8Encoding")
public class Utf8Encoding {
	
	@SuppressWarnings("unused")
	private Context context;
	
	@Inject
	public Utf8Encoding() {
		
	}
	
	public Byte[] getBytes(String utf8string) {
		try {
			// box the encoded bytes
			return ArrayUtils.toObject(utf8string.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not reached in practice.
			return null;
		}
	}
	
	public String getString(Byte[] utf8bytes) {
		try {
			// unbox the bytes before decoding
			return new String(ArrayUtils.toPrimitive(utf8bytes), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
