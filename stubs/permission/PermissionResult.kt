// Stand-in for RxPermissions' Permission (com.tbruyelle.rxpermissions2), not served: the combined
// outcome of one request.
package permission

/**
 * granted: every asked permission is granted. denied: not granted, and the system would still show
 * its dialog again (shouldShowRequestPermissionRationale); when both are false the user chose
 * "don't ask again", and only the settings screen can grant it.
 */
class PermissionResult(val granted: Boolean, val denied: Boolean)
