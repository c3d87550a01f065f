/*
 * Loads Typeface objects from font raw resources by copying each resource to a cache file and
 * creating the Typeface from that file. loadTypeface(int, boolean) goes through loadRawTypeface,
 * which reuses an existing copy or rewrites it from the resource. loadTypeface_light reads only an
 * existing copy and returns null otherwise, and prepareTypeFaceFile makes the roboto_light copy on
 * a background thread ahead of time. tryToLoadRawTypeface, also called by FontCacheManager, turns
 * a null Typeface into an exception so every caller's catch handles both failures the same way.
 */
package com.alnoro.freeprints.helper;

import android.graphics.Typeface;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.PurpleRainApp;
import com.planetart.fpes.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FontHelper {
    private static String TAG = "FontHelper";

    private static long sApplicationInstallDate = -1;

    private FontHelper() {
    }
    
    
    private static FontHelper mInstance = new FontHelper();
    public static FontHelper getInstance() {
    	return mInstance;
    }
    
	private void convertRawToFile(int resId){
		// Integer.toHexString gives lowercase hex without leading zeros, so a resource id of
		// 0x7f0b0001 maps to "font_0x7f0b0001", the same name loadRawTypeface and
		// loadTypeface_light look up.
		File file = new File(PurpleRainApp.getLastInstance().getCacheDir(),"font_0x"+Integer.toHexString(resId));
		if(!file.exists()){
			InputStream in;
			OutputStream out;
			try {
				in = PurpleRainApp.getLastInstance().getResources().openRawResource(resId);
				out = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				
				int read;
				// InputStream.read returns -1 at end of stream, which ends the copy; each pass
				// writes only the bytes actually read.
				while((read = in.read(buffer)) > 0){
					out.write(buffer, 0, read);
				}
				out.flush();
				out.close();
				in.close();
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	}


    /**
     * If the existing copy fails to load, control falls through and overwrites the file from the
     * resource, then tries once more.
     */
    private Typeface loadTypeface(int resId, File file, boolean fileExist) {
        if (file.exists() && fileExist) {
            try {
                return tryToLoadRawTypeface(file);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        InputStream in;
        OutputStream out;
        try {
            in = PurpleRainApp.getLastInstance().getResources().openRawResource(resId);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            in.close();
            return tryToLoadRawTypeface(file);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return null;
    }



	/**
	 * Never copies from a resource, so it returns null whenever the file is missing or unreadable.
	 */
	private Typeface loadTypeface(File file, boolean fileExist) {
		if (file.exists() && fileExist) {
			try {
                return tryToLoadRawTypeface(file);
            } catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return null;

	}

    protected Typeface loadRawTypeface(int rawId) {

        File file = new File(PurpleRainApp.getLastInstance().getCacheDir(), "font_0x" + Integer.toHexString(rawId));
        return loadTypeface(rawId, file, file.exists());

    }


    /**
     * The boolean argument does not affect the result; every call goes through loadRawTypeface.
     */
    public Typeface loadTypeface(int rawId, boolean asserts) {
		return loadRawTypeface(rawId);
	}

    /**
     * Returns null until a copy exists, e.g. before prepareTypeFaceFile has finished.
     */
    public Typeface loadTypeface_light(int rawId, boolean asserts) {
        File file = new File(PurpleRainApp.getLastInstance().getCacheDir(), "font_0x" + Integer.toHexString(rawId));
        if (file.exists()) {
            return loadTypeface(file,true);
        }

        return null;
    }


	/**
	 * The copy runs on a new thread, so calls to loadTypeface_light that come before it finishes
	 * may still see no file.
	 */
	public void prepareTypeFaceFile(){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						FontHelper.this.convertRawToFile(R.raw.roboto_light);
					} catch (Exception e) {
						ThrowableExtension.printStackTrace(e);
					}

				}
			}).start();


	}

    public  Typeface tryToLoadRawTypeface(File file) throws Exception{

        Typeface tempTypeFace = Typeface.createFromFile(file);
        if (tempTypeFace == null) {
            throw new NullPointerException();
        }
        return tempTypeFace;
    }

}
