/*
 * Event object for a picked image, posted from the preference activity. To script listeners it
 * appears under the name "ImagePicked", with one parameter: the image URI string.
 */
package com.lanraria.android.preferences;

import com.lanraria.android.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

public class LanraRiaPreferenceActivity$ImagePickedEvent extends JavaScriptEventObject {
	private String imageUri;

	public LanraRiaPreferenceActivity$ImagePickedEvent(LanraRiaPreferenceActivity activity, String imageUri) {
		super(activity);
		this.imageUri = imageUri;
	}

	@Override
	public String getName() {
		return "ImagePicked";
	}

	@Override
	public List<Object> getParams() {
		// Always exactly one element, so the list is sized to 1.
		List<Object> v = new ArrayList<Object>(1);
		v.add(imageUri);
		return v;
	}
}
