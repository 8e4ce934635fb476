package torsalor.core.browser.clazz;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;

/**
 * Runs a job on a worker thread: with a browser it shows the progress dialog and waits for the
 * result; without one it starts the job and returns at once.
 */
public class SyncTask {

	public interface BooleanRunnable {
		public boolean run();
	}

	public interface StringRunnable {
		public String run();
	}

	private boolean mBoolean;
	private String mString;

	public boolean run(final BooleanRunnable runnable, Browser browser, boolean closeWindowOnFinish) {
		run(new Runnable() {
			@Override
			public void run() {
				mBoolean = runnable.run();
			}
		}, browser, closeWindowOnFinish);
		// Without a browser the job may still be running, so its result is not read and true is
		// returned.
		return browser == null || mBoolean;
	}

	public String run(final StringRunnable runnable, Browser browser, boolean closeWindowOnFinish) {
		run(new Runnable() {
			@Override
			public void run() {
				mString = runnable.run();
			}
		}, browser, closeWindowOnFinish);
		// Without a browser the job is not waited for, so "" is returned in place of its result.
		return browser == null ? "" : mString;
	}

	private void run(Runnable runnable, Browser browser, boolean closeWindowOnFinish) {
		final Thread thread = new Thread(runnable);
		if (browser != null) browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		thread.start();
		if (browser == null) return;
		try {
			// Blocks the caller until the job ends; if interrupted, the field may still hold a
			// value from an earlier run.
			thread.join();
		} catch (InterruptedException e) {
			browser.exception("SyncTask", e);
		}
		// With closeWindowOnFinish false the dialog stays shown for the caller to hide.
		if (closeWindowOnFinish) browser.progressDialog.hide();
	}

}
