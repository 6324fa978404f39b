/*
 * Configuration screen actions: opening an image picker and closing.
 */
package com.lanraria.android.objectmodel;

public interface ConfigurationInterface
{	
	void openImagePickerDialog();
	
	void close();
}
