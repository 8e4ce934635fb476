package torsalor.core.application;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The running app: its activity and the settings read from its resources.
 */
public class Application {

	public final Activity activity;
	/**
	 * Read once, when the application is built.
	 */
	public final Resource resources;

	public Application(Activity activity) {
		this.activity = activity;
		resources = new Resource(activity);
	}

	/**
	 * Shows the message in a dialog with an OK button; callable from any thread.
	 */
	public void alert(final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The OK button only closes the dialog. The activity must still be alive when this
				// runs.
				new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

}
