/*
 * Drives the plugin through Cordova's own host under Robolectric. startHost parses plugin.xml,
 * builds a CordovaWebViewImpl and takes the plugin from its PluginManager. exec wraps one argument
 * in a JSON array string and calls execute with a Recorder that keeps every PluginResult sent.
 * install adds fake packages to the shadow PackageManager, and tests that want them seen by
 * checkUri or getInitAppData call startHost again, because the plugin is expected to work from a
 * snapshot taken at start or on resumeInitAppData. Shadow activities, the main looper and
 * Cordova's permission callback then let each test check started intents, handled broadcasts and
 * permission requests.
 */
package com.gallenix.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Xml;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each job run the way an app runs it: the plugin registered from plugin.xml into Cordova's host,
 * taken from its PluginManager and called through execute.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleNixPluginTest {
    /**
     * PluginResult.getStatus returns an int, so the expected statuses are kept as enum ordinals
     * for direct comparison.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /**
     * These four fields are replaced together by each startHost call, so a test that restarts the
     * host must read them afresh rather than hold old references.
     */
    private Activity activity;
    private CordovaInterfaceImpl cordova;
    private CordovaWebViewImpl webView;
    private CordovaPlugin plugin;

    /** Keeps what the plugin sends back instead of handing it to a page. */
    static class Recorder extends CallbackContext {
        /**
         * Results stay in send order and are never cleared, so tests can count how many arrived,
         * not just read the latest.
         */
        final List<PluginResult> results = new ArrayList<>();

        Recorder() {
            // The web view argument is null because sendPluginResult below is overridden and never
            // forwards a result anywhere.
            super("GalleNixPlugin1", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /**
         * Throws IndexOutOfBoundsException when nothing was sent, so tests expecting silence check
         * results.isEmpty() instead.
         */
        PluginResult last() {
            return results.get(results.size() - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume before the host is built on
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        startHost();
    }

    private void startHost() throws Exception {
        ConfigXmlParser parser = new ConfigXmlParser();
        org.xmlpull.v1.XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        // The cordova interface is handed the PluginManager only after webView.init has registered
        // plugin.xml's entries, so permission results reach the same plugin instance the tests
        // call.
        cordova = new CordovaInterfaceImpl(activity);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
        webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
        cordova.onCordovaInit(webView.getPluginManager());
        plugin = webView.getPluginManager().getPlugin("GalleNixPlugin");
    }

    /**
     * A null argument gives "[]", while a string, JSONObject or JSONArray becomes element 0, so a
     * list of names arrives as a nested array. The assertTrue means only recognised actions may go
     * through here.
     */
    private Recorder exec(String action, Object arg) throws Exception {
        Recorder callback = new Recorder();
        JSONArray args = new JSONArray();
        if (arg != null) {
            args.put(arg);
        }
        assertTrue(plugin.execute(action, args.toString(), callback));
        return callback;
    }

    /**
     * The version values are the ones getInitAppData is later expected to echo, and
     * nonLocalizedLabel becomes the reported appName.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "9.1";
        info.versionCode = 91;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * The destination name holds an ampersand and a space, so every expected navigation URI shows
     * it as A%26B%20Plaza.
     */
    private static JSONObject route(String packageName) throws Exception {
        return new JSONObject().put("packageName", packageName)
                .put("originLat", "31.23").put("originLon", "121.47").put("originName", "Home")
                .put("destLat", "39.90").put("destLon", "116.40").put("destName", "A&B Plaza");
    }

    /**
     * Indexing by packageName means a duplicated package would keep only its last entry, so length
     * counts distinct packages.
     */
    private JSONObject mapsByPackage() throws Exception {
        JSONArray maps = new JSONObject(exec("getInitAppData", null).last().getMessage()).getJSONArray("maps");
        JSONObject byPackage = new JSONObject();
        for (int i = 0; i < maps.length(); i++) {
            byPackage.put(maps.getJSONObject(i).getString("packageName"), maps.getJSONObject(i));
        }
        return byPackage;
    }

    @Test
    public void encodeAndDecodeText() throws Exception {
        // Non-ASCII letters make the expected Base64 depend on UTF-8 bytes; decoding the same
        // string must give the text back unchanged.
        Recorder encoded = exec("encode", "Grüße, 世界");
        assertEquals(OK, encoded.last().getStatus());
        assertEquals("R3LDvMOfZSwg5LiW55WM", encoded.last().getStrMessage());

        Recorder decoded = exec("decode", "R3LDvMOfZSwg5LiW55WM");
        assertEquals(OK, decoded.last().getStatus());
        assertEquals("Grüße, 世界", decoded.last().getStrMessage());

        // Percent signs are outside the Base64 alphabet, and the failure is expected as an ERROR
        // result with a fixed message, not a thrown exception.
        Recorder bad = exec("decode", "%%not base64%%");
        assertEquals(ERROR, bad.last().getStatus());
        assertEquals("bad base-64", bad.last().getStrMessage());
    }

    @Test
    public void checkUriLooksUpTheStartSnapshotInAnyCase() throws Exception {
        // The package is installed before the host is rebuilt so it is in the start snapshot; the
        // upper-case lookup shows the match ignores case, and a miss echoes the asked name.
        install("com.autonavi.minimap", "Amap");
        startHost();

        assertEquals(OK, exec("checkUri", "COM.AUTONAVI.MINIMAP").last().getStatus());
        Recorder missing = exec("checkUri", "com.tencent.map");
        assertEquals(ERROR, missing.last().getStatus());
        assertEquals("com.tencent.map", missing.last().getStrMessage());
    }

    @Test
    public void openUriStartsAViewActivity() throws Exception {
        exec("openUri", "geo:31.23,121.47");

        // getNextStartedActivity removes the intent from the shadow's queue, so each intent is
        // read once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("geo:31.23,121.47", started.getDataString());
    }

    @Test
    public void navMapStartsEachMapAppsIntent() throws Exception {
        ShadowActivity shadow = shadowOf(activity);

        // Each navMap call is followed by reading exactly one intent, so the asserts match calls
        // in order; this first URI carries only the destination, not the origin.
        exec("navMap", route("com.autonavi.minimap"));
        assertEquals("androidamap://navi?sourceApplication=sampleapp&poiname=A%26B%20Plaza&lat=39.90&lon=116.40&dev=0&style=2",
                shadow.getNextStartedActivity().getDataString());

        exec("navMap", route("com.baidu.BaiduMap"));
        // This package's intent is also pinned to the package itself, and its URI carries both
        // origin and destination with names.
        Intent baidu = shadow.getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        assertEquals("bdapp://map/direction?origin=latlng:31.23,121.47|name:Home"
                + "&destination=latlng:39.90,116.40|name:A%26B%20Plaza&mode=driving&src=yourCompanyName|yourAppName",
                baidu.getDataString());

        exec("navMap", route("com.tencent.map"));
        assertEquals("qqmap://map/routeplan?type=drive&from=Home&fromcoord=31.23,121.47"
                + "&to=A%26B%20Plaza&tocoord=39.90,116.40&policy=0&referer=sampleapp",
                shadow.getNextStartedActivity().getDataString());

        // An unknown package and a route without destName are both expected to start nothing;
        // assertNull is meaningful only because earlier intents were already consumed.
        exec("navMap", route("com.example.maps"));
        JSONObject noDestination = route("com.tencent.map");
        noDestination.remove("destName");
        exec("navMap", noDestination);
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void getInitAppDataListsInstalledMapApps() throws Exception {
        // Three packages are installed but two entries are expected, so a package that is not a
        // known map app is left out; navUrl is checked as a template still holding %s
        // placeholders.
        install("com.autonavi.minimap", "Amap");
        install("com.baidu.BaiduMap", "Baidu Maps");
        install("com.example.notes", "Notes");
        startHost();

        JSONObject maps = mapsByPackage();
        assertEquals(2, maps.length());
        JSONObject baidu = maps.getJSONObject("com.baidu.BaiduMap");
        assertEquals("Baidu Maps", baidu.getString("appName"));
        assertEquals("9.1", baidu.getString("versionName"));
        assertEquals(91, baidu.getInt("versionCode"));
        assertTrue(baidu.getString("navUrl").startsWith("intent://map/direction?origin=latlng:%s,%s|name:%s"));
        assertEquals("Amap", maps.getJSONObject("com.autonavi.minimap").getString("appName"));
    }

    @Test
    public void resumeInitAppDataSeesAppsInstalledSinceStart() throws Exception {
        // Installed after setUp started the host, so checkUri is expected to miss it until
        // resumeInitAppData refreshes the snapshot.
        install("com.tencent.map", "Tencent Maps");
        assertEquals(ERROR, exec("checkUri", "com.tencent.map").last().getStatus());

        // resumeInitAppData sends no result at all, yet afterwards both checkUri and
        // getInitAppData see the new package.
        assertTrue(exec("resumeInitAppData", null).results.isEmpty());

        assertEquals(OK, exec("checkUri", "com.tencent.map").last().getStatus());
        assertEquals("Tencent Maps", mapsByPackage().getJSONObject("com.tencent.map").getString("appName"));
    }

    @Test
    public void isBleSupportFollowsTheSystemFeature() throws Exception {
        // The feature is switched without restarting the host, so support must be read on each
        // call; lack of support comes back as ERROR with the text "false".
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(OK, exec("isBleSupport", null).last().getStatus());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Recorder unsupported = exec("isBleSupport", null);
        assertEquals(ERROR, unsupported.last().getStatus());
        assertEquals("false", unsupported.last().getStrMessage());
    }

    @Test
    public void listenStateReportsNowThenEachBroadcastUntilDestroy() throws Exception {
        // The current state is sent at once with keepCallback set, so the same callback can
        // receive later broadcasts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        Recorder listener = exec("listenState", null);
        assertEquals("STATE_ON", listener.last().getStrMessage());
        assertTrue(listener.last().getKeepCallback());

        // A turning-off broadcast adds nothing (count stays 1), while STATE_OFF does; after
        // PluginManager.onDestroy a further broadcast adds nothing, leaving 2.
        broadcastState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(1, listener.results.size());
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertEquals("STATE_OFF", listener.last().getStrMessage());
        assertTrue(listener.last().getKeepCallback());

        webView.getPluginManager().onDestroy();
        broadcastState(BluetoothAdapter.STATE_ON);
        assertEquals(2, listener.results.size());
    }

    /**
     * sendBroadcast only queues delivery on the main looper; idle() runs it before the caller
     * reads results.
     */
    private void broadcastState(int state) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionStatusesByShortName() throws Exception {
        // CAMERA is granted; fine location is not granted but has a rationale to show, which is
        // expected as DENIED, while RECORD_AUDIO has neither and maps to
        // STATUS_NOT_REQUESTED_OR_DENIED_ALWAYS.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        Recorder camera = exec("getPermissionAuthorizationStatus", "CAMERA");
        assertEquals("GRANTED", camera.last().getStrMessage());

        Recorder statuses = exec("getPermissionsAuthorizationStatus", new JSONArray().put("ACCESS_FINE_LOCATION").put("RECORD_AUDIO"));
        JSONObject result = new JSONObject(statuses.last().getMessage());
        assertEquals("DENIED", result.getString("ACCESS_FINE_LOCATION"));
        assertEquals("STATUS_NOT_REQUESTED_OR_DENIED_ALWAYS", result.getString("RECORD_AUDIO"));

        // Names are short forms without the android.permission prefix, and an unknown name yields
        // an ERROR with that message.
        Recorder unknown = exec("getPermissionAuthorizationStatus", "TELEPATHY");
        assertEquals(ERROR, unknown.last().getStatus());
        assertEquals("Permission name 'TELEPATHY' is not a valid permission", unknown.last().getStrMessage());
    }

    @Test
    public void requestRuntimePermissionsAsksForThoseNotGranted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // An already granted permission is answered at once, as a JSON object keyed by the short
        // name.
        Recorder granted = exec("requestRuntimePermission", "CAMERA");
        assertEquals("GRANTED", new JSONObject(granted.last().getMessage()).getString("CAMERA"));

        Recorder request = exec("requestRuntimePermissions", new JSONArray().put("CAMERA").put("RECORD_AUDIO").put("ACCESS_FINE_LOCATION"));
        // No result yet: the request waits for the system's answer, and only the two ungranted
        // permissions are asked for, in input order.
        assertTrue(request.results.isEmpty());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION),
                List.of(asked.requestedPermissions));

        // Passing the shadow's own request code back through cordova routes the answer to the
        // plugin; the final object merges CAMERA's earlier grant with both answers.
        cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        JSONObject result = new JSONObject(request.last().getMessage());
        assertEquals("GRANTED", result.getString("CAMERA"));
        assertEquals("GRANTED", result.getString("RECORD_AUDIO"));
        assertEquals("STATUS_NOT_REQUESTED_OR_DENIED_ALWAYS", result.getString("ACCESS_FINE_LOCATION"));
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // exec cannot be used here because it asserts true; an unknown action must return false.
        assertFalse(plugin.execute("fly", "[]", new Recorder()));
    }
}
