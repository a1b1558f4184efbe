/*
 * Holds deep-link templates for three navigation apps, keyed by lowercase package name. It uses
 * them to list which of those apps are installed and to build ready-to-launch navigation URIs.
 * getNavMapAppJsonData filters the installed packages down to the template keys and describes each
 * match. formatUrl picks one template by package name and fills its %s slots with URI-encoded
 * coordinates and place names, in the order that template expects.
 */
package com.gallenix.cordova;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavMapUtils {
    /**
     * 腾讯地图：qqmap://map/routeplan?type=drive&from=%s&fromcoord=%s,%s&to=%s&tocoord=%s,%s&policy=0&referer=myapp
     * 高德地图：androidamap://navi?sourceApplication=高德地图&poiname=%s&lat=%s&lon=%s&dev=0&style=2
     */
    private static Map<String,String> MAP_CONSTANT = new ConcurrentHashMap<>();
    static {
        // Keys are already lowercase so that lookups made with lowercased names match; the
        // templates differ in how many %s slots they have and in their order.
        MAP_CONSTANT.put("com.tencent.map","qqmap://map/routeplan?type=drive&from=%s&fromcoord=%s,%s&to=%s&tocoord=%s,%s&policy=0&referer=sampleapp");
        MAP_CONSTANT.put("com.baidu.baidumap","intent://map/direction?origin=latlng:%s,%s|name:%s&destination=latlng:%s,%s|name:%s&mode=driving&src=yourCompanyName|yourAppName#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
        MAP_CONSTANT.put("com.autonavi.minimap","androidamap://navi?sourceApplication=sampleapp&poiname=%s&lat=%s&lon=%s&dev=0&style=2");
    }
    public static String getMapUrl(String packageName){
     return MAP_CONSTANT.get(packageName);
    }
    public static boolean exists(String packageName){
        // The name is lowercased here, but getMapUrl looks up the exact string, so callers
        // lowercase before calling getMapUrl.
        return MAP_CONSTANT.isEmpty() ? false : MAP_CONSTANT.containsKey(packageName.toLowerCase());
    }
    public static JSONArray getNavMapAppJsonData(Activity context,List<PackageInfo> listPackage){
        JSONArray jsonArray = new JSONArray();
        PackageManager packageManager = context.getPackageManager();
        for(PackageInfo packageInfo : listPackage){
            // Only packages with a template key become entries, so the array is empty when none of
            // the three apps is installed.
            if(exists(packageInfo.packageName)){
                JSONObject jsonObj = new JSONObject();
                try {
                    // The name is lowercased to match the template keys, while "packageName" below
                    // keeps the installed spelling.
                    jsonObj.put("navUrl",getMapUrl(packageInfo.packageName.toLowerCase()));
                    jsonObj.put("appName", packageInfo.applicationInfo.loadLabel(packageManager).toString());
                    jsonObj.put("packageName", packageInfo.packageName);
                    jsonObj.put("versionName", packageInfo.versionName);
                    jsonObj.put("versionCode", packageInfo.versionCode);
                    jsonObj.put("versionCode", packageInfo.versionCode);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                jsonArray.put(jsonObj);
            }
        }
        return jsonArray;
    }
    public static String formatUrl(JSONObject jsonObject){
        try {
            // Any missing field makes getString throw a JSONException, which ends in the null
            // return below.
            String packageName = jsonObject.getString("packageName").toLowerCase();
            // Each value is encoded so that spaces or '&' cannot break the query string; for
            // example "A B" becomes "A%20B".
            String originLat = Uri.encode(jsonObject.getString("originLat"));
            String originLon = Uri.encode(jsonObject.getString("originLon"));
            String originName = Uri.encode(jsonObject.getString("originName"));
            String destLat = Uri.encode(jsonObject.getString("destLat"));
            String destLon = Uri.encode(jsonObject.getString("destLon"));
            String destName = Uri.encode(jsonObject.getString("destName"));
            // This template takes origin latitude, longitude and name, then the destination in the
            // same order.
            if("com.baidu.baidumap".equals(packageName)){
                return String.format(getMapUrl(packageName),originLat,originLon,originName,destLat,destLon,destName);
            }else if("com.autonavi.minimap".equals(packageName)){
                // This template has only three slots, so the origin fields are read but not used.
                return String.format(getMapUrl(packageName),destName,destLat,destLon);
            }else if("com.tencent.map".equals(packageName)){
                // This template takes each place's name before its coordinates.
                return String.format(getMapUrl(packageName),originName,originLat,originLon,destName,destLat,destLon);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }
}
