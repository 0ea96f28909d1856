/*
 * Turns an event name plus an action word into device changes: calling a contact by name, mobile
 * data, Bluetooth, the torch, the hotspot and Wi-Fi. execute() is the entry point. It stores the
 * action word, checks the runtime permission the event needs, and then either reports back or
 * calls the matching toggle method, which reads the stored action again to pick the target state.
 * Outcomes reach the caller only through EventListener as messages, permission requests or numeric
 * request codes. Torch state and the legacy Camera live in the companion object, so every instance
 * shares them.
 */
package app.gl.dialogs

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.ContactsContract
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The context must be an Activity because the permission-rationale checks and the finishing test
 * in releaseIfFinished need one; it is also used for starting screens and reading strings.
 */
class DeviceController(private val context: Activity, private val onEventListener: EventListener) {
    /**
     * Last action word passed to execute ("on", "off", "toggle" or a contact name). The toggle
     * methods read this field instead of taking a parameter, so calling one of them directly, for
     * example after a permission grant, repeats whatever action was stored last. callNumber
     * overwrites it with the encoded phone number.
     */
    var action = ""
    /**
     * Matches from the most recent loadContacts call; null until the first dial, then replaced by
     * a fresh list on every dial.
     */
    private var contacts: MutableList<AppItem>? = null

    /**
     * The three callbacks are the only way results leave this class: onMessage for user-facing
     * text, onPermissionNeeded for a permission name (or, for the hotspot, a localized text), and
     * onErrorCode for one of the companion request codes.
     */
    interface EventListener {
        fun onMessage(message: String)
        fun onPermissionNeeded(permission: String)
        fun onErrorCode(code: Int)
    }

    /**
     * Only acts on API 29 and above; on older versions the call does nothing.
     */
    fun openWifiSettings() {
        if (Build.VERSION.SDK_INT >= 29) {
            (Intent(Settings.ACTION_WIFI_SETTINGS)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }.also { context.startActivity(it) }
        }
    }

