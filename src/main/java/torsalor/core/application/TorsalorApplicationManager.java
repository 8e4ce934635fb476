/*
 * Answers JavaScript queries from a browser about installed packages, declared components and
 * permissions, and running tasks, processes and services, mostly as JSON text built by string
 * concatenation. The static helpers whose names end in an underscore turn framework constants into
 * names and turn single info objects into JSON objects. The instance methods fetch data through
 * the Context taken from the Browser at construction and join the helper output into arrays. An
 * unknown package usually yields an empty string, or -1 from the numeric getters, while a known
 * package lacking the requested part yields "[]".
 */
package torsalor.core.application;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Debug;
import android.os.PatternMatcher;

import java.io.File;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;
import torsalor.core.utilities.Utilities;

/**
 * Registered with a Browser as a JavascriptInterface; every public instance method returns a
 * String, number or boolean so it can be handed back to script.
 */
public class TorsalorApplicationManager implements JavascriptInterface {
	
	/**
	 * Only the suffix of the exposed name; getInterfaceName puts the browser's resource prefix in
	 * front of it.
	 */
	public static final String INTERFACE_NAME = "ApplicationManager";
	/**
	 * Upper bound passed to getRunningTasks, getRunningServices and getRecentTasks, so those lists
	 * and the counts built from them hold at most 999 entries.
	 */
	public static final int MAX_NUM = 999;

	/**
	 * Used to report exceptions from getRecentTasks and getProcessMemoryInfo and to build the
	 * interface name.
	 */
	private final Browser mBrowser;
	/**
	 * Taken once from the browser at construction; every PackageManager and ActivityManager lookup
	 * in the instance methods goes through it.
	 */
	private final Context mContext;

	public TorsalorApplicationManager(Browser browser) {
		mBrowser = browser;
		mContext = mBrowser.getContext();
	}

	@Override
	public String getInterfaceName() {
		// Read on each call, so the name follows whatever prefix the browser's resources hold at
		// that moment.
		return mBrowser.application.resources.prefix + INTERFACE_NAME;
	}

	@Override
	public JavascriptInterface getNewInterface(Browser browser) {
		// Binds a fresh instance to the given browser's context, unlike getInheritInterface.
		return new TorsalorApplicationManager(browser);
	}

	@Override
	public JavascriptInterface getInheritInterface(Browser browser) {
		// Returns this same instance, which stays bound to the original browser's context and
		// exception reporting.
		return this;
	}
	
	/**
	 * Any value outside the seven listed cases is reported as SCREEN_ORIENTATION_UNSPECIFIED, so
	 * the output cannot tell an unlisted orientation apart from an unspecified one.
	 */
	public static String getScreenOrientation_(int ori) {
		switch (ori) {
		case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
			return "SCREEN_ORIENTATION_UNSPECIFIED";
		case ActivityInfo.SCREEN_ORIENTATION_BEHIND:
			return "SCREEN_ORIENTATION_BEHIND";
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			return "SCREEN_ORIENTATION_LANDSCAPE";
		case ActivityInfo.SCREEN_ORIENTATION_NOSENSOR:
			return "SCREEN_ORIENTATION_NOSENSOR";
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			return "SCREEN_ORIENTATION_PORTRAIT";
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
			return "SCREEN_ORIENTATION_SENSOR";
		case ActivityInfo.SCREEN_ORIENTATION_USER:
			return "SCREEN_ORIENTATION_USER";
		default:
			return "SCREEN_ORIENTATION_UNSPECIFIED";
		}
	}
	
	/**
	 * Any unlisted mode falls back to LAUNCH_MULTIPLE, the same text as the standard mode.
	 */
	public static String getLaunchMode_(int mode) {
		switch (mode) {
		case ActivityInfo.LAUNCH_MULTIPLE:
			return "LAUNCH_MULTIPLE";
		case ActivityInfo.LAUNCH_SINGLE_INSTANCE:
			return "LAUNCH_SINGLE_INSTANCE";
		case ActivityInfo.LAUNCH_SINGLE_TASK:
			return "LAUNCH_SINGLE_TASK";
		case ActivityInfo.LAUNCH_SINGLE_TOP:
			return "LAUNCH_SINGLE_TOP";
		default:
			return "LAUNCH_MULTIPLE";
		}
	}

