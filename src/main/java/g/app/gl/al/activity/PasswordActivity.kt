/*
 * Manages two stored passwords, the app-locker one in the password table and the hidden-apps one
 * in passwordhide, plus the recovery question kept in lockDb. onCreate opens both databases and
 * chooses between a PatternView/PinView screen and the settings layout; onPatternReset or a
 * correct recovery answer then leads to showMainLayout. Creating a password runs through
 * showTypeChooser, then showColorPicker, then onPasswordEntered and commitPassword, and deleting
 * runs through showDeleteConfirm and onResult. hidedMode must be set before either chain starts,
 * because both end in code that picks its table from it. Each settings change writes prefs and/or
 * passwordDb and then restarts the lock service.
 */
package g.app.gl.al.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner

import base.BaseActivity
import app.bitmap.DatabaseManager.lockDb
import app.bitmap.DatabaseManager
import app.bitmap.DatabaseManager.passwordDb
import app.bitmap.isEmpty
import app.bitmap.isNotEmpty
import app.gl.dialogs.NewPasswordDialog
import app.gl.dialogs.NewPasswordDialog.NewPasswordListener
import app.gl.dialogs.ConfirmDialog
import app.gl.dialogs.ConfirmDialog.ResultListener
import app.gl.dialogs.ForgotPasswordDialog
import app.gl.dialogs.InfoBanner
import app.gl.dialogs.MultiListDialog
import app.gl.dialogs.AppSettings.initPrefs
import app.gl.dialogs.AppSettings.prefs
import app.gl.dialogs.R
import app.gl.dialogs.ThemeHelper.setupTitleView
import app.gl.dialogs.ThemeHelper.themeStyleRes
import g.app.gl.locker.Passwordservice
import password.LockCallback
import password.PatternView
import password.PinView

class PasswordActivity : BaseActivity(), ResultListener, LockCallback, NewPasswordListener {

    private var newPasswordDialog: NewPasswordDialog? = null
    private var confirmDialog: ConfirmDialog? = null
    private var forgotDialog: AlertDialog? = null
    private var questionSpinner: Spinner? = null
    private var answerField: EditText? = null
    /**
     * Internal rather than private because ForgotQuestionListener fills it with the stored custom
     * question.
     */
    internal var customQuestionField: EditText? = null
    private var useSameCheck: CheckBox? = null

    /**
     * True means pattern, stored as type 1 in column 0; false means PIN, type 0. It is set by the
     * type chooser and overwritten whenever a stored passwordhide row is read.
     */
    private var patternMode = false
    private var vibrateEnabled = false
    /**
     * Mirrors the USESAMEPASS pref. While true, the locker password is a copy of the hidden-apps
     * password and the locker buttons are disabled.
     */
    private var useSamePassword = false
    /**
     * True when passwordhide has no row. It disables the hidden delete button and the use-same
     * checkbox.
     */
    private var noHidedPassword = false
    private var noPassword = false
    /**
     * True only when the activity is started with forgotted=fromService. It turns fingerprint
     * unlock off on the lock views and makes cancelling the recovery dialog close the activity.
     */
    private var finishRequested = false
    /**
     * Picks the target table for commitPassword and onResult: passwordhide when true, password
     * when false.
     */
    private var hidedMode = false

    /**
     * Password handed to the lock views for comparison. loadHidedPassword also reuses it as
     * scratch space.
     */
    private var savedPassword = ""
    private var choiceDialog: MultiListDialog? = null

    private var infoDialog: InfoBanner? = null
    private var forgotPasswordDialog: ForgotPasswordDialog? = null

    private var newPassword: String? = null
    /**
     * Fixed id given to whichever lock view is added, so resetLockView can find it again.
     */
    private val viewId: Int = R.id.PASSWORD_VIEW_ID

