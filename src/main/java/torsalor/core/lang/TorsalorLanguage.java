/*
 * Fixed English texts. PROGRESS_ONGOING is what the browser's progress dialog shows while a page
 * or a job is loading.
 */
package torsalor.core.lang;

/**
 * Texts the app shows to the user.
 */
public class TorsalorLanguage {

	public static final String PROGRESS_ONGOING = "Loading...";
	public static final String PROGRESS_WAITING_FOR_SERVER = "Waiting for server...";
	public static final String PROGRESS_DOWNLOAD = "Downloading...";
	public static final String PROGRESS_UPLOAD = "Uploading...";
	public static final String MESSAGE_WEAK_NETWORK = "The network is weak or unavailable. Please try again later.";

}
