/*
 * Deletes, reads and writes files in the app's private internal storage through the last
 * application instance as Context. Reads and writes use Java object serialization. Every exception
 * is swallowed: a read returns null, while writes and deletes just end.
 */
package com.alnoro.freeprints.tools;

import android.content.Context;

import com.alnoro.freeprints.PurpleRainApp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileStorage {
	/**
	 * Delete file
	 * @param filename
	 */
	public static void deleteFile(final String filename) {
		try {
			Context context = PurpleRainApp.getLastInstance();
			// A missing file or a null context throws inside the try and is ignored.
			context.deleteFile(filename);
		} catch (Exception e) {
		}
	}

	/**
	 * Deserialize object from file with filename
	 * @param filename
	 * @return The result object, or null on failure
	 */
	public static Serializable readSerializableObjectFromFile(final String filename) {
		Serializable result = null;

		ObjectInputStream in = null;

		try {
			Context context = PurpleRainApp.getLastInstance();
			FileInputStream fis = context.openFileInput(filename);
			in = new ObjectInputStream(fis);
			// A ClassCastException is caught by the generic handler, so the method returns null.
			result = (Serializable)in.readObject();
		} catch (FileNotFoundException fex) {
		} catch (IOException ioex) {
		} catch (ClassNotFoundException cnfex) {
		} catch (Exception ex) {
		} finally {
			try {
				// Closing the ObjectInputStream also closes the FileInputStream under it.
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}

		return result;
	}

	/**
	 * Serialize object to file
	 * @param serializableObj
	 * @param filename
	 */
	public static void saveSerializableObjectToFile(Serializable serializableObj, final String filename) {
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			Context context = PurpleRainApp.getLastInstance();
			// MODE_PRIVATE replaces any existing file of that name; it does not append.
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			out.writeObject(serializableObj);
			// Asks the system to sync the file descriptor to storage before the stream is closed.
			fos.getFD().sync();
		} catch (IOException ioex) {
		} catch (Exception ex) {
		} finally {
			try {
				// Closing the ObjectOutputStream flushes it and closes fos as well.
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

}
