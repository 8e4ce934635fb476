package torsalor.core.style;

import android.graphics.Color;
import android.graphics.Paint;

import torsalor.core.utilities.Utilities;

/**
 * The style sheet of a paint: color, width and style (stroke or fill).
 */
public class PaintSheet extends StyleSheet {

	public Paint getPaint() {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Color.parseColor throws IllegalArgumentException on color text it does not know.
		paint.setColor(Color.parseColor(get("color", "#000000")));
		// Width falls back to 1 when missing or not a number.
		paint.setStrokeWidth(Utilities.getFloat(get("width", null), 1));
		paint.setStyle(get("style", "stroke").equalsIgnoreCase("fill") ? Paint.Style.FILL : Paint.Style.STROKE);
		return paint;
	}

}
