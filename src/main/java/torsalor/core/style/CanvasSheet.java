package torsalor.core.style;

import android.content.Context;

/**
 * The style sheet of a canvas such as a GIF view; factor scales its frame delays.
 */
public class CanvasSheet extends StyleSheet {

	public final String factor;

	public CanvasSheet(Context context, String style) {
		parse(style);
		// null when the style has no factor key.
		factor = get("factor", null);
	}

}