	/**
	 * Builds one JSON object for an activity; getReceivers also routes receivers through here, so
	 * receiver objects carry launchMode and screenOrientation too. The label goes through
	 * String.valueOf and then Utilities.getJsonString and is inserted without added quotes. The
	 * other string fields are placed raw between quotes, and a null field shows up as the text
	 * "null".
	 */
	public static String getJsonActivityInfo_(Context context,
			ActivityInfo ai) {
		final PackageManager pm = context.getPackageManager();
		String result = "{";
		result += "\"name\":\"" + ai.name + "\"";
		result += ",\"label\":" + Utilities.getJsonString(String.valueOf(ai.loadLabel(pm)));
		result += ",\"packageName\":\"" + ai.packageName + "\"";
		result += ",\"processName\":\"" + ai.processName + "\"";
		result += ",\"launchMode\":\"" + getLaunchMode_(ai.launchMode) + "\"";
		result += ",\"permission\":\"" + ai.permission + "\"";
		result += ",\"screenOrientation\":\"" + getScreenOrientation_(ai.screenOrientation) + "\"";
		result += ",\"targetActivity\":\"" + ai.targetActivity + "\"";
		result += ",\"taskAffinity\":\"" + ai.taskAffinity + "\"";
		result += ",\"enabled\":" + (ai.enabled ? "true" : "false");
		result += ",\"exported\":" + (ai.exported ? "true" : "false");
		result += "}";
		return result;
	}
	
	/**
	 * Builds one JSON object for an application in the same style as getJsonActivityInfo_. The
	 * label and description are run through Utilities.getJsonString, while paths, names and
	 * permission are placed raw between quotes.
	 */
	public static String getJsonApplicationInfo_(Context context,
			ApplicationInfo ai) {
		final PackageManager pm = context.getPackageManager();
		String result = "{";
		result += "\"packageName\":\"" + ai.packageName + "\"";
		result += ",\"uid\":" + ai.uid;
		result += ",\"label\":" + Utilities.getJsonString(String.valueOf(ai.loadLabel(pm)));
		result += ",\"name\":\"" + ai.name + "\"";
		result += ",\"processName\":\"" + ai.processName + "\"";
		result += ",\"className\":\"" + ai.className + "\"";
		result += ",\"description\":" + Utilities.getJsonString(String.valueOf(ai.loadDescription(pm)));
		result += ",\"manageSpaceActivityName\":\"" + ai.manageSpaceActivityName + "\"";
		result += ",\"publicSourceDir\":\"" + ai.publicSourceDir + "\"";
		result += ",\"sourceDir\":\"" + ai.sourceDir + "\"";
		result += ",\"dataDir\":\"" + ai.dataDir + "\"";
		// Masking with 0xffffffffL widens the int flags without sign extension, so bit 31 stays
		// bit 31 instead of also setting bits 32 to 63. BitSet.toString then lists the set bit
		// indexes; for example flags 0x81 become "{0, 7}".
		result += ",\"flags\":\"" + BitSet.valueOf(new long[] { ai.flags & 0xffffffffL }).toString() + "\"";
		result += ",\"permission\":\"" + ai.permission + "\"";
		result += ",\"taskAffinity\":\"" + ai.taskAffinity + "\"";
		result += ",\"targetSdkVersion\":" + ai.targetSdkVersion;
		result += ",\"enabled\":" + (ai.enabled ? "true" : "false");
		result += "}";
		return result;
	}
	
	/**
	 * Builds a small JSON object for one permission; the description goes through
	 * Utilities.getJsonString and the group is quoted raw, so a permission with no group gives
	 * "null".
	 */
	public static String getJsonPermissionInfo_(Context context, PermissionInfo pi) {
		final PackageManager pm = context.getPackageManager();
		String result = "{";
		result += "\"name\":\"" + pi.name + "\"";
		result += ",\"description\":" + Utilities.getJsonString(String.valueOf(pi.loadDescription(pm)));
		result += ",\"protectionLevel\":\"" + getPermissionProtectionLevel_(pi.protectionLevel) + "\"";
		result += ",\"group\":\"" + pi.group + "\"";
		result += "}";
		return result;
	}
	
	public static String getPermissionProtectionLevel_(int level) {
		// Masking with PROTECTION_MASK_BASE drops the extra flag bits above the base level before
		// matching. For example, a signature level with an added flag bit still yields
		// PROTECTION_SIGNATURE; unmatched base values fall back to PROTECTION_NORMAL.
		switch(level & PermissionInfo.PROTECTION_MASK_BASE) {
		case PermissionInfo.PROTECTION_DANGEROUS:
			return "PROTECTION_DANGEROUS";
		case PermissionInfo.PROTECTION_NORMAL:
			return "PROTECTION_NORMAL";
		case PermissionInfo.PROTECTION_SIGNATURE:
			return "PROTECTION_SIGNATURE";
		case PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM:
			return "PROTECTION_SIGNATURE_OR_SYSTEM";
		default:
			return "PROTECTION_NORMAL";
		}
	}
	
	/**
	 * Unlisted pattern types fall back to PATTERN_LITERAL.
	 */
	public static String getPatternMacherType_(int type) {
		switch (type) {
		case PatternMatcher.PATTERN_LITERAL:
			return "PATTERN_LITERAL";
		case PatternMatcher.PATTERN_PREFIX:
			return "PATTERN_PREFIX";
		case PatternMatcher.PATTERN_SIMPLE_GLOB:
			return "PATTERN_SIMPLE_GLOB";
		default:
			return "PATTERN_LITERAL";
		}
	}
	
