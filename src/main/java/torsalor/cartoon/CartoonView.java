/*
 * Runs a repeating tick on the main thread. Each tick collects units from every registered
 * interface, swaps them in as the drawn set and schedules itself again after the current interval.
 * Units that drop out of the set and have autoRecycle set have their bitmaps recycled. An
 * interface that reuses a bitmap must therefore return the same unit again or clear autoRecycle.
 * play, stop and clear all post to the main handler, so calls made from one thread take effect in
 * the order they were made.
 */
package torsalor.cartoon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

/**
 * A view that, while playing, asks its cartoon interfaces for units each interval and draws them;
 * units drawn before are recycled when their autoRecycle is set.
 */
public class CartoonView extends View {

	public interface CartoonInterface {
		public ArrayList<CartoonUnit> getUnits(CartoonView view);
	}

	public static class CartoonUnit {
		public Bitmap bitmap;
		public Rect srcRect, targetRect;
		public boolean autoRecycle = true;
	}

	private final ArrayList<CartoonInterface> mInterfaces = new ArrayList<CartoonInterface>();
	private ArrayList<CartoonUnit> mUnits = new ArrayList<CartoonUnit>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * This is volatile because setInterval may be called from any thread while ticks read it on
	 * the main thread. A new value applies from the next scheduled tick.
	 */
	private volatile int mInterval = 100;
	private boolean mPlaying = false;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			final ArrayList<CartoonUnit> units = new ArrayList<CartoonUnit>();
			// The tick iterates a snapshot, so interfaces can be added or cleared from other
			// threads while it runs.
			for (CartoonInterface cartoonInterface : getInterfaces()) {
				final ArrayList<CartoonUnit> list = cartoonInterface.getUnits(CartoonView.this);
				// A null list adds nothing, so an interface that only steps its own state can
				// return null.
				if (list != null) units.addAll(list);
			}
			setUnits(units);
			mHandler.postDelayed(this, mInterval);
		}
	};

	public CartoonView(Context context) {
		super(context);
	}

	private ArrayList<CartoonInterface> getInterfaces() {
		synchronized (mInterfaces) {
			return new ArrayList<CartoonInterface>(mInterfaces);
		}
	}

	private void setUnits(ArrayList<CartoonUnit> units) {
		for (CartoonUnit unit : mUnits) {
			// contains compares CartoonUnit by identity, because it has no equals override. Only
			// the very same unit object survives recycling.
			if (unit.autoRecycle && unit.bitmap != null && !units.contains(unit)) unit.bitmap.recycle();
		}
		mUnits = units;
		invalidate();
	}

	public void add(CartoonInterface cartoonInterface) {
		synchronized (mInterfaces) {
			mInterfaces.add(cartoonInterface);
		}
	}

	public void clear() {
		synchronized (mInterfaces) {
			mInterfaces.clear();
		}
		// Interfaces are dropped at once under the lock. The units are emptied later on the main
		// thread, which also recycles their bitmaps.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setUnits(new ArrayList<CartoonUnit>());
			}
		});
	}

	public void play() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// This guard stops a second play from starting a second chain of ticks.
				if (mPlaying) return;
				mPlaying = true;
				mTick.run();
			}
		});
	}

	public void stop() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPlaying = false;
				// The tick only reposts itself, so removing its pending post ends playback.
				mHandler.removeCallbacks(mTick);
			}
		});
	}

	public void setInterval(int interval) {
		mInterval = interval;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (CartoonUnit unit : mUnits) {
			if (unit.bitmap != null && !unit.bitmap.isRecycled()) canvas.drawBitmap(unit.bitmap, unit.srcRect, unit.targetRect, null);
		}
	}

}