    /**
     * Opens the new-password dialog for the current patternMode. THEME 0 picks black text and the
     * first background colour, and any other THEME value picks white and the second.
     */
    private fun showColorPicker() {
        newPasswordDialog = NewPasswordDialog()
        newPasswordDialog?.show(
            this,
            this,
            patternMode,
            if (prefs.getInt("THEME", 0) == 0) Color.BLACK else Color.WHITE,
            if (prefs.getInt("THEME", 0) == 0) -0x60607 else -0xc9c9ca,
            dpToPx(10)
        )
    }

    /**
     * The result comes back through onResult, which ignores the tag and uses hidedMode instead.
     */
    private fun showDeleteConfirm() {
        forgotDialog?.cancel()
        confirmDialog?.dismiss()
        confirmDialog = ConfirmDialog(
            this,
            this,
            "Delete ?",
            "Remove Password ?",
            "delete_password",
            prefs
        )
        confirmDialog?.show()
    }

    /**
     * findViewById returns null unless the password_view layout is the current content, so a lock
     * view is reset only while one is on screen.
     */
    private fun dismissDialogs() {
        forgotDialog?.cancel()
        confirmDialog?.dismiss()
        newPasswordDialog?.dismiss()
        choiceDialog?.dismiss()
        if (findViewById<View>(R.id.password_view) != null) {
            resetLockView()
        }
    }

