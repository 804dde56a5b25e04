package com.dorronor.watercolorpencillite;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The app's stored settings: a Properties file in the app's folder on external storage, read
 * once when the instance is made. setProperty changes only memory; storeProperty writes the file.
 */
public class PropertyUtil {
	private static PropertyUtil sInstance = null;
	private final Properties mProperties = new Properties();

	public static synchronized PropertyUtil getInstance() {
		if(sInstance == null) sInstance = new PropertyUtil();
		return sInstance;
	}

	private PropertyUtil() {
		File file = getFile();
		if(file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				mProperties.load(in);
			} catch (IOException e) {
				Log.e("PropertyUtil", "Cannot read " + file, e);
			}
		}
	}

	private static File getFile() {
		File folder = new File(Environment.getExternalStorageDirectory(), WaterColorPencilLite.sAppName);
		return new File(folder, "app.properties");
	}

	public String getProperty(String key) {
		return mProperties.getProperty(key);
	}

	public void setProperty(String key, String value) {
		mProperties.setProperty(key, value);
	}

	/**
	 * Writes the file with every value set so far, so that the value of key survives a restart.
	 */
	public void storeProperty(String key) {
		File file = getFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			mProperties.store(out, null);
		} catch (IOException e) {
			Log.e("PropertyUtil", "Cannot store " + key + " in " + file, e);
		}
	}
}