    /**
     * Opens the system Settings tethering screen by explicit component name. Below API 23 it does
     * nothing.
     */
    fun openTetherSettings() {
        if (Build.VERSION.SDK_INT >= 23) {

            (Intent(Intent.ACTION_MAIN, null)).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                component = ComponentName("com.android.settings", "com.android.settings.TetherSettings")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK

            }.also { context.startActivity(it) }

        }

    }

    /**
     * Each permission-gated event follows one pattern. If the permission is granted, the action
     * runs. If a rationale should be shown, the permission name goes to onPermissionNeeded.
     * Otherwise only a request code goes to onErrorCode; no system request is made here. Example:
     * execute("torch", "toggle") with CAMERA granted flips the torch. An unknown event produces
     * the "sorry" message.
     */
    fun execute(event: String, action: String) {
        this.action = action

        when (event) {
            "call" -> {
                if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_CONTACTS)) {
                        onEventListener.onPermissionNeeded(Manifest.permission.READ_CONTACTS)
                    } else {
                        requestContactsPermission()
                    }
                } else {
                    dialContact(action)
                }
            }

            "data" -> {

                // An action other than on, off or toggle does nothing and sends no message.
                when (action) {
                    "on" -> setDataEnabled(true)
                    "off" -> setDataEnabled(false)
                    "toggle" -> setDataEnabled(!isMobileDataOn())
                }

            }

            "bluetooth" -> {
                if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.BLUETOOTH_ADMIN)) {
                        onEventListener.onPermissionNeeded(Manifest.permission.BLUETOOTH_ADMIN)
                    } else {
                        requestBluetoothPermission()
                    }

                } else {
                    toggleBluetooth()
                }
            }

            "torch" -> {
                if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA)) {
                        onEventListener.onPermissionNeeded(Manifest.permission.CAMERA)
                    } else {
                        requestCameraPermission()
                    }
                } else {
                    toggleTorch()
                }
            }

            "hotspot" -> {
                // On API 26 and above the hotspot is never switched here; the tethering screen
                // opens instead. On API 23–25 the WRITE_SETTINGS grant is checked with
                // Settings.System.canWrite, and a missing grant sends a localized message through
                // onPermissionNeeded rather than a permission name. Any exception becomes a "try
                // manually" message.
                if (Build.VERSION.SDK_INT >= 26) {
                    this.openTetherSettings()
                    return

                } else if (Build.VERSION.SDK_INT >= 23) {
                    try {
                        if (Settings.System.canWrite(context)) {
                            toggleHotspot()
                        } else {
                            val message = context.getString(R.string.modify_system_sett_toast)
                            onEventListener.onPermissionNeeded(message)
                            return
                        }
                    } catch (e: Exception) {
                        val message = context.getString(R.string.cant_modify_ht_try_manual)
                        onEventListener.onMessage(message)
                        return
                    }

                } else {
                    toggleHotspot()
                }

            }

            "wifi" -> {
                // From API 29 the Wi-Fi screen opens with no permission check and no toggling.
                if (Build.VERSION.SDK_INT >= 29) {
                    this.openWifiSettings()
                    return
                }

                if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CHANGE_WIFI_STATE)) {
                        onEventListener.onPermissionNeeded(Manifest.permission.CHANGE_WIFI_STATE)
                    } else {
                        requestWifiPermission()
                    }
                } else {
                    toggleWifi()
                }
            }

            else -> {
                val message = context.getString(R.string.sorry)
                onEventListener.onMessage(message)
            }
        }
    }

    /**
     * The spoken name is lowercased and trimmed, then used as a prefix match. Example: for " Ann
     * ", the contacts Ann (555) and Anna (777) both load; the exact title "ann" matches Ann, so
     * 555 is called. With only Anna and Annie, the message reports 2 matches for "ann". With no
     * rows, the "no contacts" message ends with the prefix.
     */
    private fun dialContact(name: String) {
        val appName = name.lowercase().trim { it <= ' ' }
        loadContacts(appName)

        if (contacts!!.size <= 0) {
            val message = context.getString(R.string.there_r_no_cntacts_start_with) + appName
            onEventListener.onMessage(message)
            return

        } else if (contacts!!.size == 1) {
            // A single prefix match is called even when its title is longer than the spoken name.
            callNumber(contacts!![0].folderId!!)
        } else {
            for (contact in contacts!!) {
                if (contact.title!!.lowercase().trim { it <= ' ' } == appName) {
                    callNumber(contact.folderId!!)
                    return
                }
            }

            val message = context.getString(R.string.there_r_number_mathing_contacts)
            val msg = String.format(message, contacts!!.size.toString(), appName)
            onEventListener.onMessage(msg)
        }
    }

    /**
     * "toggle" reads the adapter state at call time. Other action words do nothing.
     */
    fun toggleBluetooth() {
        when (action) {
            "on" -> {
                enableBluetooth()
                return
            }

            "off" -> {
                disableBluetooth()
                return
            }

            "toggle" -> {
                if (isBluetoothOn) {
                    disableBluetooth()
                } else {
                    enableBluetooth()
                }
            }
        }
    }

    /**
     * Torch cleanup runs only if the shared flag says the torch is on. On API 23+ it turns the
     * torch off through camera2, which also sends the "torch is off" message. On older versions it
     * releases the legacy camera without a message. In both cases it acts only when the activity
     * is finishing or the screen is interactive.
     */
    fun releaseIfFinished() {
        if (!isTorchOn) return

        if (Build.VERSION.SDK_INT >= 23) {
            if (context.isFinishing || isScreenOn()) {
                setTorchWithCamera2(false)
            }
        } else {
            if (camera == null) return
            if (context.isFinishing || isScreenOn()) {
                releaseCamera()
            }
        }
    }

    /**
     * The shared flag is set before setTorch runs. The legacy path decides from the camera's real
     * flash mode rather than this flag, so setting it first does not short-circuit that path. Both
     * paths set the flag again from the outcome.
     */
    fun toggleTorch() {
        when (action) {
            "on" -> {
                isTorchOn = true
                setTorch(true)
            }
            "off" -> {
                isTorchOn = false
                setTorch(false)
            }
            "toggle" -> {
                isTorchOn = !isTorchOn
                setTorch(isTorchOn)
            }
        }
    }

    /**
     * On the legacy path, turning on opens the camera, selects torch flash mode and starts the
     * preview. The Camera object stays in the companion until turning off releases it. Exceptions
     * outside the open step are swallowed with no message.
     */
    private fun setTorch(isOn: Boolean) {
        if (Build.VERSION.SDK_INT >= 23) {
            setTorchWithCamera2(isOn)
            return
        }

        try {
            if (isOn) {
                // Nothing happens when the camera already held reports a flash mode other than
                // off.
                if (isTorchOn()) return
                try {
                    camera = Camera.open()
                    cameraParameters = camera!!.parameters
                } catch (e: Exception) {
                    isTorchOn = false
                    onEventListener.onMessage(context.getString(R.string.sorry))
                    return
                }

                cameraParameters?.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                camera?.parameters = cameraParameters
                camera?.startPreview()
                val message = context.getString(R.string.torch_is_on)
                onEventListener.onMessage(message)
                isTorchOn = true

            } else {
                if (!isTorchOn()) return
                cameraParameters?.flashMode = Camera.Parameters.FLASH_MODE_OFF
                camera!!.parameters = cameraParameters
                camera!!.stopPreview()
                camera!!.release()

                val message = context.getString(R.string.torch_is_off)

                onEventListener.onMessage(message)
                isTorchOn = false
            }
        } catch (e: Exception) {
        }
    }

    private fun releaseCamera() {
        if (camera != null) {
            camera!!.release()
        }
        isTorchOn = false
        camera = null
    }

    /**
     * The torch is switched through CameraManager.setTorchMode, which needs no open Camera. The
     * shared flag and the message follow the requested state only if the call returned without
     * throwing.
     */
    private fun setTorchWithCamera2(isOn: Boolean) {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // Only the first camera id is driven. When it cannot be driven (no camera, no flash,
            // camera busy) the torch counts as off and the user is told it failed.
            val cameraId = cameraManager.cameraIdList[0]!!
            cameraManager.setTorchMode(cameraId, isOn)

            val msg = if (isOn) {
                isTorchOn = true
                context.getString(R.string.torch_is_on)
            } else {
                isTorchOn = false
                context.getString(R.string.torch_is_off)
            }

            onEventListener.onMessage(msg)
        } catch (e: Exception) {
            isTorchOn = false
            onEventListener.onMessage(context.getString(R.string.sorry))
        }
    }

    /**
     * Any exception, including a null camera, counts as off. A camera whose flash mode is null
     * counts as on, because null differs from FLASH_MODE_OFF. Each call also refreshes
     * cameraParameters as a side effect.
     */
    private fun isTorchOn(): Boolean {
        try {
            cameraParameters = camera!!.parameters
            val flashMode = cameraParameters?.flashMode

            return flashMode != Camera.Parameters.FLASH_MODE_OFF
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * toggle reads the live Wi-Fi state; unknown actions return without a message.
     */
    fun toggleWifi() {
        when (action) {
            "on" -> {
                setWifi(true)
            }
            "off" -> {
                setWifi(false)
            }
            "toggle" -> {
                setWifi(!isWifiOn())
            }
            else -> return
        }
    }

    /**
     * The status message is sent before any change and before the already-on check, so it goes out
     * even when nothing changes. When enabling, a hotspot reported as on is passed to
     * setHotspotEnabled, which flips it off before Wi-Fi is enabled.
     */
    @SuppressLint("WifiManagerLeak")
    private fun setWifi(isOn: Boolean) {
        val wifiManager: WifiManager

        if (isOn) {
            val message = context.getString(R.string.wifi_is_on)
            onEventListener.onMessage(message)

            if (isWifiOn()) return

            if (isHotspotOn) {
                setHotspotEnabled()
            }

            wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.isWifiEnabled = true

        } else {
            val msg = context.getString(R.string.wifi_is_off)
            onEventListener.onMessage(msg)
            wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.isWifiEnabled = false
        }
    }

    private fun isWifiOn(): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }

    /**
     * From API 21 the requested state is ignored: only the data usage screen opens, and a failure
     * to open it is silent. Older versions switch data by reflection and then report the requested
     * state.
     */
    private fun setDataEnabled(isOn: Boolean) {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.component = ComponentName("com.android.settings", "com.android.settings.Settings\$DataUsageSummaryActivity")
                context.startActivity(intent)
            } catch (e: Exception) {
            }
        } else {

            val message: String

            if (isOn) {
                if (isMobileDataOn())
                    return

                setMobileData(true)
                message = context.getString(R.string.data_is_on)

            } else {
                setMobileData(false)
                message = context.getString(R.string.data_is_off)
            }

            onEventListener.onMessage(message)
        }
    }

    /**
     * Calls the hidden getMobileDataEnabled by reflection. Any failure returns false, so "toggle"
     * then asks for data on.
     */
    @SuppressLint("PrivateApi")
    private fun isMobileDataOn(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var mobileDataEnabled = false
        try {
            val cmClass = Class.forName(cm.javaClass.name)
            val method = cmClass.getDeclaredMethod("getMobileDataEnabled")
            method.isAccessible = true
            mobileDataEnabled = method.invoke(cm) as Boolean
        } catch (e: Exception) {
        }

        return mobileDataEnabled
    }

    /**
     * Reads the hidden isWifiApEnabled by reflection. Any Throwable returns false, so toggle and
     * on treat the hotspot as off.
     */
    private val isHotspotOn: Boolean
        @SuppressLint("PrivateApi")
        get() {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            try {
                val method = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
                method.isAccessible = true
                return method.invoke(wifiManager) as Boolean
            } catch (ignored: Throwable) {
                return false
            }

        }

    /**
     * Same action handling as toggleWifi, using the reflected hotspot state.
     */
    fun toggleHotspot() {
        when (action) {
            "on" -> {
                setHotspot(true)
            }
            "off" -> {
                setHotspot(false)
            }
            "toggle" -> {
                setHotspot(!isHotspotOn)
            }
            else -> return
        }
    }

    /**
     * The message is sent before the state check. Enabling first turns Wi-Fi off; disabling
     * returns early when the hotspot already reads as off. Only then does setHotspotEnabled run.
     */
    @SuppressLint("WifiManagerLeak")
    private fun setHotspot(isOn: Boolean) {
        if (isOn) {
            val msg = context.getString(R.string.ht_is_on)
            onEventListener.onMessage(msg)

            if (isHotspotOn) return
            if (isWifiOn()) {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifiManager.isWifiEnabled = false
            }

        } else {
            val msg = context.getString(R.string.ht_is_off)
            onEventListener.onMessage(msg)
            if (!isHotspotOn) return
        }

        setHotspotEnabled()
    }

    /**
     * This flips rather than sets: the target passed to setWifiApEnabled is the opposite of
     * isHotspotOn read at call time. Wi-Fi is turned off first in either direction. It returns
     * true only if the reflective call did not throw; no caller here uses the result.
     */
    @SuppressLint("WifiManagerLeak")
    private fun setHotspotEnabled(): Boolean {
        val wifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager

        try {
            if (isWifiOn()) {
                wifiManager.isWifiEnabled = false
            }
            val method = wifiManager.javaClass
                    .getMethod("setWifiApEnabled", WifiConfiguration::class.java, java.lang.Boolean.TYPE)
            method.invoke(wifiManager, null, !isHotspotOn)
            return true
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * isInteractive is used from API 20; earlier versions use isScreenOn.
     */
    private fun isScreenOn(): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return if (Build.VERSION.SDK_INT >= 20) powerManager.isInteractive else powerManager.isScreenOn
    }

    /**
     * The "on" message is sent before the adapter check, so a device without Bluetooth gets both
     * it and the "not supported" message. The result of enable() is not checked.
     */
    private fun enableBluetooth() {
        val msg = context.getString(R.string.bt_is_on)
        onEventListener.onMessage(msg)
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        if (mBluetoothAdapter == null) {
            val message = context.getString(R.string.bt_is_not_supported)
            onEventListener.onMessage(message)
            return

        } else {
            if (!mBluetoothAdapter.isEnabled) {
                mBluetoothAdapter.enable()
            }
        }
    }

    /**
     * Same shape as enableBluetooth. The adapter is disabled only if it is currently enabled.
     */
    private fun disableBluetooth() {
        val msg = context.getString(R.string.bt_is_off)
        onEventListener.onMessage(msg)
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        if (bluetoothAdapter == null) {
            val message = context.getString(R.string.bt_is_not_supported)
            onEventListener.onMessage(message)
        } else if (bluetoothAdapter.isEnabled) {
            bluetoothAdapter.disable()
        }
    }

    /**
     * A missing adapter reads as off, so "toggle" goes to enableBluetooth and reports that
     * Bluetooth is not supported.
     */
    private val isBluetoothOn: Boolean
        get() {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            return bluetoothAdapter != null && bluetoothAdapter.isEnabled
        }

    /**
     * The number is trimmed. An empty result sends a message and stops there.
     */
    private fun callNumber(number: String) {
        val num = number.trim { it <= ' ' }

        if (num.isEmpty()) {
            val message = context.getString(R.string.cant_call_no)
            onEventListener.onMessage(message)
            return
        }

        var callNum = num

        if (callNum.contains("*")) {
            val encoded = Uri.encode("*")
            callNum = callNum.replace("*", encoded)
        }

        // '#' becomes "%23" so it stays part of the tel: number instead of being read as a URI
        // fragment; for example "12#" is dialled as "12%23".
        if (callNum.contains("#")) {
            val encoded = Uri.encode("#")
            callNum = callNum.replace("#", encoded)
        }

        // From here on the stored action holds the encoded number instead of the contact name.
        this.action = callNum

        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:$callNum")
        // Same permission pattern as execute, but for CALL_PHONE. A failure to start the call
        // screen becomes a message.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission
                            .CALL_PHONE)) {
                onEventListener.onPermissionNeeded(Manifest.permission.CALL_PHONE)
            } else {
                requestCallPermission()
            }
        } else {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                onEventListener.onMessage(context.getString(R.string.cant_open_app))
            }
        }
    }

    // requesting permissions from the user
    private fun requestContactsPermission() {
        // Each request helper only reports its own code through onErrorCode.
        onEventListener.onErrorCode(READ_CONTACTS_CODE)
    }

    private fun requestBluetoothPermission() {
        onEventListener.onErrorCode(BLUETOOTH_CODE)
    }

    private fun requestCallPermission() {
        onEventListener.onErrorCode(CALL_PHONE_CODE)
    }

    private fun requestCameraPermission() {
        onEventListener.onErrorCode(CAMERA_CODE)
    }

    private fun requestWifiPermission() {
        onEventListener.onErrorCode(WIFI_CODE)
    }

    /**
     * Reads ConnectivityManager's mService field by reflection and calls setMobileDataEnabled on
     * it. Every failure is silent, so setDataEnabled still reports the requested state.
     */
    @SuppressLint("PrivateApi")
    private fun setMobileData(enabled: Boolean) {
        val telephonyService = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        try {
            val telephonyField = Class.forName(telephonyService.javaClass.name).getDeclaredField("mService")
            telephonyField.isAccessible = true
            val telephonyObject = telephonyField.get(telephonyService)!!
            val telephonyObjectService = Class.forName(telephonyObject.javaClass.name)
            val telephonyObjectServiceField = telephonyObjectService.getDeclaredMethod("setMobileDataEnabled", java.lang.Boolean.TYPE)
            telephonyObjectServiceField.isAccessible = true
            telephonyObjectServiceField.invoke(telephonyObject, enabled)

        } catch (ex: Exception) {
        }
    }

    /**
     * Queries phone rows whose display name starts with the given text (LIKE "name%"), limited to
     * visible groups and sorted by name. A null cursor sends a message and leaves the list empty,
     * so dialContact then also reports no matches. Exceptions are logged, and the list keeps any
     * rows added before the failure.
     */
    private fun loadContacts(name: String) {
        try {
            contacts = ArrayList()

            val pcur = context.contentResolver
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? AND in_visible_group=1",
                            arrayOf("$name%"),
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC ")

            if (pcur == null) {
                val message = context.getString(R.string.cant_disp_contact_make_sure)
                onEventListener.onMessage(message)
                return
            }

            while (pcur.moveToNext()) {
                val contact = AppItem()
                contact.title = pcur.getString(pcur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                contact.folderId = pcur.getString(pcur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                contact.className = "g.gl.contactsearch"
                contacts!!.add(contact)
            }

            pcur.close()

            if (contacts == null) return

            // Only adjacent rows with the same name and number are dropped. The indexes are
            // collected in ascending order, and each removal shifts later items left by one, hence
            // the offset j. Example: ids [2, 3] give removeAt(2) and then removeAt(2).
            if (contacts!!.size > 1) {
                val size = contacts!!.size
                val toRemoveIds = ArrayList<Int>()
                for (i in 1 until size) {
                    val prev = contacts!![i - 1]
                    val curr = contacts!![i]

                    if (curr.folderId == prev.folderId && curr.title == prev.title) {
                        toRemoveIds.add(i)
                    }
                }

                var j = 0
                for (anI in toRemoveIds) {
                    contacts!!.removeAt(anI - j)
                    j++
                }
            }
        } catch (e: Exception) {
            e.logException()
        }

    }

    /**
     * Companion state is shared by every DeviceController instance, so the torch flag and the
     * legacy Camera persist across instances.
     */
    companion object {
        private var isTorchOn = false
        private var camera: Camera? = null
        private var cameraParameters: Camera.Parameters? = null
        /**
         * Request codes passed to onErrorCode, one for each permission group.
         */
        private const val READ_CONTACTS_CODE = 100
        private const val CALL_PHONE_CODE = 200
        private const val CAMERA_CODE = 300
        private const val BLUETOOTH_CODE = 400
        private const val WIFI_CODE = 500
    }

}