	/**
	 * Serializes an IntentFilter into six arrays plus the priority. Each loop writes a comma
	 * before every element except the first, so a filter with no entries of a kind gives an empty
	 * array. Authorities become {host, port} objects and paths become {path, type} objects.
	 */
	public static String getJsonIntentFilter_(IntentFilter filter) {
		String result = "{";
		result += "\"actions\":[";
		for (int i = 0; i < filter.countActions(); i++) {
			if (i > 0) result += ",";
			result += "\"" + filter.getAction(i) + "\"";
		}
		result += "]";
		result += ",\"categories\":[";
		for (int i = 0; i < filter.countCategories(); i++) {
			if (i > 0) result += ",";
			result += "\"" + filter.getCategory(i) + "\"";
		}
		result += "]";
		result += ",\"dataSchemes\":[";
		for (int i = 0; i < filter.countDataSchemes(); i++) {
			if (i > 0) result += ",";
			result += "\"" + filter.getDataScheme(i) + "\"";
		}
		result += "]";
		result += ",\"dataTypes\":[";
		for (int i = 0; i < filter.countDataTypes(); i++) {
			if (i > 0) result += ",";
			result += "\"" + filter.getDataType(i) + "\"";
		}
		result += "]";
		result += ",\"dataAuthorities\":[";
		for (int i = 0; i < filter.countDataAuthorities(); i++) {
			if (i > 0) result += ",";
			final IntentFilter.AuthorityEntry authority = filter.getDataAuthority(i);
			result += "{";
			result += "\"host\":\"" + authority.getHost() + "\"";
			result += ",\"port\":" + authority.getPort();
			result += "}";
		}
		result += "]";
		result += ",\"dataPaths\":[";
		for (int i = 0; i < filter.countDataPaths(); i++) {
			if (i > 0) result += ",";
			final PatternMatcher matcher = filter.getDataPath(i);
			result += "{";
			result += "\"path\":\"" + matcher.getPath() + "\"";
			result += ",\"type\":\"" + getPatternMacherType_(matcher.getType()) + "\"";
			result += "}";
		}
		result += "]";
		result += ",\"priority\":" + filter.getPriority();
		result += "}";
		return result;
	}
	
	/**
	 * Unlisted importance levels become the text "unknown" rather than a constant name.
	 */
	public static String getProcessImportance_(int importance) {
		switch(importance) {
		case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
			return "IMPORTANCE_BACKGROUND";
		case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
			return "IMPORTANCE_VISIBLE";
		case RunningAppProcessInfo.IMPORTANCE_EMPTY:
			return "IMPORTANCE_EMPTY";
		case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
			return "IMPORTANCE_FOREGROUND";
		case RunningAppProcessInfo.IMPORTANCE_SERVICE:
			return "IMPORTANCE_SERVICE";
		default:
			return "unknown";
		}
	}
	
	/**
	 * Only two reason codes are named; anything else, including the code for no reason, becomes
	 * "unknown".
	 */
	public static String getProcessImportanceReason_(int reason) {
		switch(reason) {
		case RunningAppProcessInfo.REASON_PROVIDER_IN_USE:
			return "REASON_PROVIDER_IN_USE";
		case RunningAppProcessInfo.REASON_SERVICE_IN_USE:
			return "REASON_SERVICE_IN_USE";
		default:
			return "unknown";
		}
	}
	
	/**
	 * Serializes one running process. The reason component is optional, so both branches below
	 * write the same three keys and the object shape stays fixed.
	 */
	public static String getJsonInfoForProcessInfo_(Context context, RunningAppProcessInfo info) {
		String result = "{";
		result += "\"processName\":\"" + info.processName + "\"";
		result += ",\"pid\":" + info.pid;
		result += ",\"uid\":" + info.uid;
		result += ",\"importance\":\"" + getProcessImportance_(info.importance) + "\"";
		result += ",\"lru\":" + info.lru;
		result += ",\"importanceReason\":\"" + getProcessImportanceReason_(info.importanceReasonCode) + "\"";
		result += ",\"importanceReasonPid\":" + info.importanceReasonPid;
		// With no component, the three keys hold empty strings, so script can read them without
		// checking for absence.
		if (info.importanceReasonComponent == null) {
			result += ",\"importanceReasonPackageName\":\"\"";
			result += ",\"importanceReasonClassName\":\"\"";
			result += ",\"importanceReasonShortClassName\":\"\"";
		} else {
			result += ",\"importanceReasonPackageName\":\"" + info.importanceReasonComponent.getPackageName() + "\"";
			result += ",\"importanceReasonClassName\":\"" + info.importanceReasonComponent.getClassName() + "\"";
			result += ",\"importanceReasonShortClassName\":\"" + info.importanceReasonComponent.getShortClassName() + "\"";
		}

		// Joins the package names into one comma-separated string, not a JSON array; for example
		// pkgList {"a","b"} gives "a,b", and a null list gives "".
		String pkgList = "";
		if (info.pkgList != null) {
			for (int i = 0; i < info.pkgList.length; i++) {
				if (i != 0) pkgList += ",";
				pkgList += info.pkgList[i];
			}
		}
		result += ",\"packageList\":\"" + pkgList + "\"";
		
		result += "}";
		return result;
	}
	
