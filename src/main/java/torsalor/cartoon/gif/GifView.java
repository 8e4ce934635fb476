package torsalor.cartoon.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import torsalor.cartoon.CartoonView;
import torsalor.core.style.CanvasSheet;
import torsalor.core.utilities.Utilities;

public class GifView extends CartoonView {
			
	/**
	 * Null until a load starts and after a release; providers compare themselves against it.
	 */
	private GifDecoder decoder = null;
	/**
	 * A multiplier on each frame delay: a delay of 100 with a factor of 0.5 sets an interval of
	 * 50.
	 */
	private float speedFactor = 1;
	/**
	 * Starts at -1 so the first getUnits call moves it to frame 0.
	 */
	private int currentIndex = -1;
	
	public GifView(Context context) {
		super(context);
	}
	
	public void destroy() {
		// Playback stops and units are cleared before the decoder is released, so no frame is
		// drawn from a released decoder; errors during release are swallowed.
		this.stop();
		this.clear();
		if (decoder != null) {
			try {
				decoder.destroy();
				decoder = null;
			} catch (Error e) {
			} catch (Exception e) {}
		}
	}
		
	public void setGif(final String gifPath, final ImageView.ScaleType scale, final CanvasSheet style, final Runnable onStart, final Runnable onParseReady) {
		if (gifPath == null) {
			Toast.makeText(this.getContext(), "Null path.", Toast.LENGTH_LONG).show();
			return;
		}
		
		final String path = gifPath.toLowerCase().trim();
		// Only local files are accepted, so remote GIFs have to be cached first, as GifDialog
		// does. The check runs on a lowercased copy, so ".GIF" passes.
		if (!path.endsWith(".gif") || !path.startsWith("file://")) {
			Toast.makeText(this.getContext(), "Invalid path.", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (path.startsWith("file://")) {
	       	File gifFile = new File(Uri.parse(gifPath).getPath());
			if (!gifFile.exists() || !gifFile.isFile()) {
				Toast.makeText(this.getContext(), "Gif does not exist.", Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		// Stops and releases any running animation before the new decoder takes its place.
		this.destroy();
		currentIndex = -1;
		// Each load reads into its own decoder; only the latest one set here is drawn.
		final GifDecoder gif = decoder = new GifDecoder();
		// onStart runs on the calling thread before parsing starts.
		if (onStart != null) onStart.run();
		
		new Thread() {
			public void run() {
		 		
				try {
					// Opens the original, case-preserved path.
					FileInputStream is = new FileInputStream(new File(Uri.parse(gifPath).getPath()));
					gif.read(is);
				} catch (final Exception e) {
					// onParseReady still runs on failure so the caller can hide its progress; the
					// error toast is posted to the UI thread.
					if (onParseReady != null) onParseReady.run();
					GifView.this.post(new Runnable() {
						public void run() {
							Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show ();
						}
					});
					return;
				}
				
		 		// Read from the style's factor, with 1f passed as the fallback.
		 		speedFactor = Utilities.getFloat(style.factor, 1f);
		 		
		 		GifView.this.add(new CartoonInterface() {
					@Override
					public ArrayList<CartoonUnit> getUnits(CartoonView view) {
						ArrayList<CartoonUnit> units = null;
						if (decoder == gif) {
		 					currentIndex++;
		 					// Wraps around: with 3 frames the index runs 0, 1, 2, then 3 is out of
		 					// range and resets to 0.
		 					if (currentIndex < 0 || currentIndex > decoder.getFrameCount() - 1) currentIndex = 0;
							Bitmap frame = decoder.getFrame(currentIndex);
							//If bitmap is null, faults!
		 					int frameDelay = (int) (decoder.getDelay(currentIndex) * speedFactor);
		 					Rect targetRect;
		 					// CENTER_INSIDE scales by the smaller ratio and centres the frame. For
		 					// a 400x300 view and a 200x100 frame, the rate is min(2, 3) = 2,
		 					// giving 400x200 at left 0, top 50. Other scale types stretch the
		 					// frame to fill the view.
		 					if (scale.equals(ImageView.ScaleType.CENTER_INSIDE)) {
		 						float rateX = (float) view.getWidth() / (float) frame.getWidth();
		 						float rateY = (float) view.getHeight() / (float) frame.getHeight();
		 						float rate = Math.min (rateX, rateY);
		 						int w = (int) ((float) frame.getWidth() * rate);
		 						int h = (int) ((float) frame.getHeight() * rate);
		 						int t = (view.getHeight() - h) / 2;
		 						int l = (view.getWidth() - w) / 2;
		 						targetRect = new Rect(l, t, l + w, t + h);
		 					}
		 					else {
		 						targetRect = new Rect(0, 0, view.getWidth(), view.getHeight());
		 					}
		 					CartoonUnit unit = new CartoonUnit();
		 					unit.bitmap = frame;
		 					unit.srcRect = new Rect(0, 0, unit.bitmap.getWidth(), unit.bitmap.getHeight());
		 					unit.targetRect = targetRect;
		 					unit.autoRecycle = false; //Internal cache, never recycle!
		 					units = new ArrayList<CartoonUnit>();
		 					units.add(unit);
		 					// The interval is set again for every frame, so GIFs with uneven frame
		 					// delays keep their own timing.
		 					GifView.this.setInterval(frameDelay);
		 				}
						// Null when this provider's decoder is no longer the current one.
						return units;
					}
		 		});
		 		if (onParseReady != null) onParseReady.run();
		 		// Playback starts only after the provider is added and onParseReady has run.
		 		GifView.this.play();
			}
		}.start();
	}
}
