package torsalor.core.style;

import java.util.HashMap;

/**
 * Parses "key:value;" style text; keys are read lowercased with '-' as '_', as Actions.Assign
 * reads them.
 */
public class StyleSheet {

	/**
	 * Later parses add to or overwrite these entries; nothing is ever removed.
	 */
	private final HashMap<String, String> mStyles = new HashMap<String, String>();

	public void parse(String style) {
		if (style == null) return;
		for (String item : style.split(";")) {
			final int colon = item.indexOf(':');
			// Items with no colon, or with the colon first, are skipped. The split is at the first
			// colon, so " Font-Size : 12 " gives key "font_size" and value "12".
			if (colon > 0) mStyles.put(getKey(item.substring(0, colon)), item.substring(colon + 1).trim());
		}
	}

	public String get(String key, String defaultValue) {
		final String value = mStyles.get(getKey(key));
		return (value == null) ? defaultValue : value;
	}

	private static String getKey(String key) {
		return key.trim().toLowerCase().replace('-', '_');
	}

}
