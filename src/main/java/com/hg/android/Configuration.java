package com.hg.android;

import android.content.Context;
import android.util.Log;

import com.hg.android.CoreTypes.NSDictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The configuration the app ships, read once from the asset file "configuration". It holds
 * config strings (name to value) and features (name to a dictionary of attributes). The file's
 * own comments describe its format. Until init has run, or when the file cannot be read,
 * everything is absent.
 */
public class Configuration {

	/** the debug tag */
	private static final String LOG_TAG = "HG.Configuration";

	/** the asset the configuration is read from */
	private static final String ASSET_NAME = "configuration";

	private static boolean loaded = false;

	private static final HashMap<String, String> configStrings = new HashMap<String, String>();

	private static final HashMap<String, NSDictionary> features = new HashMap<String, NSDictionary>();

	/**
	 * Loads the configuration from the app's assets. Only the first call reads the file.
	 * 
	 * @param context the applications context
	 */
	public static synchronized void init(Context context) {
		if (loaded) {
			return;
		}
		loaded = true;

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open(ASSET_NAME), "UTF-8"));
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// keyword, name, then for a feature attribute and value; the value is the rest
				// of the line and may hold spaces
				String[] fields = line.split("\\s+", 4);
				if (fields[0].equals("config") && fields.length >= 3) {
					configStrings.put(fields[1],
							line.split("\\s+", 3)[2]);
				} else if (fields[0].equals("feature") && fields.length == 2) {
					getOrCreateFeature(fields[1]);
				} else if (fields[0].equals("feature") && fields.length == 4) {
					getOrCreateFeature(fields[1]).setObject(fields[3], fields[2]);
				} else {
					Log.w(LOG_TAG, ASSET_NAME + ":" + lineNumber + ": line ignored: " + line);
				}
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "cannot read " + ASSET_NAME, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static NSDictionary getOrCreateFeature(String name) {
		NSDictionary feature = features.get(name);
		if (feature == null) {
			feature = new NSDictionary();
			features.put(name, feature);
		}
		return feature;
	}

	/**
	 * @return the config string of that name, or null when absent
	 */
	public static synchronized String getConfigString(String name) {
		return configStrings.get(name);
	}

	/**
	 * @return the attributes of the feature, or null when the name is null or no such feature
	 *         is configured
	 */
	public static synchronized NSDictionary getFeature(String name) {
		if (name == null) {
			return null;
		}
		return features.get(name);
	}

	/**
	 * @return the attribute of the feature as a string, or null when the feature name is null,
	 *         or the feature or the attribute is absent
	 */
	public static synchronized String getFeatureConfigString(String featureName, String attribute) {
		NSDictionary attributes = getFeature(featureName);
		if (attributes == null) {
			return null;
		}
		Object value = attributes.objectForKey(attribute);
		return (value != null) ? value.toString() : null;
	}
}