	/**
	 * Serializes a service in the same style as the activity helper, with only the label going
	 * through Utilities.getJsonString.
	 */
	public static String getJsonServiceInfo_(Context context,
			ServiceInfo si) {
		final PackageManager pm = context.getPackageManager();
		String result = "{";
		result += "\"name\":\"" + si.name + "\"";
		result += ",\"label\":" + Utilities.getJsonString(String.valueOf(si.loadLabel(pm)));
		result += ",\"packageName\":\"" + si.packageName + "\"";
		result += ",\"processName\":\"" + si.processName + "\"";
		result += ",\"permission\":\"" + si.permission + "\"";
		result += ",\"enabled\":" + (si.enabled ? "true" : "false");
		result += ",\"exported\":" + (si.exported ? "true" : "false");
		result += "}";
		return result;
	}
	
	/**
	 * Serializes a content provider. The authority and both permissions are quoted raw, so a
	 * provider without a read or write permission shows "null" for it.
	 */
	public static String getJsonProviderInfo_(Context context,
			ProviderInfo pi) {
		final PackageManager pm = context.getPackageManager();
		String result = "{";
		result += "\"name\":\"" + pi.name + "\"";
		result += ",\"label\":" + Utilities.getJsonString(String.valueOf(pi.loadLabel(pm)));
		result += ",\"packageName\":\"" + pi.packageName + "\"";
		result += ",\"processName\":\"" + pi.processName + "\"";
		result += ",\"authority\":\"" + pi.authority + "\"";
		result += ",\"readPermission\":\"" + pi.readPermission + "\"";
		result += ",\"writePermission\":\"" + pi.writePermission + "\"";
		result += ",\"enabled\":" + (pi.enabled ? "true" : "false");
		result += ",\"exported\":" + (pi.exported ? "true" : "false");
		result += "}";
		return result;
	}
	
