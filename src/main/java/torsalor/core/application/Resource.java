/*
 * Reads optional app settings from Android resources, looked up by name in the running package,
 * and falls back to built-in defaults when a name is not defined. The constructor resolves every
 * value once into final fields. Later resource changes are not reflected in an existing instance.
 * The static helpers run the same name lookup for a single flag or the icon id without building an
 * instance. A getIdentifier result of 0 means the name is not defined in the package, and that
 * always selects the default.
 */
package torsalor.core.application;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class Resource {
	
	/**
	 * Used as the prefix whenever no app_prefix string is defined.
	 */
	private static final String DEFAULT_PREFIX = "torsalor";
	
	private static final String STRING_PREFIX = "app_prefix";
	private static final String STRING_HOME = "app_home";
	private static final String STRING_AUTHOR = "app_author";
	private static final String STRING_EMAIL = "app_email";
	private static final String STRINGARRAY_DOMAIN_WHITE_LIST = "allow_domains";
	private static final String DRAWABLE_COVER = "cover";
	
	/**
	 * Names of optional string resources holding display settings; the boolean ones are parsed
	 * from text rather than read as bool resources.
	 */
	private static final String STRING_SCREENORIENTATION = "screenOrientation";
	private static final String STRING_TITLEBAR = "titleBar";
	private static final String STRING_STATUSBAR = "statusBar";
	private static final String STRING_FULLSCREEN = "fullScreen";
	private static final String STRING_PROGRESSCOVER = "progressCover";
	private static final String STRING_BROWSERPROGRESSDIALOG = "browserProgressDialog";
	private static final String STRING_BAIDUSTATISTIC = "baiduStatistic";
	private static final String STRING_BROWSERBACKGROUNDCOLOR = "browserBackgroundColor";
	
	public final String prefix;
	public final String home;
	public final String author;
	public final String email;
	public final String[] domainWhiteList;
	public final Drawable cover;
	
	public final String screenOrientation;
	public final boolean titleBar;
	public final boolean statusBar;
	public final boolean fullScreen;
	public final boolean progressCover;
	public final boolean browserProgressDialog;
	public final String browserBackgroundColor;
	public final boolean baiduStatistic;
	
	/**
	 * Looks up each name in the calling package's own resources, and each missing name falls back
	 * to a fixed default.
	 */
	public Resource(Context context) {
		final String packageName = context.getPackageName();
		final Resources resources = context.getResources();
		int identifier;
		
		identifier = resources.getIdentifier(STRING_PREFIX, "string", packageName);
		prefix = (identifier == 0) ? DEFAULT_PREFIX : resources.getString(identifier);
		
		identifier = resources.getIdentifier(STRING_HOME, "string", packageName);
		home = (identifier == 0) ? "" : resources.getString(identifier);
		
		identifier = resources.getIdentifier(STRING_AUTHOR, "string", packageName);
		author = (identifier == 0) ? "" : resources.getString(identifier);
		
		identifier = resources.getIdentifier(STRING_EMAIL, "string", packageName);
		email = (identifier == 0) ? "" : resources.getString(identifier);
		
		identifier = resources.getIdentifier(STRINGARRAY_DOMAIN_WHITE_LIST, "array", packageName);
		// Stays null rather than an empty array when allow_domains is absent, so readers must
		// check for null.
		domainWhiteList = (identifier == 0) ? null : resources.getStringArray(identifier);
		
		identifier = resources.getIdentifier(DRAWABLE_COVER, "drawable", packageName);
		// Null when the package defines no drawable named cover.
		cover = (identifier == 0) ? null : resources.getDrawable(identifier);
		
		identifier = resources.getIdentifier(STRING_SCREENORIENTATION, "string", packageName);
		screenOrientation = (identifier == 0) ? "auto" : resources.getString(identifier);
		
		identifier = resources.getIdentifier(STRING_TITLEBAR, "string", packageName);
		// Defaults to true, and only a case-insensitive "false" turns it off, so values such as
		// "no" or "0" leave the title bar enabled.
		titleBar = (identifier == 0) ? true : !resources.getString(identifier).equalsIgnoreCase("false");
		
		identifier = resources.getIdentifier(STRING_STATUSBAR, "string", packageName);
		statusBar = (identifier == 0) ? true : !resources.getString(identifier).equalsIgnoreCase("false");
		
		identifier = resources.getIdentifier(STRING_FULLSCREEN, "string", packageName);
		// The opposite rule from titleBar: only "true" in any case enables it, so "TRUE" gives
		// true while "yes" gives false.
		fullScreen = (identifier == 0) ? false : resources.getString(identifier).equalsIgnoreCase("true");
		
		identifier = resources.getIdentifier(STRING_PROGRESSCOVER, "string", packageName);
		progressCover = (identifier == 0) ? true : !resources.getString(identifier).equalsIgnoreCase("false");
		
		identifier = resources.getIdentifier(STRING_BROWSERPROGRESSDIALOG, "string", packageName);
		browserProgressDialog = (identifier == 0) ? true : !resources.getString(identifier).equalsIgnoreCase("false");
		
		identifier = resources.getIdentifier(STRING_BROWSERBACKGROUNDCOLOR, "string", packageName);
		// Kept as the raw resource text; no colour parsing or validation happens here.
		browserBackgroundColor = (identifier == 0) ? "#FFFFFF" : resources.getString(identifier);
		
		identifier = resources.getIdentifier(STRING_BAIDUSTATISTIC, "string", packageName);
		baiduStatistic = (identifier == 0) ? false : resources.getString(identifier).equalsIgnoreCase("true");
	}
	
	public static int getIconId(Context context) {
		// Returns 0 when no drawable named icon exists, so callers must treat 0 as absent.
		return context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
	}
	
	public static boolean isEnabled(Context context, String name, boolean defaultValue) {
		// Uses the context's own resources and package name.
		return isEnabled(context.getResources(), context.getPackageName(), name, defaultValue);
	}
	
	public static boolean isEnabled(Resources resources, String packageName, String name, boolean defaultValue) {
		// A name that is not defined leaves defaultValue unchanged. Called with "titleBar" and
		// true, this returns the same result as the titleBar field.
		final int identifier = resources.getIdentifier(name, "string", packageName);
		if (identifier != 0) {
			// A true default is only overridden by "false", a false default only by "true".
			if (defaultValue) {
				defaultValue = !resources.getString(identifier).equalsIgnoreCase("false");
			} else {
				defaultValue = resources.getString(identifier).equalsIgnoreCase("true");
			}
		}
		return defaultValue;
	}

}
