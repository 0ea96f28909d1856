/*
 * Shows and hides floating option menus over the home screen: one for an item being dragged and
 * one for a long-pressed widget. Each show method inflates a themed layout over the whole host,
 * places the menu box and its arrow next to the item's bounds, may play an entry animation, and
 * sets the activity's isPanelOpen and isDragging flags. The exit animation resource is stored in
 * the popup's tag so hideWithAnimation can play it later. removeOverlay is the single teardown
 * path; it clears the panel flags and forgets the popup. Only one popup is tracked at a time in
 * popupView.
 */
package app.gl.dialogs

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.home.drag.ItemInfo
import g.app.gl.al.activity.HomeActivity

/**
 * The caller supplies the screen size in pixels; it bounds the menu position so the box stays on
 * screen.
 */
class ItemPopup(
    private val context: Context,
    private val host: RelativeLayout,
    private val homeActivity: HomeActivity,
    private val screenWidth: Int,
    private val screenHeight: Int
) {
    /**
     * Refreshed from the app setting on every show call. When false, hideWithAnimation removes the
     * popup at once.
     */
    private var animated = true
    /**
     * Null when no popup is shown. Every show method replaces it without removing an earlier one,
     * so the caller must remove the old popup first.
     */
    private var popupView: ViewGroup? = null

    /**
     * Reached only from the widget dialog's info button, which is hidden for this app's own
     * widgets. A null packageName throws here, after the overlay is already gone.
     */
    private fun openAppSettings(itemInfo: ItemInfo, view: View) {
        removeOverlay()
        val uri = Uri.parse("package:" + itemInfo.packageName!!)
        context.startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri))
    }

    /**
     * Unlike openAppSettings, the widget actions leave the popup open; closing it is up to
     * HomeActivity.
     */
    private fun removeWidget(itemInfo: ItemInfo, view: View) {
        homeActivity.removeWidget(itemInfo)
    }

    private fun changePadding(itemInfo: ItemInfo, view: View) {
        homeActivity.toggleWidgetPadding(itemInfo)
    }

    private fun resizeWidget(itemInfo: ItemInfo, view: View) {
        homeActivity.resizeWidget(itemInfo)
    }

    /**
     * Hides the current popup, playing the exit animation when animations are on. Nothing happens
     * while HomeActivity is editing, or when isFolderFull is false.
     */
    fun hideWithAnimation() {
        if (!animated) {
            removeOverlay()
            return
        }
        try {
            if (homeActivity.isEditing) return
            // The tag read below holds an anim resource id only when a show method ran with
            // animation on. If the tag is missing, the cast throws and the catch block handles it.
            if (homeActivity.isFolderFull) {
                val animPopup = this.popupView ?: return
                // Marks a close as in progress. removeOverlay clears the flag once the animation
                // ends. The popup is disabled so it takes no further input while it slides out.
                homeActivity.isPendingCancel = true
                animPopup.isEnabled = false

                val toBottomAnim = AnimationUtils.loadAnimation(
                    homeActivity,
                    animPopup.tag as Int
                )
                toBottomAnim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        removeOverlay()
                    }
                })
                // The same child view that ran the entry animation runs the exit one, so both move
                // the same content.
                animPopup.findViewById<View>(R.id.for_animation).startAnimation(toBottomAnim)
            }
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
            homeActivity.isPendingCancel = false
            homeActivity.isPanelOpen = false
        }
    }

    /**
     * Safe to call more than once: the flags are reset every time, and a failed or empty removal
     * is ignored.
     */
    fun removeOverlay() {
        homeActivity.isPendingCancel = false
        homeActivity.isPanelOpen = false
        try {
            host.removeView(popupView)
        } catch (ignored: Exception) {
        }
        popupView = null
    }

    /**
     * which selects the source of the drag: "dragLayout", "drawerfolder" or "homefolder". Any
     * other value keeps the layout's default visibility, with isSingle false. rect gives the
     * dragged item's bounds in host coordinates.
     */
    fun showDragOptions(which: String, rect: Rect, dragImg: AppItem) {
        // A THEME value of 0, or no stored value, picks the light layout; any other value picks
        // the dark one.
        val isWhite = AppSettings.prefs.getInt("THEME", 0) == 0
        animated = AppSettings.isAnimationEnabled()
        val containerId = if (isWhite) R.layout.drag_n_drop_options else R.layout.drag_n_drop_options_black
        popupView = LayoutInflater.from(context).inflate(containerId, null, false) as ViewGroup
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        host.addView(popupView, lp)
        var isSingle = false

        when (which) {
            "dragLayout" -> {
                popupView!!.findViewById<View>(R.id.folder_drag).visibility = View.GONE
                // A dragged folder (its class name equals folderAction) is not single, so the hide
                // option is removed for it.
                isSingle = dragImg.getClassName() != AppSettings.folderAction
                if (!isSingle) popupView!!.findViewById<View>(R.id.hide_drag).visibility =
                    View.GONE
            }

            "drawerfolder", "homefolder" -> {
                val name = AppSettings.selectedName!!
                // A folder name that is not a home folder id always counts as single, whatever
                // item is dragged.
                if (!HomeActivity.isHomeFolderId(name)) {
                    isSingle = true
                } else {
                    popupView!!.findViewById<View>(R.id.folder_drag).visibility = View.GONE
                    isSingle = dragImg.getClassName() != AppSettings.folderAction
                    if (!isSingle) popupView!!.findViewById<View>(R.id.hide_drag).visibility =
                        View.GONE
                }
            }
        }

        // A single item gets the extra remove row. This is why the menu is 95 dp tall instead of
        // 47 dp.
        if (isSingle) popupView!!.findViewById<View>(R.id.drag_n_drop_option_remove).visibility =
            View.VISIBLE


        // Class names containing plusMarker never offer the hide option. A null class name throws
        // here.
        val contains = dragImg.getClassName()!!.contains(AppSettings.plusMarker)
        if (contains) {
            popupView!!.findViewById<View>(R.id.hide_drag).visibility = View.GONE
        }

        val layout = popupView!!.findViewById<LinearLayout>(R.id.drag_n_drop_option_host)
        val params = layout.layoutParams as RelativeLayout.LayoutParams
        val centerX = rect.centerX()
        val actionMenuHeight = HomeActivity.dpToPx(if (isSingle) 95 else 47)
        val actionMenuW = HomeActivity.dpToPx(200)
        val actionMenuArrowW = HomeActivity.dpToPx(100)
        val centerYWithoutStatusBar = rect.height() / 2
        val centerY = rect.top + centerYWithoutStatusBar
        val gap = HomeActivity.dpToPx(10)
        var actionMenuXPos = 0
        var arrowMarginLeft = 0
        var actionMenuYPos = 0
        var isTop = false
        // isTop is true when the item's vertical centre is too close to the top for the menu to
        // fit above it. The menu then opens below the item, with the top pointer.
        isTop = HomeActivity.cachedStatusBarHeight + actionMenuHeight > centerY
        // Left half: the box starts 24 dp left of the item centre, clamped at 0. The arrow is
        // offset back to the centre, minus 6 dp. Example with dpToPx(24)=72 and dpToPx(6)=18:
        // centerX 100 gives x 28 and an arrow margin of 54. centerX 50 gives x 0 and a margin of
        // 32.
        if (centerX < screenWidth / 2) {
            var diff = HomeActivity.dpToPx(24)
            actionMenuXPos =
                if (centerX - diff < 0) 0 else centerX - diff //if arrow x is < actionMenuBkX
            var temp2 = HomeActivity.dpToPx(6)
            arrowMarginLeft = centerX - actionMenuXPos - temp2
        } else if (centerX == screenWidth / 2) {
            arrowMarginLeft = actionMenuArrowW - HomeActivity.dpToPx(6)
            actionMenuXPos = centerX - actionMenuArrowW
        } else {
            var diff = HomeActivity.dpToPx(24)
            actionMenuXPos =
                if (centerX + diff - actionMenuW > screenWidth - actionMenuW) screenWidth - actionMenuW
                else centerX + diff - actionMenuW
            arrowMarginLeft = centerX - actionMenuXPos - HomeActivity.dpToPx(6)
        }
        // Below the item the box overlaps it by the gap and is pushed up to stay clear of the
        // navigation bar. Above the item it also overlaps by the gap and never goes higher than
        // the status bar.
        if (isTop) {
            actionMenuYPos = rect.bottom - gap
            if (actionMenuYPos >= screenHeight - actionMenuHeight - HomeActivity.navHeight)
                actionMenuYPos = screenHeight - actionMenuHeight - HomeActivity.navHeight
        } else {
            actionMenuYPos = rect.top - actionMenuHeight + gap
            if (actionMenuYPos <= HomeActivity.cachedStatusBarHeight)
                actionMenuYPos = HomeActivity.cachedStatusBarHeight
        }

        params.setMargins(actionMenuXPos, actionMenuYPos, 0, 0)
        layout.layoutParams = params
        val id =
            if (isTop) R.id.drag_n_drop_option_top_pointer else R.id.drag_n_drop_option_bottom_pointer
        val pointer = popupView!!.findViewById<View>(id)
        pointer.visibility = View.VISIBLE
        val paramsFrame = pointer.layoutParams as LinearLayout.LayoutParams
        paramsFrame.leftMargin = arrowMarginLeft
        pointer.layoutParams = paramsFrame

        if (animated) {
            // The exit animation mirrors the entry side; hideWithAnimation reads it back from this
            // tag.
            popupView!!.tag =
                if (isTop) R.anim.option_dialog_to_top else R.anim.option_dialog_to_bottom
            val animRes =
                if (isTop) R.anim.option_dialog_from_top else R.anim.option_dialog_from_bottom
            val fromRightAnim = AnimationUtils.loadAnimation(context, animRes)
            popupView!!.findViewById<View>(R.id.for_animation).startAnimation(fromRightAnim)
        }

        // These flags are set even without animation. Only removeOverlay or an error in
        // hideWithAnimation clears isPanelOpen.
        homeActivity.isPanelOpen = true
        homeActivity.isDragging = true
    }


    /**
     * Builds the widget menu with info, remove, padding and resize actions for itemInfo, placed
     * beside rect with the same rules as the drag menu.
     */
    fun showWidgetDialog(rect: Rect, itemInfo: ItemInfo) {
        val isWhite = AppSettings.prefs.getInt("THEME", 0) == 0
        animated = AppSettings.isAnimationEnabled()
        val containerId = if (isWhite) R.layout.widget_dialog else R.layout.widget_dialog_black
        popupView = LayoutInflater.from(context).inflate(containerId, null, false) as ViewGroup
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        host.addView(popupView, lp)
        // For this app's own widgets the info row is dropped, which is why the menu is 149 dp tall
        // rather than 197 dp.
        val isSelf = itemInfo.packageName == context.packageName
        val infoWidget = popupView!!.findViewById<View>(R.id.info_widget)
        if (isSelf) {
            infoWidget.visibility = View.GONE
        } else {
            infoWidget.setOnClickListener { v -> openAppSettings(itemInfo, v) }
        }

        popupView!!.findViewById<View>(R.id.remove_widget)
            .setOnClickListener { v -> removeWidget(itemInfo, v) }
        popupView!!.findViewById<View>(R.id.padding_widget)
            .setOnClickListener { v -> changePadding(itemInfo, v) }
        popupView!!.findViewById<View>(R.id.resize_widget)
            .setOnClickListener { v -> resizeWidget(itemInfo, v) }

        val actionMenuHeight = HomeActivity.dpToPx(if (isSelf) 149 else 197)
        val centerX = rect.centerX()
        val actionMenuW = HomeActivity.dpToPx(55)
        val actionMenuArrowW = HomeActivity.dpToPx(110)
        val centerYWithoutStatusBar = rect.height() / 2
        val centerY = rect.top + centerYWithoutStatusBar
        val gap = HomeActivity.dpToPx(10)
        val layout = popupView!!.findViewById<LinearLayout>(R.id.widget_dialog_host)
        val params = layout.layoutParams as RelativeLayout.LayoutParams

        var actionMenuXPos = 0
        var arrowMarginLeft = 0
        var actionMenuYPos = 0
        var isTop: Boolean
        isTop = HomeActivity.cachedStatusBarHeight + actionMenuHeight > centerY
        if (centerX < screenWidth / 2) {
            var diff = HomeActivity.dpToPx(24)
            actionMenuXPos =
                if (centerX - diff < 0) 0 else centerX - diff //if arrow x is < actionMenuBkX
            var temp2 = HomeActivity.dpToPx(6)
            arrowMarginLeft = centerX - actionMenuXPos - temp2
        } else if (centerX == screenWidth / 2) {
            arrowMarginLeft = actionMenuW - HomeActivity.dpToPx(6)
            // The centred case shifts the box by the 55 dp width, while the right-half case below
            // clamps with the 110 dp value.
            actionMenuXPos = centerX - actionMenuW
        } else {
            var diff = HomeActivity.dpToPx(24)
            actionMenuXPos =
                if (centerX + diff - actionMenuArrowW > screenWidth - actionMenuArrowW) screenWidth - actionMenuArrowW
                else centerX + diff - actionMenuArrowW
            arrowMarginLeft = centerX - actionMenuXPos - HomeActivity.dpToPx(6)
        }
        if (isTop) {
            actionMenuYPos = rect.bottom - gap
            if (actionMenuYPos >= screenHeight - actionMenuHeight - HomeActivity.navHeight)
                actionMenuYPos = screenHeight - actionMenuHeight - HomeActivity.navHeight
        } else {
            actionMenuYPos = rect.top - actionMenuHeight + gap
            if (actionMenuYPos <= HomeActivity.cachedStatusBarHeight)
                actionMenuYPos = HomeActivity.cachedStatusBarHeight
        }

        params.setMargins(actionMenuXPos, actionMenuYPos, 0, 0)
        layout.layoutParams = params
        val pointerId = if (isTop) R.id.widget_top_pointer else R.id.widget_bottom_pointer
        val actionMenuBg_pointer = popupView!!.findViewById<View>(pointerId)
        actionMenuBg_pointer.visibility = View.VISIBLE
        val paramsFrame = actionMenuBg_pointer.layoutParams as LinearLayout.LayoutParams
        paramsFrame.leftMargin = arrowMarginLeft
        actionMenuBg_pointer.layoutParams = paramsFrame

        // The entry animation is loaded with homeActivity here, where showDragOptions uses
        // context.
        if (animated) {
            popupView!!.tag =
                if (isTop) R.anim.option_dialog_to_top else R.anim.option_dialog_to_bottom
            val animRes =
                if (isTop) R.anim.option_dialog_from_top else R.anim.option_dialog_from_bottom
            val fromRightAnim = AnimationUtils.loadAnimation(homeActivity, animRes)
            popupView!!.findViewById<View>(R.id.for_animation).startAnimation(fromRightAnim)
        }

        homeActivity.isPanelOpen = true
        homeActivity.isDragging = true
    }
}
