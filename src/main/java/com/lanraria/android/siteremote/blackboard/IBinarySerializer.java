/*
 * Converts objects to and from byte arrays; the overloads with a Class argument also receive a
 * structure type.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.IOException;

public interface IBinarySerializer {
	
	byte[] Serialize(Object obj) throws IOException;
	byte[] Serialize(Class<?> structure, Object obj) throws IOException;

	Object Deserialize(byte[] data) throws IOException, ClassNotFoundException;
	Object Deserialize(Class<?> structure, byte[] data) throws IOException, ClassNotFoundException;

}
