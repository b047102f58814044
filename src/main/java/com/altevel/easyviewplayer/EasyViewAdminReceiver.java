/*
 * Device-admin receiver that keeps every default callback of DeviceAdminReceiver.
 */
package com.altevel.easyviewplayer;

import android.app.admin.DeviceAdminReceiver;

public class EasyViewAdminReceiver extends DeviceAdminReceiver {}
