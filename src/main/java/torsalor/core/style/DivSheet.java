package torsalor.core.style;

import android.widget.ImageView;

/**
 * The style sheet of a DivDialog.
 */
public class DivSheet extends StyleSheet {

	public String window_cancelable;
	public String mode;

	public DivSheet(String style) {
		parse(style);
	}

	@Override
	public void parse(String style) {
		// Reread after every parse, so setStyle updates these fields too.
		super.parse(style);
		window_cancelable = get("window_cancelable", "true");
		mode = get("mode", "");
	}

	/**
	 * The scale type whose name matches icon_scale without '_', e.g. "fitxy" gives FIT_XY.
	 */
	public ImageView.ScaleType getIconScaleType() {
		final String scale = get("icon_scale", "").replace("_", "");
		for (ImageView.ScaleType type : ImageView.ScaleType.values()) {
			if (type.name().replace("_", "").equalsIgnoreCase(scale)) return type;
		}
		// Blank or unmatched icon_scale falls back to FIT_XY.
		return ImageView.ScaleType.FIT_XY;
	}

}
