/*
 * Holds Android permission name strings as constants in a nested class.
 */
package ti.modules.titanium.ui;

public final class Manifest
{
	public static final class permission
	{
		/**
		 * Uses an app-specific package prefix, unlike the platform permission below.
		 */
		public static final String MAPS_RECEIVE = "com.example.sampleapp.permission.MAPS_RECEIVE";
		public static final String RECEIVE_BOOT_COMPLETED = "android.permission.RECEIVE_BOOT_COMPLETED";
	}
}