    /**
     * Index 0 of the chooser means pattern and index 1 means PIN. Picking either moves straight on
     * to the new-password dialog.
     */
    private fun showTypeChooser() {
        val buttons =
            arrayOf(getString(R.string.pattern), getString(R.string.pin))
        choiceDialog?.dismiss()
        choiceDialog = MultiListDialog(
            this,
            object : MultiListDialog.Listener {
                override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
                    patternMode = index == 0
                    showColorPicker()
                }

                override fun onDismissRequested(dialog: MultiListDialog) = Unit
            },
            buttons,
            0,
            "password"
        )
        choiceDialog?.show()
    }

    /**
     * Converts using the screen density, then truncates. For example, 10dp at density 2.0 gives
     * 20px, and at 1.5 gives 15px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * When launched from the service, cancelling finishes the activity. A correct answer clears
     * finishRequested first, so a later cancel no longer finishes, and then opens the settings.
     */
    private fun showForgotPasswordDialog() {
        forgotPasswordDialog = ForgotPasswordDialog(this, object : ForgotPasswordDialog.ForgotPasswordListener {
            override fun onCancelled() {
                if (finishRequested) {
                    this@PasswordActivity.finish()
                }
            }

            override fun onAnswerCorrect() {
                finishRequested = false
                showMainLayout()
            }
        })
    }

    /**
     * Every settings change ends here. The service is stopped and started again, and on API 26 and
     * later startForegroundService is required to start it from here.
     */
    private fun restartLockService() {
        stopService(Intent(this, Passwordservice::class.java))
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(Intent(this, Passwordservice::class.java))
        } else {
            startService(Intent(this, Passwordservice::class.java))
        }
    }

    /**
     * Disabled buttons are also dimmed to half opacity so their state is visible.
     */
    private fun setLockerDeleteEnabled(enabled: Boolean) {
        findViewById<View>(R.id.locker_delete_password).isEnabled = enabled
        findViewById<View>(R.id.locker_delete_password).alpha = if (enabled) 1.0f else 0.5f
    }

    private fun setLockerNewEnabled(enabled: Boolean) {
        findViewById<View>(R.id.locker_new_password).isEnabled = enabled
        findViewById<View>(R.id.locker_new_password).alpha = if (enabled) 1.0f else 0.5f
    }

    private fun setHidedDeleteEnabled(enabled: Boolean) {
        findViewById<View>(R.id.hided_delete_password).isEnabled = enabled
        findViewById<View>(R.id.hided_delete_password).alpha = if (enabled) 1.0f else 0.5f
    }

    /**
     * Replaces the whole content with the lock layout. setup receives the stored password and
     * prefs before the view is attached, and start runs last.
     */
    private fun showPatternView() {
        setContentView(R.layout.password_view)
        val patternView = PatternView(this)
        patternView.id = viewId
        patternView.setup(
            this,
            savedPassword,
            prefs.getInt("THEME", 0),
            prefs.getBoolean("VIBRATEPATTERN", false),
            prefs.getBoolean("HIDEPATTERN", false),
            if (finishRequested) false else prefs.getBoolean("FINGER_LOCK", true),
            prefs.getInt("DEF_LOCKERBKCLR", -32768)
        )
        patternView.setInsets(this, 0, dpToPx(10))
        findViewById<LinearLayout>(R.id.password_view).addView(
            patternView,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        )
        patternView.start()
    }

    private fun showPinView() {
        setContentView(R.layout.password_view)
        val pinView = PinView(this)
        pinView.id = viewId
        // Same as the pattern path, except the hide flag is always false for PIN entry.
        pinView.setup(
            this,
            savedPassword,
            prefs.getInt("THEME", 0),
            prefs.getBoolean("VIBRATEPATTERN", false),
            false,
            if (finishRequested) false else prefs.getBoolean("FINGER_LOCK", true),
            prefs.getInt("DEF_LOCKERBKCLR", -32768)
        )
        pinView.setInsets(this, 0, dpToPx(10))
        findViewById<LinearLayout>(R.id.password_view).addView(
            pinView,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        )
        pinView.start()
    }

    private fun showLockView() {
        if (patternMode) {
            showPatternView()
        } else {
            showPinView()
        }
    }

    /**
     * noPassword is recomputed from the row count on every entry, because deletes and the use-same
     * copy change the table while the activity is open.
     */
    private fun showMainLayout() {
        setContentView(R.layout.password_main)
        val root = findViewById<RelativeLayout>(R.id.password_host)
        var cursor = passwordDb.rawQuery("SELECT * FROM password", null)
        noPassword = cursor.count == 0
        cursor.close()
        setHidedDeleteEnabled(!noHidedPassword)
        val dialogView = layoutInflater.inflate(R.layout.info_alert_dialog, null, false)
        infoDialog = InfoBanner(this, root, dialogView as ViewGroup)
        vibrateEnabled = prefs.getBoolean("VIBRATEPATTERN", false)
        useSamePassword = prefs.getBoolean("USESAMEPASS", false)
        useSameCheck = findViewById(R.id.password_use_same)
        val hidePatternCheck = findViewById<CheckBox>(R.id.pattern_hide)
        val vibrateCheck = findViewById<CheckBox>(R.id.pattern_vibrate)
        hidePatternCheck.isChecked = prefs.getBoolean("HIDEPATTERN", false)
        vibrateCheck.isChecked = vibrateEnabled
        // The fingerprint switch is shown only while FINGER_SENSOR_AVAILABLE is true, which is
        // also the default.
        if (prefs.getBoolean("FINGER_SENSOR_AVAILABLE", true)) {
            findViewById<View>(R.id.fingerprint_setting_host).visibility = View.VISIBLE
            val fingerprintCheck = findViewById<CheckBox>(R.id.fingerprint_setting)
            fingerprintCheck.isChecked = prefs.getBoolean("FINGER_LOCK", true)
            fingerprintCheck.setOnCheckedChangeListener { _, isChecked ->
                prefs.edit().apply {
                    putBoolean("FINGER_LOCK", isChecked)
                    apply()
                }
                // The flag is mirrored as the text 'true' or 'false' into the augutils row named
                // finger.
                passwordDb.execSQL(
                    "UPDATE augutils SET value=" + (if (isChecked) "'true'" else "'false'") + " WHERE name='finger'"
                )
                restartLockService()
            }
        }
        val ownerOnlyCheck = findViewById<CheckBox>(R.id.for_owner_only)
        ownerOnlyCheck.isChecked = prefs.getBoolean("FOR_OWNER_ONLY", false)
        ownerOnlyCheck.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("FOR_OWNER_ONLY", isChecked).apply()
        }
        // Runs before the use-same listener is attached. refreshControls sets isChecked, and with
        // the listener already present that would write prefs and run loadHidedPassword.
        refreshControls()
        useSameCheck!!.setOnCheckedChangeListener { _, isChecked ->
            useSamePassword = isChecked
            prefs.edit().apply {
                putBoolean("USESAMEPASS", useSamePassword)
                apply()
            }
            loadHidedPassword()
            refreshControls()
        }
        hidePatternCheck.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().apply {
                putBoolean("HIDEPATTERN", isChecked)
                // Updates hidep to 1 or 0 on every row of passwordpattern.
                passwordDb.execSQL("UPDATE passwordpattern SET hidep=" + (if (isChecked) 1 else 0))
                apply()
            }
            restartLockService()
        }
        vibrateCheck.setOnCheckedChangeListener { _, isChecked ->
            vibrateEnabled = isChecked
            prefs.edit().apply {
                putBoolean("VIBRATEPATTERN", vibrateEnabled)
                apply()
            }
            passwordDb.execSQL("UPDATE passwordpattern SET vibra=" + (if (vibrateEnabled) 1 else 0))
            restartLockService()
        }

        // The recovery question has to be set before the settings can be used
        if (!prefs.getBoolean("PASSWORDINITIALIZED", false)) {
            // forgotPattern creates forgotDialog synchronously, so the !! on the next lines holds.
            forgotPattern(null)
            forgotDialog!!.setCanceledOnTouchOutside(false)
            // Closing the dialog without a saved answer leaves PASSWORDINITIALIZED false and ends
            // the activity. The OK button sets the flag with commit() before it cancels, so the
            // flag is already true when this runs.
            forgotDialog!!.setOnDismissListener {
                if (!prefs.getBoolean("PASSWORDINITIALIZED", false)) {
                    finish()
                }
            }
        }

        prefs.edit().putBoolean("PASSWORDVISITED", true).apply()
    }

    private fun commitPassword() {
        if (hidedMode) {
            saveHidedPassword()
        } else {
            saveLockerPassword()
        }
    }

    /**
     * The table keeps at most one row, (type, password): it is cleared, then rewritten with type 1
     * for pattern or 0 for PIN.
     */
    private fun saveLockerPassword() {
        passwordDb.execSQL("DELETE FROM password")
        if (patternMode) {
            passwordDb.execSQL("INSERT INTO password VALUES(1,?)", arrayOf<Any?>(newPassword))
        } else {
            passwordDb.execSQL("INSERT INTO password VALUES(0,?)", arrayOf<Any?>(newPassword))
        }
        noPassword = false
        restartLockService()
        setLockerDeleteEnabled(true)
        newPasswordDialog?.dismiss()
        showInfo(getString(R.string.password_set_success))
    }

    /**
     * Same single-row rewrite for passwordhide. loadHidedPassword then refreshes the locker copy
     * when use-same is on, and refreshControls re-enables the use-same checkbox now that a hidden
     * password exists.
     */
    private fun saveHidedPassword() {
        passwordDb.execSQL("DELETE FROM passwordhide")
        if (patternMode) {
            passwordDb.execSQL("INSERT INTO passwordhide VALUES(1,?)", arrayOf<Any?>(newPassword))
        } else {
            passwordDb.execSQL("INSERT INTO passwordhide VALUES(0,?)", arrayOf<Any?>(newPassword))
        }
        prefs.edit().putBoolean("VALID_PASSWORD", true).apply()
        noHidedPassword = false
        loadHidedPassword()
        refreshControls()
        setHidedDeleteEnabled(true)
        newPasswordDialog?.dismiss()
        showInfo(getString(R.string.password_set_success))
    }

    /**
     * For example, with useSamePassword true both locker buttons are disabled. With no hidden
     * password the use-same box is unchecked, disabled and dimmed, whatever the pref says.
     */
    private fun refreshControls() {
        setLockerDeleteEnabled(!useSamePassword && !noPassword)
        setLockerNewEnabled(!useSamePassword)
        useSameCheck!!.isChecked = !noHidedPassword && useSamePassword
        useSameCheck!!.isEnabled = !noHidedPassword
        useSameCheck!!.alpha = if (noHidedPassword) 0.5f else 1.0f
    }

    /**
     * The cast follows patternMode, so patternMode must still match the kind of lock view that was
     * added.
     */
    private fun resetLockView() {
        if (patternMode) {
            (findViewById<View>(R.id.password_view).findViewById<View>(viewId) as PatternView).reset()
        } else {
            (findViewById<View>(R.id.password_view).findViewById<View>(viewId) as PinView).reset()
        }
    }

    // Copies the hidden-apps password to the locker when both share one password
    private fun loadHidedPassword() {
        // Does nothing unless use-same is on. Any exception is swallowed, leaving the tables in
        // whatever state the failed step reached.
        try {
            if (useSamePassword) {
                // Cleared first so that an empty passwordhide leaves length 0 below, and the
                // locker table then stays empty after the delete.
                savedPassword = ""
                var cursor = passwordDb.rawQuery("SELECT * FROM passwordhide", null)
                var hasRows: Boolean = cursor.moveToNext()
                if (hasRows) {
                    patternMode = cursor.getInt(0) == 1
                    savedPassword = cursor.getString(1)
                }
                cursor.close()
                passwordDb.execSQL("DELETE FROM password")
                // hasRows is reused here to mean that a non-empty password was read.
                hasRows = savedPassword.length > 0
                if (hasRows) {
                    noPassword = false
                    if (patternMode) {
                        passwordDb.execSQL("INSERT INTO password VALUES(1,?)", arrayOf<Any?>(savedPassword))
                    } else {
                        passwordDb.execSQL("INSERT INTO password VALUES(0,?)", arrayOf<Any?>(savedPassword))
                    }
                }
                restartLockService()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Callback from NewPasswordDialog. The entered value is kept in the field because the save
     * methods read it from there.
     */
    override fun onPasswordEntered(newPassword: String) {
        this.newPassword = newPassword
        commitPassword()
    }

    /**
     * An unconfirmed result changes nothing. Deleting the hidden password also switches use-same
     * off and clears the locker table, since that table held only a copy.
     */
    override fun onResult(dialog: ConfirmDialog, confirmed: Boolean, whichone: String) {
        if (confirmed) {
            if (hidedMode) {
                noHidedPassword = true
                setHidedDeleteEnabled(false)
                prefs.edit().putBoolean("VALID_PASSWORD", false).apply()
                if (useSamePassword) {
                    // useSamePassword is cleared before refreshControls unchecks the box, so the
                    // checkbox listener that fires then finds it false and loadHidedPassword
                    // copies nothing back.
                    useSamePassword = false
                    prefs.edit().apply {
                        putBoolean("USESAMEPASS", useSamePassword)
                        apply()
                    }
                    passwordDb.execSQL("DELETE FROM password")
                }
                refreshControls()
                passwordDb.execSQL("DELETE FROM passwordhide")
            } else {
                noPassword = true
                setLockerDeleteEnabled(false)
                passwordDb.execSQL("DELETE FROM password")
            }
            // After either delete, no is set to 0 on every row of locked in lockDb.
            lockDb.execSQL("UPDATE locked SET no=0")
            showInfo(getString(R.string.locker_is_off))
            restartLockService()
        }
    }

    /**
     * LockCallback hook: the lock view is cleared and the settings layout replaces it.
     */
    override fun onPatternReset() {
        resetLockView()
        showMainLayout()
    }

    /**
     * infoDialog is created in showMainLayout, so this requires the settings layout to have been
     * shown.
     */
    fun showInfo(msg: String) {
        infoDialog!!.showMessage(msg)
    }

    /**
     * Builds the recovery dialog. It prefills the stored answer and question index, and replaces
     * any recovery dialog already open.
     */
    fun forgotPattern(view: View?) {
        val builder = AlertDialog.Builder(
            this,
            if (prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK
        )
        val dialogView: View = layoutInflater.inflate(R.layout.forgot_password, null, false)

        questionSpinner = dialogView.findViewById(R.id.forgot_qn)
        answerField = dialogView.findViewById(R.id.forgot_ans)
        customQuestionField = dialogView.findViewById(R.id.forgot_custom_qn)
        dialogView.findViewById<View>(R.id.forgot_cancel).setOnClickListener {
            forgotDialog!!.cancel()
        }

        // Accepts an answer of 4 to 20 characters after trimming, and for the custom question also
        // 10 to 50 characters. Otherwise it returns with the dialog still open. For example, "
        // red " trims to "red", which is too short.
        dialogView.findViewById<View>(R.id.forgot_ok).setOnClickListener {
                // Trim characters <= ' ' from both ends of the answer
                var startIndex = 0
                var endIndex = answerField!!.text.toString().length - 1
                var continueScan = true
                var inWord = false
                // startIndex advances past leading blanks, then endIndex moves back past trailing
                // ones. For "  blue " (length 7) this gives start 2 and end 5, so "blue". An
                // all-blank input pushes startIndex past endIndex and yields an empty string.
                while (startIndex <= endIndex) {
                    val index = if (inWord) endIndex else startIndex
                    val isSpace = answerField!!.text.toString()[index].code <= 32
                    if (!inWord) {
                        if (isSpace) {
                            startIndex++
                        } else {
                            inWord = true
                        }
                    } else if (!isSpace) {
                        break
                    } else {
                        endIndex--
                    }
                }
                var answerText = answerField!!.text.toString().subSequence(startIndex, endIndex + 1)
                    .toString()

                // The length checks are made on the trimmed text, so surrounding blanks never
                // count toward the limits.
                if (answerText == "" || answerText.length <= 3 || answerText.length >= 21) {
                    return@setOnClickListener
                }

                // The last entry of the spinner is the user's own question
                if (questionSpinner!!.selectedItemPosition == 4) {
                    startIndex = 0
                    endIndex = customQuestionField!!.text.toString().length - 1
                    continueScan = true
                    while (startIndex <= endIndex) {
                        val index = if (continueScan) startIndex else endIndex
                        val isSpace = customQuestionField!!.text.toString()[index].code <= 32
                        if (continueScan) {
                            if (isSpace) {
                                startIndex++
                            } else {
                                continueScan = false
                            }
                        } else if (!isSpace) {
                            break
                        } else {
                            endIndex--
                        }
                    }
                    val customQuestion = customQuestionField!!.text.toString().subSequence(
                        startIndex,
                        endIndex + 1
                    ).toString()
                    // Custom questions must be 10 to 50 characters after the same trimming.
                    if (customQuestion == "" || customQuestion.length <= 9 || customQuestion.length >= 51) {
                        return@setOnClickListener
                    }
                    // forgot keeps a single row: the spinner index and the custom question text.
                    lockDb.execSQL("DELETE FROM forgot")
                    lockDb.execSQL(
                        "INSERT INTO forgot VALUES(" + questionSpinner!!.selectedItemPosition + ",?)",
                        arrayOf<Any?>(customQuestion)
                    )
                } else {
                    // The preset questions store an empty text, and the index alone identifies the
                    // question.
                    lockDb.execSQL("DELETE FROM forgot")
                    lockDb.execSQL(
                        "INSERT INTO forgot VALUES(" + questionSpinner!!.selectedItemPosition + ",'')"
                    )
                }

                // The answer is trimmed again, giving the same text as the check above, and stored
                // as the single forgotans row.
                lockDb.execSQL("DELETE FROM forgotans")
                startIndex = 0
                endIndex = answerField!!.text.toString().length - 1
                continueScan = true
                while (startIndex <= endIndex) {
                    val index = if (continueScan) startIndex else endIndex
                    val isSpace = answerField!!.text.toString()[index].code <= 32
                    if (continueScan) {
                        if (isSpace) {
                            startIndex++
                        } else {
                            continueScan = false
                        }
                    } else if (!isSpace) {
                        break
                    } else {
                        endIndex--
                    }
                }
                answerText = answerField!!.text.toString().subSequence(startIndex, endIndex + 1)
                    .toString()
                lockDb.execSQL("INSERT INTO forgotans VALUES(?)", arrayOf<Any?>(answerText))
                // commit() writes synchronously, so the dismiss listener set in showMainLayout
                // already sees the flag when cancel runs next.
                prefs.edit().putBoolean("PASSWORDINITIALIZED", true).commit()
                forgotDialog!!.cancel()
        }

        // The order matters: index 4 is the custom question, matching the checks here and in
        // ForgotQuestionListener, and the stored index refers to this array.
        val questions = arrayOf(
            getString(R.string.what_is_your_fav_clr),
            getString(R.string.your_fav_car),
            getString(R.string.your_fav_food),
            getString(R.string.your_dob),
            getString(R.string.custom_question)
        )
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, questions)
        questionSpinner!!.adapter = adapter
        var cursor = lockDb.rawQuery("SELECT * FROM forgotans", null)
        if (cursor.isNotEmpty && cursor.moveToNext()) {
            answerField!!.setText(cursor.getString(0))
        }
        cursor.close()
        // The listener is attached before setSelection, so selecting a stored custom question also
        // shows and fills its input.
        questionSpinner!!.onItemSelectedListener = ForgotQuestionListener(dialogView, this)
        cursor = lockDb.rawQuery("SELECT * FROM forgot", null)
        // Restores the stored question index, or 0 when forgot is empty.
        questionSpinner!!.setSelection(
            if (cursor.isNotEmpty && cursor.moveToNext()) cursor.getInt(0) else 0
        )
        cursor.close()

        builder.setView(dialogView)
        // Any earlier recovery dialog is cancelled before its reference is overwritten.
        forgotDialog?.cancel()
        forgotDialog = builder.create()
        forgotDialog!!.show()
    }

    /**
     * These four handlers take a View so they can serve as click handlers. Each sets hidedMode
     * first because the later callbacks branch on it.
     */
    fun hided_delete_password(v: View) {
        hidedMode = true
        showDeleteConfirm()
    }

    fun hided_new_password(v: View) {
        hidedMode = true
        showTypeChooser()
    }

    fun locker_delete_password(v: View) {
        hidedMode = false
        showDeleteConfirm()
    }

    fun locker_new_password(v: View) {
        hidedMode = false
        showTypeChooser()
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Prefs and the theme are set before super.onCreate so the theme applies to the window. With
     * no hidden password the settings open directly. With no extras the lock view is shown.
     * forgotted=opened falls through to the settings, fromService shows the lock view with the
     * recovery dialog, and any other value returns without setting any content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        initPrefs(this)
        setTheme(themeStyleRes)
        super.onCreate(savedInstanceState)
        setupTitleView(this)

        DatabaseManager.instance.openPasswordDb(this)
        DatabaseManager.instance.openLockDb(this)
        var hidedCursor = passwordDb.rawQuery("SELECT * FROM passwordhide", null)
        // Without a hidden-apps password the settings open directly
        if (hidedCursor.isEmpty) {
            noHidedPassword = true
            hidedCursor.close()
        } else {
            if (hidedCursor.moveToNext()) {
                noHidedPassword = false
                patternMode = hidedCursor.getInt(0) == 1
                savedPassword = hidedCursor.getString(1)
            }
            hidedCursor.close()
            var lockIntent = intent.extras
            if (lockIntent == null) {
                finishRequested = false
                showLockView()
                return
            }
            if (lockIntent.getString("forgotted") == "opened") {
                finishRequested = false
            } else if (lockIntent.getString("forgotted") == "fromService") {
                finishRequested = true
                showLockView()
                showForgotPasswordDialog()
                return
            } else {
                return
            }
        }
        showMainLayout()
    }

    /**
     * Releases both databases opened in onCreate.
     */
    override fun onDestroy() {
        DatabaseManager.instance.releaseLock()
        DatabaseManager.instance.releasePassword()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Leaving the screen always dismisses the dialogs and ends the activity, so the next launch
     * runs through onCreate's checks again.
     */
    override fun onStop() {
        super.onStop()
        dismissDialogs()
        finish()
    }

    /**
     * LockCallback hook that opens the recovery-answer dialog.
     */
    override fun onLockRequested() {
        showForgotPasswordDialog()
    }
}
