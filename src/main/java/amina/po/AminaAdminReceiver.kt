/*
 * Device-admin receiver with no overrides; its component identifies this app as admin in policy
 * calls.
 */
package amina.po

import android.app.admin.DeviceAdminReceiver

class AminaAdminReceiver : DeviceAdminReceiver()