	/**
	 * Scans every installed application, including those reported under GET_UNINSTALLED_PACKAGES,
	 * and returns the first whose processName matches. When several share a process, list order
	 * decides. A null processName or no match returns null.
	 */
	public static ApplicationInfo getApplicationInfoByProcessName_(final Context context,
			String processName) {
		if (processName != null) {
			final PackageManager packageManager = context.getPackageManager();
			Iterator<ApplicationInfo> iterator = packageManager
					.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)
					.iterator();
			while (iterator.hasNext()) {
				final ApplicationInfo ai = iterator.next();
				if (processName.equals(ai.processName)) return ai;
			}
		}
		return null;
	}
	
	/**
	 * Lists every installed application as a JSON array of getJsonApplicationInfo_ objects.
	 */
	public String getInstalledApplications() {
		final PackageManager packageManager = mContext.getPackageManager();
		Iterator<ApplicationInfo> iterator = packageManager
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)
				.iterator();
		String result = "";
		while (iterator.hasNext()) {
			// Testing for an empty result works as a first-element check because every helper
			// object starts with "{", so result is never empty after the first append.
			if (!result.equals("")) result += ",";
			result += getJsonApplicationInfo_(mContext, iterator.next());
		}
		return "[" + result + "]";
	}
	
	/**
	 * Returns one application's JSON object, or "" when the package name is not found.
	 */
	public String getApplicationInfo(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		try {
			ApplicationInfo ai = packageManager.getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_PERMISSIONS
					| PackageManager.GET_URI_PERMISSION_PATTERNS);
			return getJsonApplicationInfo_(mContext, ai);
		} catch (NameNotFoundException e) {
			return "";
		}
	}
	
	/**
	 * Same pattern as the other per-package component getters. An unknown package returns "", and
	 * a package that declares no activities leaves the array null and falls through to "[]".
	 */
	public String getActivities(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES | PackageManager.GET_URI_PERMISSION_PATTERNS
					| PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
			if (packageInfo.activities != null) {
				String result = "";
				for (int i = 0; i < packageInfo.activities.length; i++) {
					if (i > 0) result += ",";
					result += getJsonActivityInfo_(mContext, packageInfo.activities[i]);
				}
				return "[" + result + "]";
			} 
		} catch (NameNotFoundException e) {
			return "";
		}
		return "[]";
	}
	
	/**
	 * A null process name asks for providers without a process filter; the uid only matters when a
	 * process name is given. A null list is turned into "[]".
	 */
	public String getAllContentProviders() {
		PackageManager packageManager = mContext.getPackageManager();
		List<ProviderInfo> list = packageManager.queryContentProviders(null, 0, 0);
		if (list != null) {
			String result = "";
			Iterator<ProviderInfo> iterator = list.iterator();
			while (iterator.hasNext()) {
				if (!result.equals("")) result += ",";
				result += getJsonProviderInfo_(mContext, iterator.next());
			}
			return "[" + result + "]";
		}
		return "[]";
	}
	
	/**
	 * Lists the providers declared by one package, with "" for an unknown package and "[]" when it
	 * declares none.
	 */
	public String getProverders(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_PROVIDERS | PackageManager.GET_URI_PERMISSION_PATTERNS
					| PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
			if (packageInfo.providers != null) {
				String result = "";
				for (int i = 0; i < packageInfo.providers.length; i++) {
					if (i > 0) result += ",";
					result += getJsonProviderInfo_(mContext, packageInfo.providers[i]);
				}
				return "[" + result + "]";
			} 
		} catch (NameNotFoundException e) {
			return "";
		}
		return "[]";
	}
	
	/**
	 * Receivers arrive as ActivityInfo, which is why they share getJsonActivityInfo_ with
	 * activities.
	 */
	public String getReceivers(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_RECEIVERS | PackageManager.GET_URI_PERMISSION_PATTERNS
					| PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
			if (packageInfo.receivers != null) {
				String result = "";
				for (int i = 0; i < packageInfo.receivers.length; i++) {
					if (i > 0) result += ",";
					result += getJsonActivityInfo_(mContext, packageInfo.receivers[i]);
				}
				return "[" + result + "]";
			} 
		} catch (NameNotFoundException e) {
			return "";
		}
		return "[]";
	}
	
	/**
	 * Lists the services declared by one package through getJsonServiceInfo_.
	 */
	public String getServices(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_SERVICES | PackageManager.GET_URI_PERMISSION_PATTERNS
					| PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
			if (packageInfo.services != null) {
				String result = "";
				for (int i = 0; i < packageInfo.services.length; i++) {
					if (i > 0) result += ",";
					result += getJsonServiceInfo_(mContext, packageInfo.services[i]);
				}
				return "[" + result + "]";
			} 
		} catch (NameNotFoundException e) {
			return "";
		}
		return "[]";
	}
	
	/**
	 * Reads the permissions the package itself defines (the permissions field), unlike
	 * getUserPermissions, which reads those it requests.
	 */
	public String getPermissions(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
			if (packageInfo.permissions != null) {
				String result = "";
				for (int i = 0; i < packageInfo.permissions.length; i++) {
					if (i > 0) result += ",";
					result += getJsonPermissionInfo_(mContext, packageInfo.permissions[i]);
				}
				return "[" + result + "]";
			} 
		} catch (NameNotFoundException e) {
			return "";
		}
		return "[]";
	}
	
	/**
	 * Group ids are written as bare numbers; for example gids {5, 7} become "[5,7]".
	 */
	public String getGIDs(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_GIDS | PackageManager.GET_UNINSTALLED_PACKAGES);
			if (packageInfo.gids != null) {
				String result = "";
				for (int i = 0; i < packageInfo.gids.length; i++) {
					if (i > 0) result += ",";
					result += packageInfo.gids[i];
				}
				return "[" + result + "]";
			} 
		} catch (NameNotFoundException e) {
			return "";
		}
		return "[]";
	}
	
	/**
	 * Each shared library entry is a file path written as a quoted string.
	 */
	public String getSharedLibraryFiles(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		try {
			ApplicationInfo ai = packageManager.getApplicationInfo(packageName,
					PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_UNINSTALLED_PACKAGES);
			if (ai.sharedLibraryFiles != null) {
				String result = "";
				for (int i = 0; i < ai.sharedLibraryFiles.length; i++) {
					if (i > 0) result += ",";
					result += "\"" + ai.sharedLibraryFiles[i] + "\"";
				}
				return "[" + result + "]";
			} 
		} catch (NameNotFoundException e) {
			return "";
		}
		return "[]";
	}

	/**
	 * Instance wrapper so script can reach getSize_ with the browser's context.
	 */
	public long getSize(String packageName) {
		return getSize_(mContext, packageName);
	}
	
	/**
	 * Returns the byte length of the package file at sourceDir. It returns -1 when that file
	 * cannot be read and also when the package is unknown, so script cannot tell the two cases
	 * apart.
	 */
	public static long getSize_(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES
					| PackageManager.GET_PERMISSIONS | PackageManager.GET_URI_PERMISSION_PATTERNS);
			File file = new File(ai.sourceDir);
			return file.canRead() ? file.length() : -1;
		} catch (NameNotFoundException e) {
			return -1;
		}
	}
	
	/**
	 * Maps the enabled setting to a name, and any unlisted state to
	 * COMPONENT_ENABLED_STATE_DEFAULT. The lookup throws IllegalArgumentException for an unknown
	 * package, which becomes "".
	 */
	public String getEnableSetting(String packageName) {
		final PackageManager packageManager = mContext.getPackageManager();
		try {
			switch (packageManager.getApplicationEnabledSetting(packageName)) {
			case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
				return "COMPONENT_ENABLED_STATE_DEFAULT";
			case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
				return "COMPONENT_ENABLED_STATE_ENABLED";
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
				return "COMPONENT_ENABLED_STATE_DISABLED";
			default:
				return "COMPONENT_ENABLED_STATE_DEFAULT";
			}
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
	
	/**
	 * -1 marks an unknown package.
	 */
	public int getVersionCode(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			return -1;
		}
	}
	
	/**
	 * Returns versionName as stored, which may be null when the package sets none; "" marks an
	 * unknown package.
	 */
	public String getVersionName(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return packageInfo.versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}
	
	/**
	 * Lists the permission names the package requests, each as a quoted string.
	 */
	public String getUserPermissions(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS | PackageManager.GET_URI_PERMISSION_PATTERNS
					| PackageManager.GET_UNINSTALLED_PACKAGES);
			if (packageInfo.requestedPermissions != null) {
				String result = "";
				for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
					if (i > 0) result += ",";
					result += "\"" + packageInfo.requestedPermissions[i] + "\"";
				}
				return "[" + result + "]";
			} 
		} catch (NameNotFoundException e) {
			return "";
		}
		return "[]";
	}
	
	/**
	 * result starts as "[]" and is cleared only after the query succeeds, so a
	 * NameNotFoundException for the group returns "[]", unlike the package getters, which return
	 * "". A successful query with no permissions also gives "[]".
	 */
	public String getAllPermissionsByGroup(String group) {
		PackageManager packageManager = mContext.getPackageManager();
		String result = "[]";
		try {
			List<PermissionInfo> permissions = packageManager.queryPermissionsByGroup(group, 0);
			result = "";
			final Iterator<PermissionInfo> iterator = permissions.iterator();
			while(iterator.hasNext()) {
				if (!result.equals("")) result += ",";
				result += getJsonPermissionInfo_(mContext, iterator.next());
			}
			result = "[" + result + "]";
		} catch (NameNotFoundException e) {
		}
		return result;
	}
	
	/**
	 * Lists every permission group as {name, description}; the description goes through
	 * Utilities.getJsonString with the same PackageManager.
	 */
	public String getAllPermissionGroupInfo() {
		final PackageManager packageManager = mContext.getPackageManager();
		List<PermissionGroupInfo> list = packageManager.getAllPermissionGroups(0);
		String result = "";
		Iterator<PermissionGroupInfo> iterator = list.iterator();
		while (iterator.hasNext()) {
			if (!result.equals("")) result += ",";
			final PermissionGroupInfo pgi = iterator.next();
			result += "{";
			result += "\"name\":\"" + pgi.name + "\"";
			result += ",\"description\":" + Utilities.getJsonString(String.valueOf(pgi.loadDescription(packageManager)));
			result += "}";
		}
		return "[" + result + "]";
	}
	
	/**
	 * GET_CONFIGURATIONS is what fills reqFeatures; only each feature's name is kept, quoted, so a
	 * feature entry with no name appears as "null".
	 */
	public String getFeatures(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_CONFIGURATIONS);
			if (packageInfo.reqFeatures != null) {
				String result = "";
				for (int i = 0; i < packageInfo.reqFeatures.length; i++) {
					if (i > 0) result += ",";
					result += "\"" + packageInfo.reqFeatures[i].name + "\"";
				}
				return "[" + result + "]";
			} 
		} catch (NameNotFoundException e) {
			return "";
		}
		return "[]";
	}
	
	/**
	 * Lists the names of the features the device reports; an entry whose name is null is written
	 * as "null".
	 */
	public String getSystemAvailableFeatures() {
		PackageManager packageManager = mContext.getPackageManager();
		FeatureInfo[] features = packageManager.getSystemAvailableFeatures();
		String result = "";
		for (int i = 0; i < features.length; i++) {
			if (i > 0) result += ",";
			result += "\"" + features[i].name + "\"";
		}
		return "[" + result + "]";
	}
	
	/**
	 * Lists the shared library names the system reports, each quoted.
	 */
	public String getSystemSharedLibraryNames() {
		PackageManager packageManager = mContext.getPackageManager();
		String[] names = packageManager.getSystemSharedLibraryNames();
		String result = "";
		for (int i = 0; i < names.length; i++) {
			if (i > 0) result += ",";
			result += "\"" + names[i] + "\"";
		}
		return "[" + result + "]";
	}
	
	/**
	 * Returns the installer package name as the framework gives it, which may be null; an unknown
	 * package throws IllegalArgumentException and yields "".
	 */
	public String getInstaller(String packageName) {
		final PackageManager packageManager = mContext.getPackageManager();
		try {
			return packageManager.getInstallerPackageName(packageName);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/**
	 * The loop condition checks for a null array, so a uid with no packages gives "[]" instead of
	 * failing.
	 */
	public String getPackagesForUid(int uid) {
		final PackageManager packageManager = mContext.getPackageManager();
		String[] packages = packageManager.getPackagesForUid(uid);
		String result = "";
		for (int i = 0; packages != null && i < packages.length; i++) {
			if (i > 0) result += ",";
			result += "\"" + packages[i] + "\"";
		}
		return "[" + result + "]";
	}

	/**
	 * Passes the framework result straight through, so a uid with no name returns null.
	 */
	public String getNameForUid(int uid) {
		final PackageManager packageManager = mContext.getPackageManager();
		return packageManager.getNameForUid(uid);
	}

	public boolean isSafeMode() {
		final PackageManager packageManager = mContext.getPackageManager();
		return packageManager.isSafeMode();
	}
	
	/**
	 * Returns null when the package has no shared user id, and "" when the package is unknown.
	 */
	public String getSharedUserId(String packageName) {
		final PackageManager packageManager = mContext.getPackageManager();
		try {
			return packageManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES).sharedUserId;
		} catch (NameNotFoundException e) {
			return "";
		}
	}
	
	/**
	 * Returns the shared user label resource id as an int; -1 marks an unknown package.
	 */
	public int getSharedUserLabel(String packageName) {
		final PackageManager packageManager = mContext.getPackageManager();
		try {
			return packageManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES).sharedUserLabel;
		} catch (NameNotFoundException e) {
			return -1;
		}		
	}
	
	/**
	 * Each signature is written as the character string from toCharsString, quoted, in the order
	 * the framework returns them.
	 */
	public String getSignatures(String packageName) {
		final PackageManager pm = mContext.getPackageManager();
		try {
			Signature[] signatures = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES | PackageManager.GET_UNINSTALLED_PACKAGES).signatures;
			String result = "";
			for (int i = 0; i < signatures.length; i++) {
				if (i > 0) result += ",";
				result += "\"" + signatures[i].toCharsString() + "\"";
			}
			return "[" + result + "]";
		} catch (NameNotFoundException e) {
			return "";
		}
	}
	
	/**
	 * Lists at most MAX_NUM running tasks, each with its base and top activity as nested
	 * {packageName, className, shortClassName} objects and its description quoted raw.
	 */
	public String getRunningTasks() {
		final ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = am.getRunningTasks(MAX_NUM);
		String result = "";
		for (RunningTaskInfo task : tasks) {
			if (!result.equals("")) result += ",";
			result += "{";
			result += "\"id\":" + task.id;
			result += ",\"numActivities\":" + task.numActivities;
			result += ",\"numRunning\":" + task.numRunning;
			result += ",\"baseActivity\":{";
			final ComponentName base = task.baseActivity;
			result += "\"packageName\":\"" + base.getPackageName() + "\"";
			result += ",\"className\":\"" + base.getClassName() + "\"";
			result += ",\"shortClassName\":\"" + base.getShortClassName() + "\"";
			result += "}";
			result += ",\"topActivity\":{";
			final ComponentName top = task.topActivity;
			result += "\"packageName\":\"" + top.getPackageName() + "\"";
			result += ",\"className\":\"" + top.getClassName() + "\"";
			result += ",\"shortClassName\":\"" + top.getShortClassName() + "\"";
			result += "}";
			result += ",\"description\":\"" + task.description + "\"";
			result += "}";
		}
		return "[" + result + "]";
	}
	
	/**
	 * Counts the same capped list getRunningTasks serializes, so the result never exceeds MAX_NUM.
	 */
	public int getRunningTaskNumber() {
		final ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getRunningTasks(MAX_NUM).size();
	}
	
	/**
	 * Serializes every running app process through getJsonInfoForProcessInfo_.
	 */
	public String getRunningAppProcesses() {
		final ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		String result = "";
		Iterator<RunningAppProcessInfo> iterator = processes.iterator();
		while (iterator.hasNext()) {
			if (!result.equals("")) result += ",";
			result += getJsonInfoForProcessInfo_(mContext, iterator.next());
		}
		return "[" + result + "]";
	}
	
	/**
	 * Counts running app processes with no cap.
	 */
	public int getRunningAppNumber() {
		final ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getRunningAppProcesses().size();
	}
	
	/**
	 * Lists at most MAX_NUM running services with their counters and times written as bare numbers
	 * and the service component flattened into the same object.
	 */
	public String getRunningServices() {
		final ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> services = am.getRunningServices(MAX_NUM);
		String result = "";
		for (RunningServiceInfo service : services) {
			if (!result.equals("")) result += ",";
			result += "{";
			result += "\"pid\":" + service.pid;
			result += ",\"processName\":\"" + service.process + "\"";
			result += ",\"activeSince\":" + service.activeSince;
			result += ",\"restarting\":" + service.restarting;
			result += ",\"clientCount\":" + service.clientCount;
			result += ",\"crashCount\":" + service.crashCount;
			result += ",\"lastActivityTime\":" + service.lastActivityTime;
			result += ",\"clientPackage\":\"" + service.clientPackage + "\"";
			result += ",\"uid\":" + service.uid;
			result += ",\"foreground\":" + (service.foreground ? "true" : "false");
			result += ",\"started\":" + (service.started ? "true" : "false");
			ComponentName component = service.service; 
			result += ",\"packageName\":\"" + component.getPackageName() + "\"";
			result += ",\"className\":\"" + component.getClassName() + "\"";
			result += ",\"shortClassName\":\"" + component.getShortClassName() + "\"";
			result += "}";
		}
		return "[" + result + "]";
	}
	
	/**
	 * Counts the same capped list getRunningServices serializes.
	 */
	public int getRunningServiceNumber() {
		final ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getRunningServices(MAX_NUM).size();
	}
	
	/**
	 * Lists recent tasks, guarding the intent and the origin component separately so one bad task
	 * does not lose the whole list. Any other failure is reported to the browser and the method
	 * returns "".
	 */
	public String getRecentTasks() {
		try {
			final ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			// RECENT_WITH_EXCLUDED also returns tasks marked to stay out of the recents list.
			List<RecentTaskInfo> tasks = am.getRecentTasks(MAX_NUM, ActivityManager.RECENT_WITH_EXCLUDED);
			String result = "";
			Iterator<RecentTaskInfo> iterator = tasks.iterator();
			while (iterator.hasNext()) {
				final RecentTaskInfo task = iterator.next();
				if (!result.equals("")) result += ",";
				result += "{";
				result += "\"id\":" + task.id;
				boolean intentError = false;
				try {
					// If toUri or the base intent fails, the exception is thrown before the
					// assignment, so result is unchanged and the empty fallback below adds the key
					// exactly once.
					result += ",\"intent\":\"" + task.baseIntent.toUri(Intent.URI_INTENT_SCHEME) + "\"";
				} catch (Exception e) {
					intentError = true;
				}
				if (intentError) result += ",\"intent\":\"\"";
				boolean originError = false;
				try {
					// A null origActivity throws on the first getter call before anything is
					// appended, so the empty fallback keys are not added twice.
					final ComponentName component = task.origActivity;
					result += ",\"packageName\":\"" + component.getPackageName() + "\"";
					result += ",\"className\":\"" + component.getClassName() + "\"";
					result += ",\"shortClassName\":\"" + component.getShortClassName() + "\"";
				} catch (Exception e) {
					originError = true;
				}
				if (originError) {
					result += ",\"packageName\":\"\"";
					result += ",\"className\":\"\"";
					result += ",\"shortClassName\":\"\"";
				}
				result += "}";
			}
			return "[" + result + "]";
		} catch (Exception e) {
			mBrowser.exception(getInterfaceName(), e);
		}
		return "";
	}
	
	/**
	 * Counts the same capped recent list, including excluded tasks, so it matches getRecentTasks
	 * when that call succeeds.
	 */
	public int getRecentTaskNumber() {
		final ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getRecentTasks(MAX_NUM, ActivityManager.RECENT_WITH_EXCLUDED).size();
	}
	
	/**
	 * Asks for memory info of one pid and reads element 0 of the one-element result. The totals
	 * are written as bare numbers, and any failure is reported to the browser and yields "".
	 */
	public String getProcessMemoryInfo(int pid) {
		try {
			final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			Debug.MemoryInfo memoryInfo = activityManager.getProcessMemoryInfo(new int[] { pid })[0];
			String result = "";
			result += "{";
			result += "\"totalPrivateDirty\":" + memoryInfo.getTotalPrivateDirty();
			result += ",\"totalPss\":" + memoryInfo.getTotalPss();
			result += ",\"totalSharedDirty\":" + memoryInfo.getTotalSharedDirty();
			result += "}";
			return result;
		} catch (Exception e) {
			mBrowser.exception(getInterfaceName(), e);
		}
		return "";
	}
	
	/**
	 * Returns "" when the package has no launch intent, otherwise the action, the intent: URI form
	 * and the toString form, each quoted raw.
	 */
	public String getLaunchIntent(String packageName) {
		final PackageManager manager = mContext.getPackageManager();
		Intent intent = manager.getLaunchIntentForPackage(packageName);
		if (intent == null) return "";
		String result = "{";
		result += "\"action\":\"" + intent.getAction() + "\"";
		result += ",\"uri\":\"" + intent.toUri(Intent.URI_INTENT_SCHEME) + "\"";
		result += ",\"string\":\"" + intent.toString() + "\"";
		result += "}";
		return result;
	}
	
}
