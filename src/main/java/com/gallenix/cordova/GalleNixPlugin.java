/*
 * Bridges JavaScript calls to native Android work: execute routes each action name to a handler
 * that answers through that call's CallbackContext. At initialize it registers a Bluetooth state
 * receiver and snapshots the installed packages into a static package list and a static {"maps":
 * [...]} object, which checkSchema and getAppData read later. A runtime permission request stores
 * the calling context under a random request id and asks the system. The answer comes back in
 * onRequestPermissionResult, which fills the status object saved under that same id and then
 * clears the entry. Bluetooth on/off changes go to the most recent listenState callback, which is
 * kept open for repeated results.
 */
package com.gallenix.cordova;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.gallenix.app.CryptoUtils;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleNixPlugin extends CordovaPlugin{
    private static final String GET_INIT_APP_DATA = "getInitAppData";
	private static final String RESUME_INIT_APP_DATA = "resumeInitAppData";
    private static final String DECODE = "decode";
    private static final String LISTEN_STATE = "listenState";
    private static final String IS_BLE_SUPPORT = "isBleSupport";
    private static final String ENCODE = "encode";
    private static final String CHECK_URI = "checkUri";
    private static final String OPEN_URI = "openUri";
    private static final String NAV_MAP = "navMap";
    private static final String TAG = "GalleNixPlugin";
    /**
     * Static, so it is shared by every instance of the plugin; initAppData replaces it with a new
     * object instead of editing it.
     */
    private static JSONObject initAppObj = new JSONObject();
    private Activity context;
    /**
     * Overwritten by every execute call, so the synchronous permission handlers answer the call
     * that is running now. Asynchronous requests copy it into callbackContexts before a later call
     * can replace it.
     */
    protected CallbackContext currentContext;
    // Constants for runtime permission check results
    private static final String STATUS_GRANTED = "GRANTED";
    private static final String STATUS_DENIED = "DENIED";
    private static final String STATUS_NOT_REQUESTED_OR_DENIED_ALWAYS = "STATUS_NOT_REQUESTED_OR_DENIED_ALWAYS";

    // Holds request codes and corresponding permission check results
    private HashMap<String, CallbackContext> callbackContexts = new HashMap<String, CallbackContext>();
    /**
     * Keyed by the same request id string as callbackContexts; it collects the statuses of one
     * pending request until that request is answered.
     */
    private HashMap<String, JSONObject> permissionStatuses = new HashMap<>();
    // Android's runtime permissions both ways: short name to android.permission.* name and back
    private static final Map<String, String> PermissionMap = new HashMap<>();
    static {
        String[] names = {"READ_CALENDAR", "WRITE_CALENDAR", "CAMERA", "READ_CONTACTS", "WRITE_CONTACTS",
                "GET_ACCOUNTS", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION",
                "ACCESS_MEDIA_LOCATION", "RECORD_AUDIO", "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "CALL_PHONE",
                "ANSWER_PHONE_CALLS", "USE_SIP", "READ_CALL_LOG", "WRITE_CALL_LOG", "PROCESS_OUTGOING_CALLS",
                "BODY_SENSORS", "BODY_SENSORS_BACKGROUND", "ACTIVITY_RECOGNITION", "SEND_SMS", "RECEIVE_SMS",
                "READ_SMS", "RECEIVE_WAP_PUSH", "RECEIVE_MMS", "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE",
                "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO", "READ_MEDIA_VISUAL_USER_SELECTED",
                "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT", "BLUETOOTH_ADVERTISE", "NEARBY_WIFI_DEVICES",
                "POST_NOTIFICATIONS", "UWB_RANGING", "ACCEPT_HANDOVER"};
        // Each short name is stored in both directions, so "CAMERA" maps to
        // "android.permission.CAMERA" and "android.permission.CAMERA" maps back to "CAMERA".
        for (String name : names) {
            PermissionMap.put(name, "android.permission." + name);
            PermissionMap.put("android.permission." + name, name);
        }
    }

    /**
     * Empty until initMapsInfo fills it during initialize; checkSchema searches this snapshot
     * rather than querying the package manager on each call.
     */
    private static List<PackageInfo> listPackage = new ArrayList<>();
    /**
     * Set by the listenState action; until then, Bluetooth broadcasts are received but nothing is
     * sent.
     */
    private CallbackContext listenBluetoothCallback;
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView){
        super.initialize(cordova,webView);
        this.context = cordova.getActivity();
        // Registered on the activity for the plugin's whole lifetime; onDestroy unregisters the
        // same receiver object.
        cordova.getActivity().registerReceiver(blueStateBroadcastReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Runs before any execute call, so getInitAppData already has the map list and checkSchema
        // already has a package snapshot.
        initAppData();
    }

    @Override
    public boolean execute(String action,CordovaArgs args, final CallbackContext callbackContext) throws JSONException{
        boolean validAction = true;
        // Stored so the permission handlers, which take only args, know which callback to answer.
        this.currentContext = callbackContext;
        this.context = this.cordova.getActivity();
		try {
			LOG.e(TAG, "action = ========================" + action);
			if (action.equals(DECODE)) {
				String encodeData = args.getString(0);
				decode(encodeData, callbackContext);
			} else if (action.equals(ENCODE)) {
				String data = args.getString(0);
				encode(data, callbackContext);
			} else if (action.equals(CHECK_URI)) {
				String packageName = args.getString(0);
				checkSchema(packageName, callbackContext);
			} else if (action.equals(OPEN_URI)) {
				String uri = args.getString(0);
				openSchema(uri, callbackContext);
			} else if (action.equals(NAV_MAP)) {
				JSONObject jsonObject = args.getJSONObject(0);
				navMap(jsonObject, callbackContext);
			} else if (action.equals(GET_INIT_APP_DATA)) {
				getAppData(callbackContext);
			} else if (action.equals(RESUME_INIT_APP_DATA)) {
				initAppData();
			} else if (action.equals(IS_BLE_SUPPORT)) {
				isBleSupport(callbackContext);
			} else if (action.equals(LISTEN_STATE)) {
				// Stored before the state is read, so the immediate report and all later
				// broadcasts reach the same JavaScript callback.
				this.listenBluetoothCallback = callbackContext;
				// getDefaultAdapter returns null on hardware without Bluetooth. The exception that
				// follows is caught below and sent to the error callback.
				BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
				int blueState = blueadapter.getState();
				// Reports the current state at once; a transitional state such as turning on sends
				// nothing until the receiver sees the final state.
				bleStateSwitch(blueState);
			} else if (action.equals("getPermissionAuthorizationStatus")) {
				getPermissionAuthorizationStatus(args);
			} else if (action.equals("getPermissionsAuthorizationStatus")) {
				getPermissionsAuthorizationStatus(args);

			} else if (action.equals("requestRuntimePermission")) {
				requestRuntimePermission(args);

			} else if (action.equals("requestRuntimePermissions")) {
				requestRuntimePermissions(args);
			} else {
				// A false return makes Cordova report the action as unknown to the caller.
				validAction = false;
			}
		}catch (Exception e){
			handleError(e.getMessage(), callbackContext);
		}
        // An exception inside a known action is caught above, sent to the error callback, and
        // still returns true.
        return validAction;
    }
	BroadcastReceiver blueStateBroadcastReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields 0, which matches neither handled case in bleStateSwitch and
            // is ignored.
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,0);
            LOG.e(TAG,"blueState: " + blueState + "===" + listenBluetoothCallback);
            bleStateSwitch(blueState);
        }
    };
    /**
     * Only STATE_ON and STATE_OFF are forwarded, as the strings "STATE_ON" and "STATE_OFF"; every
     * other value is dropped.
     */
    private void bleStateSwitch(int blueState){
        switch (blueState){
            case BluetoothAdapter.STATE_ON:
                if(listenBluetoothCallback != null){
                    PluginResult result = new PluginResult(PluginResult.Status.OK, "STATE_ON");
                    // Keeping the callback lets the same JavaScript success handler receive every
                    // later state change.
                    result.setKeepCallback(true);
                    listenBluetoothCallback.sendPluginResult(result);
                }
                break;
            case BluetoothAdapter.STATE_OFF:
                if(listenBluetoothCallback != null){
                    PluginResult result = new PluginResult(PluginResult.Status.OK, "STATE_OFF");
                    result.setKeepCallback(true);
                    listenBluetoothCallback.sendPluginResult(result);
                }
                break;
            default:
                break;
        }
    }
    public void getPermissionsAuthorizationStatus(CordovaArgs args) throws Exception {
        JSONArray permissions = args.getJSONArray(0);
        // Below API 23 permissions are granted at install time, so each given name is reported
        // GRANTED without being checked against PermissionMap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JSONObject statuses = _getPermissionsAuthorizationStatus(jsonArrayToStringArray(permissions));
            currentContext.success(statuses);
        } else {
            JSONObject statuses = new JSONObject();
            for (int i = 0, len = permissions.length(); i < len; i++) {
                String permission = permissions.optString(i);
                statuses.put(permission, STATUS_GRANTED);
            }
            currentContext.success(statuses);
        }
    }
    public void getPermissionAuthorizationStatus(CordovaArgs args) throws Exception {
        String permission = args.getString(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JSONArray permissions = new JSONArray();
            permissions.put(permission);
            JSONObject statuses = _getPermissionsAuthorizationStatus(jsonArrayToStringArray(permissions));
            // On API 23+ the caller receives only the status string for that one name, while the
            // older branch sends an object keyed by the name.
            currentContext.success(statuses.getString(permission));
        } else {
            JSONObject statuses = new JSONObject();
            statuses.put(permission, STATUS_GRANTED);
            currentContext.success(statuses);
        }
    }

    public void requestRuntimePermissions(CordovaArgs args) throws Exception {
        JSONArray permissions = args.getJSONArray(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The system answers asynchronously in onRequestPermissionResult, so the context must
            // be stored under an id before the request is made.
            int requestId = this.storeContextByRequestId();
            this._requestRuntimePermissions(permissions, requestId);
        } else {
            JSONObject statuses = new JSONObject();
            for (int i = 0, len = permissions.length(); i < len; i++) {
                String permission = permissions.optString(i);
                statuses.put(permission, STATUS_GRANTED);
            }
            currentContext.success(statuses);
        }
    }

    public void requestRuntimePermission(CordovaArgs args) throws Exception {
        String permission = args.getString(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JSONArray permissions = new JSONArray();
            permissions.put(permission);
            int requestId = this.storeContextByRequestId();
            this._requestRuntimePermissions(permissions, requestId);
        } else {
            JSONObject statuses = new JSONObject();
            statuses.put(permission, STATUS_GRANTED);
            currentContext.success(statuses);
        }
    }
	/*
     * Stores the current context and return a requestId
     * This uses the class fields "currentContext", "callbackContexts" and "permissionStatuses"
     * @return requestId - storage key for both "callbackContexts" and "permissionStatuses" fields
     */
    private int storeContextByRequestId() {
        String requestId = this.generateRandomRequestId();

        callbackContexts.put(requestId, currentContext);
        permissionStatuses.put(requestId, new JSONObject());

        // The id round-trips cleanly: "482113" becomes 482113 here, and String.valueOf later
        // rebuilds the same key because generated ids never have leading zeros.
        return Integer.valueOf(requestId);
    }


    private String generateRandomRequestId() {
        String requestId = null;

        // Retries until the id is not already in callbackContexts, so two pending requests never
        // share a key.
        while (requestId == null) {
            requestId = this.generateRandom();
            if (this.callbackContexts.containsKey(requestId)) {
                requestId = null;
            }
        }

        return requestId;
    }

    private String generateRandom() {
        Random random = new Random();
        // nextInt(1000000) gives 0..999999; adding 1 gives ids from 1 to 1000000.
        int r = random.nextInt(1000000) + 1;
        return Integer.toString(r);
    }
    /**
     * Check the Android permissions status of the app
     *
     * @param permissions array of app permissions to check
     * @return JSONObject of results. Key as 'permission' string and value as 'status' string
     */
    private JSONObject _getPermissionsAuthorizationStatus(String[] permissions) throws Exception {
        JSONObject statuses = new JSONObject();

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            // An unknown name aborts the whole check; through execute, the message reaches the
            // caller's error callback.
            if (!PermissionMap.containsKey(permission)) {
                throw new Exception("Permission name '" + permission + "' is not a valid permission");
            }
            String androidPermission = PermissionMap.get(permission);

            Log.v(TAG, "Get authorisation status for " + androidPermission);
            boolean granted = this.hasPermission(androidPermission);
            if (granted) {
                statuses.put(permission, STATUS_GRANTED);
            }
            // Permission not granted so check if permission was previously requested
            // If it was requested but not granted then it was denied. If it was never requested
            // then it will be in NOT_REQUESTED or DENIED ALWAYS state
            else {
                // When a permission is not granted and no rationale is suggested, it was either
                // never asked or denied with "don't ask again", and the two cases cannot be told
                // apart, hence the combined status.
                boolean showRationale = this.shouldShowRequestPermissionRationale(cordova.getActivity(), androidPermission);
                if (!showRationale) {
                    statuses.put(permission, STATUS_NOT_REQUESTED_OR_DENIED_ALWAYS);
                } else {
                    statuses.put(permission, STATUS_DENIED);
                }
            }
        }

        return statuses;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean hasPermission(String permission) throws Exception {
        boolean hasPermission = true;
        try {
            // Looked up by reflection at runtime, so the code runs whether or not the
            // CordovaInterface in use provides hasPermission(String).
            Method method = cordova.getClass().getMethod("hasPermission", permission.getClass());
            hasPermission = (Boolean) method.invoke(cordova, permission);
        } catch (NoSuchMethodException e) {
            // If the cordova.hasPermission method does not exist then user must be using an older
            // version of Cordova (v5.1.1) which does not ask for runtime permissions so just
            // default to true.
            Log.w(TAG, "Cordova v5.1.1 does not support runtime permissions so defaulting to GRANTED for " + permission);
        }
        return hasPermission;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) throws Exception {
        try {
            // The request code is the stored request id; Cordova hands the system's answer back to
            // this plugin's onRequestPermissionResult with that code.
            Method method = cordova.getClass().getMethod("requestPermissions", CordovaPlugin.class, int.class, String[].class);
            method.invoke(cordova, plugin, requestCode, permissions);
        } catch (NoSuchMethodException e) {
            throw new Exception("requestPermissions() method not found in CordovaInterface implementation of Cordova v5.1.1");
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean shouldShowRequestPermissionRationale(Activity activity, String permission) throws Exception {
        try {
            Method method = ActivityCompat.class
                    .getMethod("shouldShowRequestPermissionRationale", Activity.class, String.class);
            // The static method is invoked with a null target.
            return (Boolean) method.invoke(null, activity, permission);
        } catch (NoSuchMethodException e) {
            throw new Exception("shouldShowRequestPermissionRationale() method not found in ActivityCompat class. Check you have Android Support Library v23+ installed");
        }
    }

    /**
     * Request runtime permission status on Android 6.0+ and handle response from user
     *
     * @param permissions JSONArray of permissions to request
     * @param requestId Integer used as a key to store the request in "callbackContexts" and "permissionStatuses" fields
     * @throws Exception With details of the error
     */
    private void _requestRuntimePermissions(JSONArray permissions, int requestId) throws Exception {

        // Names that are already granted are written straight into the stored statuses; only the
        // remaining ones are converted to full names and sent to the system.
        JSONObject currentPermissionsStatuses = this._getPermissionsAuthorizationStatus(jsonArrayToStringArray(permissions));

        JSONArray permissionsToRequest = new JSONArray();

        for (int i = 0; i < currentPermissionsStatuses.names().length(); i++) {
            String permission = currentPermissionsStatuses.names().getString(i);
            boolean granted = currentPermissionsStatuses.getString(permission) == STATUS_GRANTED;

            if (granted) {
                Log.d(TAG, "Permission already granted for " + permission);
                JSONObject requestStatuses = permissionStatuses.get(String.valueOf(requestId));
                requestStatuses.put(permission, STATUS_GRANTED);
                permissionStatuses.put(String.valueOf(requestId), requestStatuses);
            }
            // Permission not granted, add to list of permissions to request
            else {
                // The system request needs full android.permission.* names, so the short name is
                // mapped back.
                String androidPermission = PermissionMap.get(permission);
                Log.d(TAG, "Requesting permission for " + androidPermission);
                permissionsToRequest.put(androidPermission);
            }
        }

        // Request Permissions
        if (permissionsToRequest.length() > 0) {
            Log.v(TAG, "Requesting permissions");
            requestPermissions(this, requestId, jsonArrayToStringArray(permissionsToRequest));
        }
        // Finished getting all permissions
        else {
            Log.d(TAG, "No permissions to request: returning result");
            // With nothing left to ask, the already-granted statuses are returned at once without
            // a system dialog.
            sendRuntimeRequestResult(requestId);
        }
    }

    /**
     * Send the request result for a given request id
     * @param requestId Integer used as a key to store the request in "callbackContexts" and "permissionStatuses" fields
     */
    private void sendRuntimeRequestResult(int requestId) {
        String sRequestId = String.valueOf(requestId);
        CallbackContext context = callbackContexts.get(sRequestId);
        JSONObject statuses = permissionStatuses.get(sRequestId);

        Log.v(TAG, "Sending runtime request result for id=" + sRequestId);

        context.success(statuses);
    }

    /**
     * Returns null for a null array; optString turns each element into its string form.
     */
    private String[] jsonArrayToStringArray(JSONArray array) throws JSONException {
        String[] arr = null;

        if (array != null) {
            arr = new String[array.length()];

            for (int i = 0; i < arr.length; i++) {
                arr[i] = array.optString(i);
            }
        }

        return arr;
    }

    /**
     * Callback method from request permissions request in '_requestRuntimePermissions'
     *
     * @param requestCode The request id
     * @param permissions Array of permission names requested
     * @param grantResults Array of permission request result values.
     *        0 = granted, -1 = denied / never ask again
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        String sRequestId = String.valueOf(requestCode);

        Log.v(TAG, "Received result for permissions request id=" + sRequestId);
        try {
            // Check we have a callback context for the given request id
            if (!callbackContexts.containsKey(sRequestId)) {
                handleError("No context found for request id=" + sRequestId, requestCode);
                return;
            }
            CallbackContext context = callbackContexts.get(sRequestId);
            JSONObject statuses = permissionStatuses.get(sRequestId);

            // Check each requested permission
            for (int i = 0, len = permissions.length; i < len; i++) {
                String androidPermission = permissions[i];
                // The full name from the system is mapped back to the short name, so the result
                // keys match the names the caller passed in.
                String permission = PermissionMap.get(androidPermission);

                // Permission was denied
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // Permission is not granted. Now check and store if this is because permission 'denied' or 'denied & never ask again'
                    boolean showRationale = this.shouldShowRequestPermissionRationale(cordova.getActivity(), androidPermission);

                    // Permission has been denied and 'never ask again' checked
                    if (!showRationale) {
                        statuses.put(permission, STATUS_NOT_REQUESTED_OR_DENIED_ALWAYS);
                    }
                    // Permission has been denied previously (but not 'never ask again')
                    else {
                        statuses.put(permission, STATUS_DENIED);
                    }
                }
                // Permission was granted
                else {
                    statuses.put(permission, STATUS_GRANTED);
                }

                Log.v(TAG, "Authorisation for " + permission + " is " + statuses.get(permission));
            }

            // Return results and clean up data for the request id
            context.success(statuses);
            // Removes both map entries after answering, so the id can be generated again later.
            clearRequest(requestCode);
        } catch (Exception e) {
            handleError("Exception occurred onRequestPermissionsResult: " + e.getMessage(), requestCode);
        }
    }

    /**
     * Failures while sending the error are only logged, so error reporting never throws back to
     * its caller.
     */
    private void handleError(String errorMsg, CallbackContext context) {
        try {
            Log.e(TAG, errorMsg);
            context.error(errorMsg);
        }
        catch(Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Report request error and cleanup request data for given request id
     *
     * @param errorMsg The error message to report
     * @param requestId The request id
     */
    private void handleError(String errorMsg, int requestId) {
        // Uses the context stored for the request when there is one, otherwise the current call's
        // context, and then drops the request's stored data.
        String sRequestId = String.valueOf(requestId);
        CallbackContext context;

        if (callbackContexts.containsKey(sRequestId)) {
            context = callbackContexts.get(sRequestId);
        } else {
            context = currentContext;
        }

        handleError(errorMsg, context);
        this.clearRequest(requestId);
    }

    /**
     * Cleanup request data for given request id
     *
     * @param requestId The request id
     */
    private void clearRequest(int requestId) {
        // Does nothing for an id that is not stored, so it is safe to call after an entry has
        // already been removed.
        String sRequestId = String.valueOf(requestId);
        if (callbackContexts.containsKey(sRequestId)) {
            callbackContexts.remove(sRequestId);
            permissionStatuses.remove(sRequestId);
        }
    }

    /**
     * Success carries no payload; a device without Bluetooth LE gets the error string "false".
     */
    private void isBleSupport(CallbackContext callbackContext){
        if(context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            callbackContext.success();
        }else{
            callbackContext.error("false");
        }
    }
    /**
     * Any exception from CryptoUtils is turned into an error callback carrying its message.
     */
    private void decode(String encodeData,CallbackContext callbackContext){
        try{
            String decodeStr = CryptoUtils.decode(encodeData);
            callbackContext.success(decodeStr);
        }catch (Exception e){
            callbackContext.error(e.getMessage());
        }
    }
    private void encode(String orgData,CallbackContext callbackContext){
        try {
            String encodeStr = CryptoUtils.encode(orgData);
            callbackContext.success(encodeStr);
        }catch (Exception e){
            callbackContext.error(e.getMessage());
        }
    }
    /**
     * Matching ignores case, so "Com.Example.App" matches an installed "com.example.app". It reads
     * only the snapshot from the last initAppData, so apps installed since then are not found
     * until resumeInitAppData runs. The error payload is the name that was asked for.
     */
    private void checkSchema(String packageName,CallbackContext callbackContext){
        boolean installed = false;
        for(PackageInfo packageInfo : listPackage){
            if(packageName.toLowerCase().equals(packageInfo.packageName.toLowerCase())){
                installed = true;
                break;
            }
        }
        if(installed){
            callbackContext.success();
        }else{
            callbackContext.error(packageName);
        }
    }
    /**
     * Starts an ACTION_VIEW activity for the given URI; no result is sent when the activity
     * starts, and only an exception from parsing or startActivity reaches the error callback.
     */
    private void openSchema(String uri,CallbackContext callbackContext){
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(uri);
            intent.setData(content_url);
            this.context.startActivity(intent);
        }catch (Exception e){
            callbackContext.error(e.getMessage());
        }
    }
    private void navMap(JSONObject jsonObject,CallbackContext callbackContext){
        // When formatUrl returns null (unknown package or missing field) or the URI fails to
        // parse, the callback receives no result.
        String formaturl = NavMapUtils.formatUrl(jsonObject);
        LOG.e(TAG, "formaturl = ========================" + formaturl);
        if(formaturl != null){
            try {
                // Intent.getIntent turns a plain scheme URI into an ACTION_VIEW intent for that
                // data, and expands the "#Intent;...;end" form into its scheme and target package.
                Intent intent = Intent.getIntent(formaturl);
                cordova.getActivity().startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        }
    }
    private void getAppData(CallbackContext callbackContext){
        // Sends the static object built at initialize or at the last resumeInitAppData, in the
        // form {"maps": [...]}.
        PluginResult result = new PluginResult(PluginResult.Status.OK, initAppObj);
        callbackContext.sendPluginResult(result);
    }
    private JSONArray initMapsInfo(){
        // Flag 0 asks for no extra package details; the result replaces the static snapshot that
        // checkSchema reads.
        listPackage = this.context.getPackageManager().getInstalledPackages(0);
        return NavMapUtils.getNavMapAppJsonData(context,listPackage);
    }
    private void initAppData(){
        // A new object is built each time, so resumeInitAppData never adds duplicate entries to a
        // previous list.
        initAppObj = new JSONObject();
        JSONArray mapArrays = initMapsInfo();
        try {
            initAppObj.put("maps",mapArrays);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroy(){
        // Pairs with the registration in initialize; unregistering a receiver that was never
        // registered would throw.
        cordova.getActivity().unregisterReceiver(blueStateBroadcastReceiver);
        super.onDestroy();
    }
}
