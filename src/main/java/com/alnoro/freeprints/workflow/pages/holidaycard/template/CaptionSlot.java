/*
 * Holds one caption's frame, text and style as parsed from a template. Its raw JSON options
 * survive Java serialization by being written as a string.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.template;

import android.graphics.Color;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single caption slot.
 */
public class CaptionSlot implements Serializable {
	// caption Init frame
	public float x = 0f;
	public float y = 0f;
	public float width = 0;
	public float height = 0;
	public String align = "LEFT";
	public String kerning ="0";
	public String leading ="0";
	public boolean multiline =false;
	public String font;
	public String text;
	public int color = Color.WHITE;
	public int fontSize = 12;
	public boolean mustEdit = false;

	/**
	 * Transient because JSONObject is not Serializable; writeObject and readObject carry it as
	 * text instead.
	 */
	public transient JSONObject options;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Written after the default fields, so readObject must read in the same order; null
		// options are stored as null.
		out.writeObject(options == null ? null : options.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String json = (String) in.readObject();
		try {
			options = json == null ? null : new JSONObject(json);
		} catch (JSONException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Returns the non-null caption options as a map of strings, or null if
	 * they cannot be read.
	 */
	public HashMap<String,String> getOptionsMap() {
		try {
			HashMap<String,String> StringHashmap = new HashMap<String, String>();
			Iterator<String> keys = options.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// JSON null values are skipped and others stringified, e.g. size 14 becomes "14";
				// null options throw and the method returns null.
				if (options.get(key) != JSONObject.NULL)
					StringHashmap.put(key, String.valueOf(options.get(key)));
			}
			return StringHashmap;
		} catch(Exception e) {
			return null;
		}
	}
}
