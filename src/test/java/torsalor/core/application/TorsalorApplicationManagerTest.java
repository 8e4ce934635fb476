/*
 * Checks the JavaScript interface that the activity's browser registers as
 * "torsalorApplicationManager". It fills Robolectric's shadow PackageManager and ActivityManager
 * with made-up packages, tasks, processes, permissions and uids, then reads them back through the
 * interface's getters. Most replies are JSON text, so tests look for substrings with has() and
 * parse with JSONObject only where escaping matters. Field initializers run again for each test
 * method, so every test starts from a freshly set-up activity and its own interface object.
 */
package torsalor.core.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.*;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.*;
import android.os.Debug.MemoryInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPackageManager;

import torsalor.activity.TorsalorActivity;

@RunWith(RobolectricTestRunner.class)
public class TorsalorApplicationManagerTest {

	/** A process's memory, which Robolectric does not report. */
	@Implements(ActivityManager.class)
	public static class Memory extends ShadowActivityManager {
		@Implementation
		protected MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			final MemoryInfo info = new MemoryInfo();
			info.nativePss = pids[0];
			return new MemoryInfo[] { info };
		}
	}

	private static final String P = "my.app";

	/**
	 * The fields depend on declaration order: m and pm read a, so a must stay first or they would
	 * see null.
	 */
	private final TorsalorActivity a = Robolectric.buildActivity(TorsalorActivity.class).setup().get();
	private final TorsalorApplicationManager m = (TorsalorApplicationManager) shadowOf(a.browser).getJavascriptInterface("torsalorApplicationManager");
	private final PackageManager pm = a.getPackageManager();

	/**
	 * Passes only if every part occurs somewhere in text. Because assertTrue gets no message, a
	 * failure does not say which part was missing.
	 */
	private static void has(String text, String... parts) {
		for (String part : parts) assertTrue(text.contains(part));
	}

	private static <T extends PackageItemInfo> T named(T info, String name) {
		info.name = name;
		return info;
	}

	@Test
	public void describesInstalledPackage() throws Exception {
		final File apk = new File(a.getFilesDir(), "a.apk");
		Files.write(apk.toPath(), new byte[5]);
		final PackageInfo p = new PackageInfo();
		p.packageName = P;
		p.versionCode = 7;
		p.versionName = "1.2";
		p.sharedUserId = "shared";
		p.gids = new int[] { 3003 };
		p.requestedPermissions = new String[] { "INTERNET" };
		p.reqFeatures = new FeatureInfo[] { new FeatureInfo() };
		p.reqFeatures[0].name = "camera";
		p.signatures = new Signature[] { new Signature("0a0b") };
		p.applicationInfo = new ApplicationInfo();
		// FLAG_SYSTEM is bit 0 and FLAG_DEBUGGABLE bit 1, so flags are 3 here. The expected "{0,
		// 1, 23}" lists set bit positions, and bit 23 (FLAG_INSTALLED) is not set by this test.
		p.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_DEBUGGABLE;
		p.applicationInfo.sourceDir = apk.getPath();
		// The label holds a quote, a backslash and a newline. The assertion parses the reply with
		// JSONObject, so it passes only if all three are escaped and decode back unchanged.
		p.applicationInfo.nonLocalizedLabel = "My \"app\"\\\n";
		p.applicationInfo.sharedLibraryFiles = new String[] { "x.jar" };
		p.activities = new ActivityInfo[] { named(new ActivityInfo(), P + ".Main") };
		p.receivers = new ActivityInfo[] { named(new ActivityInfo(), P + ".Boot") };
		p.services = new ServiceInfo[] { named(new ServiceInfo(), P + ".Sync") };
		p.providers = new ProviderInfo[] { named(new ProviderInfo(), P + ".Notes") };
		p.permissions = new PermissionInfo[] { named(new PermissionInfo(), P + ".READ") };
		p.permissions[0].protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
		shadowOf(pm).installPackage(p);
		pm.setInstallerPackageName(P, "store");
		pm.setApplicationEnabledSetting(P, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		// The launch intent comes from resolving ACTION_MAIN with CATEGORY_LAUNCHER limited to the
		// package, so this ResolveInfo pointing at .Main is what getLaunchIntent should describe.
		final ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = p.activities[0];
		shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(P), launcher);

		has(m.getInstalledApplications(), "\"packageName\":\"" + P + "\"");
		has(m.getApplicationInfo(P), "\"flags\":\"{0, 1, 23}\"");
		assertEquals("My \"app\"\\\n", new JSONObject(m.getApplicationInfo(P)).getString("label"));
		has(m.getActivities(P) + m.getReceivers(P) + m.getServices(P) + m.getProverders(P), ".Main", ".Boot", ".Sync", ".Notes");
		has(m.getPermissions(P), P + ".READ", "PROTECTION_DANGEROUS");
		assertEquals("[3003]", m.getGIDs(P));
		assertEquals("[\"x.jar\"]", m.getSharedLibraryFiles(P));
		assertEquals(5, m.getSize(P));
		assertEquals("COMPONENT_ENABLED_STATE_ENABLED", m.getEnableSetting(P));
		assertEquals(7, m.getVersionCode(P));
		assertEquals("1.2", m.getVersionName(P));
		assertEquals("[\"INTERNET\"]", m.getUserPermissions(P));
		assertEquals("[\"camera\"]", m.getFeatures(P));
		assertEquals("store", m.getInstaller(P));
		assertEquals("[\"0a0b\"]", m.getSignatures(P));
		assertEquals("shared", m.getSharedUserId(P));
		// "my.app/.Main" is ComponentName's short form, which drops the package prefix from a
		// class name that starts with it.
		has(m.getLaunchIntent(P), "android.intent.action.MAIN", P + "/.Main");
	}

	@Test
	public void unknownPackageOrUidGivesEmptyOrMinusOne() {
		final String q = "none";
		// Five strings joined equal "" only if each getter returns "" for an unknown package. The
		// numeric getters give -1 instead, and an unknown uid gives an empty JSON array.
		assertEquals("", m.getApplicationInfo(q) + m.getActivities(q) + m.getSignatures(q) + m.getLaunchIntent(q) + m.getEnableSetting(q));
		assertEquals("[]", m.getPackagesForUid(78));
		assertEquals(-1, m.getVersionCode(q));
		assertEquals(-1, m.getSize(q));
	}

	@Test
	@Config(shadows = Memory.class)
	public void describesRunningTasksProcessesAndServices() {
		final ShadowActivityManager sam = shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE));
		final RunningTaskInfo task = new RunningTaskInfo();
		task.id = 4;
		task.baseActivity = task.topActivity = new ComponentName(P, P + ".Main");
		sam.setTasks(Arrays.asList(task));
		// The arguments are process name, pid 42 and the package list; the reply shows that list
		// as a plain string.
		sam.setProcesses(Arrays.asList(new RunningAppProcessInfo(P, 42, new String[] { P })));
		final RunningServiceInfo service = new RunningServiceInfo();
		service.service = new ComponentName(P, P + ".Sync");
		sam.setServices(Arrays.asList(service));
		final RecentTaskInfo recent = new RecentTaskInfo();
		recent.id = 9;
		recent.baseIntent = new Intent(Intent.ACTION_MAIN);
		sam.setRecentTasks(Arrays.asList(recent));

		has(m.getRunningTasks(), "\"id\":4", "\"shortClassName\":\".Main\"");
		has(m.getRunningAppProcesses(), "\"pid\":42", "\"packageList\":\"" + P + "\"");
		has(m.getRunningServices(), "\"className\":\"" + P + ".Sync\"");
		has(m.getRecentTasks(), "\"id\":9", "action=android.intent.action.MAIN", "\"packageName\":\"\"");
		// Each of the four lists holds one entry, so the counts must sum to 4. A 2 and a 0 would
		// also pass.
		assertEquals(4, m.getRunningTaskNumber() + m.getRunningAppNumber() + m.getRunningServiceNumber() + m.getRecentTaskNumber());
		// Pid 42 passes through the Memory shadow as nativePss 42, which is the whole total since
		// the other fields stay 0.
		has(m.getProcessMemoryInfo(42), "\"totalPss\":42");
	}

	@Test
	public void describesPermissionsFeaturesLibrariesAndUids() throws Exception {
		final ShadowPackageManager spm = shadowOf(pm);
		spm.addPermissionGroupInfo(named(new PermissionGroupInfo(), "GROUP"));
		final PermissionInfo permission = named(new PermissionInfo(), "USE");
		permission.group = "GROUP";
		// PROTECTION_SIGNATURE is 2 and PROTECTION_FLAG_PRIVILEGED is 0x10, giving level 0x12. The
		// base level must still be named with the flag bit set.
		permission.protectionLevel = PermissionInfo.PROTECTION_SIGNATURE | PermissionInfo.PROTECTION_FLAG_PRIVILEGED;
		spm.addPermissionInfo(permission);
		final FeatureInfo feature = new FeatureInfo();
		feature.name = "wifi";
		spm.addSystemAvailableFeature(feature);
		spm.addSystemSharedLibraryName("lib");
		spm.setPackagesForUid(77, P);
		spm.setNameForUid(77, P + ":u");
		spm.setSafeMode(true);

		has(m.getAllPermissionGroupInfo() + m.getAllPermissionsByGroup("GROUP"), "\"name\":\"GROUP\"", "\"name\":\"USE\"", "\"PROTECTION_SIGNATURE\"");
		has(m.getSystemAvailableFeatures() + m.getSystemSharedLibraryNames(), "\"wifi\"", "\"lib\"");
		assertEquals("[\"" + P + "\"]", m.getPackagesForUid(77));
		assertEquals(P + ":u", m.getNameForUid(77));
		assertTrue(m.isSafeMode());
	}

}
