/*
 * Builds, once at class load, a lookup from each dangerous platform permission to the permission
 * group the system lists it under, and answers single lookups from it. The static block passes
 * each group and its permissions to put, which stores one entry per permission, so the map is
 * keyed by permission rather than by group. getGroupOfPlatformPermission is then a plain map read
 * with no other state.
 */
package com.lge.support.noticeui;

import android.Manifest;

import java.util.HashMap;

/**
 * Maps the platform's dangerous permissions to the permission group the system shows them under.
 */
public class PermissionGroup {
	/**
	 * Permission name to group name. Only the static block fills it, and it is only read
	 * afterwards. A permission passed under two groups would keep the later group, as HashMap.put
	 * replaces the value.
	 */
	private static final HashMap<String, String> sPlatformPermissions = new HashMap<String, String>();

	static {
		put(Manifest.permission_group.CALENDAR, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		put(Manifest.permission_group.CALL_LOG, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
				Manifest.permission.PROCESS_OUTGOING_CALLS);
		put(Manifest.permission_group.CAMERA, Manifest.permission.CAMERA);
		put(Manifest.permission_group.CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.GET_ACCOUNTS);
		put(Manifest.permission_group.LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		put(Manifest.permission_group.MICROPHONE, Manifest.permission.RECORD_AUDIO);
		put(Manifest.permission_group.PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
				Manifest.permission.CALL_PHONE, Manifest.permission.ADD_VOICEMAIL, Manifest.permission.USE_SIP,
				Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.ACCEPT_HANDOVER);
		put(Manifest.permission_group.SENSORS, Manifest.permission.BODY_SENSORS,
				Manifest.permission.BODY_SENSORS_BACKGROUND);
		put(Manifest.permission_group.SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
				Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.RECEIVE_MMS);
		put(Manifest.permission_group.STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
		put(Manifest.permission_group.ACTIVITY_RECOGNITION, Manifest.permission.ACTIVITY_RECOGNITION);
		put(Manifest.permission_group.NEARBY_DEVICES, Manifest.permission.BLUETOOTH_ADVERTISE,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.UWB_RANGING, Manifest.permission.NEARBY_WIFI_DEVICES);
		put(Manifest.permission_group.NOTIFICATIONS, Manifest.permission.POST_NOTIFICATIONS);
		put(Manifest.permission_group.READ_MEDIA_AURAL, Manifest.permission.READ_MEDIA_AUDIO);
		put(Manifest.permission_group.READ_MEDIA_VISUAL, Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
	}

	/**
	 * Inverts one group's list: with CAMERA, the single entry CAMERA to the CAMERA group is added;
	 * with no permissions, nothing is added.
	 */
	private static void put(String group, String... permissions) {
		for (String p : permissions) {
			sPlatformPermissions.put(p, group);
		}
	}

	/**
	 * Returns the group name, e.g. android.permission-group.LOCATION for ACCESS_FINE_LOCATION, or
	 * null for a permission that is not a dangerous platform permission. PackageManager knows no
	 * group named null, so callers looking it up get NameNotFoundException.
	 */
	public static String getGroupOfPlatformPermission(String permission) {
		// A permission not put in the static block, or null, finds no entry and gives null.
		return sPlatformPermissions.get(permission);
	}
}
