package torsalor.cartoon;

import android.graphics.Rect;

/**
 * Where a cartoon is drawn, and its z-index (higher ones are drawn over lower ones).
 */
public class Position {

	/**
	 * Cartoon moves this rect in place, so anyone holding it sees every move.
	 */
	public final Rect rect;
	public int z_index;

	public Position(Rect rect, int z_index) {
		this.rect = rect;
		this.z_index = z_index;
	}

}
