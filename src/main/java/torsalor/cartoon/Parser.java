/*
 * Parses cartoon XML text into the shared state that the dialog and cartoons read: canvas size,
 * tick interval, the actions registry and the id-keyed cartoon map. The root's children are walked
 * three times in a fixed order. Actions come first, so a cartoon without a position can take its
 * action's size. Cartoons follow, and each action's frames are loaded last. Any exception stops
 * parsing and is logged at level 1, and whatever was read so far is kept.
 */
package torsalor.cartoon;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import torsalor.cartoon.component.Cartoon;
import torsalor.cartoon.component.Scrolling;
import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.utilities.Utilities;
import torsalor.xml.XmlElement;

/**
 * Reads a cartoon file: the canvas size and interval of its root, its actions and its cartoons.
 */
public class Parser {

	public final Browser browser;
	public final Context context;
	public final LogListeners.LogListener logListener;
	public int canvasWidth;
	public int canvasHeight;
	public int interval = 100;
	public final Actions actions;
	/**
	 * The map is synchronized and keeps insertion order. Readers copy it under its lock, and file
	 * order survives the dialog's stable z-index sort among equal values.
	 */
	public final Map<String, Cartoon> cartoons = Collections.synchronizedMap(new LinkedHashMap<String, Cartoon>());

	public Parser(Browser browser, LogListeners.LogListener logListener) {
		this.browser = browser;
		this.context = browser.getContext();
		this.logListener = logListener;
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A file without a size attribute keeps the display's pixel size as its canvas.
		canvasWidth = metrics.widthPixels;
		canvasHeight = metrics.heightPixels;
		actions = new Actions(this);
	}

	/**
	 * Parses the file's text, then loads the actions' frames (so it runs off the UI thread).
	 */
	public void parse(String content) {
		try {
			final XmlElement root = XmlElement.parse(content);
			final String size = root.attributes.get(TagName.ATTR_SIZE);
			if (size != null && size.contains("x")) {
				final String[] sizeArray = size.trim().toLowerCase().split("x");
				// For example, size="480x800" gives 480 wide and 800 high, with each part
				// defaulting to the current value.
				canvasWidth = Utilities.getInt(sizeArray[0], canvasWidth);
				canvasHeight = Utilities.getInt(sizeArray[1], canvasHeight);
			}
			interval = Utilities.getInt(root.attributes.get(TagName.ATTR_INTERVAL), interval);
			for (XmlElement child : root.childs) {
				if (child.name.equals(TagName.TAG_ACTIONS)) actions.parse(child);
			}
			for (XmlElement child : root.childs) {
				if (!child.name.equals(TagName.TAG_CARTOONS)) continue;
				for (XmlElement element : child.childs) {
					final Cartoon cartoon;
					if (element.name.equals(TagName.TAG_SCROLLING)) {
						cartoon = new Scrolling(this, element);
					} else if (element.name.equals(TagName.TAG_CARTOON)) {
						cartoon = new Cartoon(this, element);
					} else {
						continue;
					}
					// Cartoons without an id are dropped. A repeated id replaces the earlier
					// cartoon but keeps the earlier one's place in iteration order.
					if (cartoon.getId() != null) cartoons.put(cartoon.getId(), cartoon);
				}
			}
			for (XmlElement child : root.childs) {
				if (!child.name.equals(TagName.TAG_ACTIONS)) continue;
				for (XmlElement element : child.childs) {
					// Actions are looked up by id in the registry rather than parsed again.
					// Elements whose id is not registered are skipped.
					final Action action = actions.getAction(element.attributes.get(TagName.ATTR_ID));
					if (action != null) action.load();
				}
			}
		} catch (Exception e) {
			logListener.run(context, browser, 1, "Cartoon parse error: " + e);
		}
	}

}
