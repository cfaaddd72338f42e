/*
 * Converts an ImageResource to and from a JSON object with the keys density, resource and name,
 * all three required when reading.
 */
package com.melbera.me.palette;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceJson {

	public static String toJson(ImageResource imgResource) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("density", imgResource.density);
		map.put("resource", imgResource.resourceId);
		map.put("name", imgResource.name);
		return new JSONObject(map).toString();
	}
	
	public static ImageResource fromJson(String json) {
		ImageResource fabric = null;
		// A null string returns null; malformed JSON or a missing key is rethrown as a
		// RuntimeException.
		if (json != null) {
			JSONObject data;
			try {
				data = new JSONObject(json);
				fabric = new ImageResource(
						data.getString("name"),
						data.getInt("resource"),
						data.getInt("density")
				);
			} catch (JSONException e) {
				//report failure
				e.printStackTrace();
				throw new RuntimeException("Failed to deserialize fabric", e);
			}	
		}
		return fabric;
	}
	
}
