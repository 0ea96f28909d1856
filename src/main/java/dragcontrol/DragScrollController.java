package dragcontrol;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.gl.dialogs.AppItem;
import app.gl.dialogs.R;
import g.app.gl.al.activity.HomeActivity;
import g.app.gl.al.drag.grid.DragGridView;

import app.bitmap.InstallerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import kotlin.math.MathKt;

/**
 * DragScrollController
 *
 * Manages drag-and-scroll interactions for a grid of items, handles
 * auto-scroll, hover detection, and item animations/snapping.
 */


public final class DragScrollController {

	private final Context context;

	private final DragListener listener;

	private final RelativeLayout container;

	private final Handler handler;

	private final long exitDelay;

	private final long moveDelay;

	public DragGridView gridView;

	private boolean scrolling;

	private boolean dragging;

	private AppItem item;

	private int cellWidth;

	private int rightEdge;

	private int cellGap;

	private float touchX;

	private float touchY;

	private float touchOffsetX;

	private float touchOffsetY;

	private final int inset;

	private Rect containerRect;

	private int scrollUpLimit;

	private int translationBottomLimit;

	private final ObjectAnimator scrollDownAnimator;

	private final ObjectAnimator scrollUpAnimator;

	private int scrollRange;

	private int exitTop;

	private int exitBottom;

	private int lastIndex;

	private int lastRow;

	private int rowCount;

	private int columns;

	private List<ViewItemPair> items;

	private View dragView;

	private float translationX;

	private float translationY;

	private final Runnable moveRunnable;

	private final Runnable settleRunnable;

	private int leftEdge;

	private double durationFactor;

	private double distanceFactor;

	private long minScrollDuration;

	private int originPosition;

	public DragScrollController(Context context, DragListener listener, RelativeLayout container) {
		this.context = context;
		this.listener = listener;
		this.container = container;
		this.items = new ArrayList<>();
		this.handler = InstallerHelper.INSTANCE.createMainHandler();
		this.exitDelay = 500;
		this.moveDelay = 200;
		this.containerRect = new Rect();
		this.scrollDownAnimator = new ObjectAnimator();
		this.scrollUpAnimator = new ObjectAnimator();
		this.durationFactor = 1000.0D;
		this.distanceFactor = 4.0D;
		this.minScrollDuration = 500L;
		this.inset = HomeActivity.Companion.dpToPx(2);

		this.moveRunnable = () -> moveToHoveredSlot(this);
		this.settleRunnable = () -> settleDrag(this);

		this.originPosition = -1;
	}

	private static final void settleDrag(DragScrollController controller) {
		// Translation must be read before finishDrag, which sets dragView to null.
		controller.translationX = controller.dragView.getTranslationX();
		controller.translationY = controller.dragView.getTranslationY();
		controller.finishDrag(false);
		controller.listener.onDragCancelled(controller);
	}

	/**
	 * @function addPageIndicators
	 * @description Adds view indicators on screen to show current page navigation options.
	 * @behavior Creates two vertical indicator views (left/right) and adds them to the container.
	 * @errors None
	 * @notes Produces two RelativeLayout params for the positioning of indicators.
	 */
	private void addPageIndicators() {
		// Both indicators are added on every startDrag and removed by removeAllViews when the drop
		// completes.
		View leftIndicator = new View(this.context);
		leftIndicator.setBackgroundResource(R.drawable.selecteditem);
		leftIndicator.setTag("leftPageIndicatorFolder");

		int stripWidth = HomeActivity.Companion.dpToPx(12);
		// -1 is MATCH_PARENT, so each strip spans the height between its margins. Each strip is
		// also pulled 3 dp past its edge.
		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(stripWidth, -1);
		leftParams.bottomMargin = HomeActivity.Companion.getNavHeight();
		leftParams.leftMargin = -HomeActivity.Companion.dpToPx(3);
		leftParams.topMargin = HomeActivity.Companion.getBottomPadding();
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_START);

		this.container.addView(leftIndicator, leftParams);

		View rightIndicator = new View(this.context);
		rightIndicator.setBackgroundResource(R.drawable.selecteditem);
		rightIndicator.setTag("rightPageIndicatorFolder");

		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
				HomeActivity.Companion.dpToPx(12), -1);
		rightParams.bottomMargin = HomeActivity.Companion.getNavHeight();
		rightParams.topMargin = HomeActivity.Companion.getBottomPadding();
		rightParams.rightMargin = -HomeActivity.Companion.dpToPx(3);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_END);

		this.container.addView(rightIndicator, rightParams);
	}

	/**
	 * @function animateToItem
	 * @description Animates and updates the position of the dragged view based on the new item index.
	 * @param item Represents the item with the new column index being dragged.
	 * @behavior Calculates the new x and y coordinates using local grid metrics and calls `animateItem` for smooth transition.
	 * @errors uninitialized variable `dragView` if not set before call
	 * @notes Uses `gridView` and `columns` for layout calculations.
	 */
	private void animateToItem(AppItem item) {
		int modColumn = item.getColumn() % columns;
		int place = item.getColumn();
		
		// Example: 4 columns and column 9 give row 2, column 1. Java's % keeps the sign, so column
		// -1 gives mod -1 and lands in the last column of row 0 after the clamp.
		int row = place / columns;
		int column = modColumn;

		if (modColumn < 0) {
			row--;
			column = columns - 1;
		} else if (modColumn >= columns) {
			row++;
			column = 0;
		}

		if (row < 0) {
			row = 0;
		}

		float currentX = dragView.getTranslationX();
		float currentY = dragView.getTranslationY();

		// Each cell step adds 2 dp of spacing. Subtracting the scroll offset maps the grid
		// position to where it currently shows.
		float targetX = column * cellWidth + HomeActivity.Companion.dpToPx(column * 2)
				+ gridView.getVisibleLeft() - gridView.getScrollX();

		float targetY = row * cellGap + HomeActivity.Companion.dpToPx(row * 2)
				+ gridView.getVisibleTop() - gridView.getScrollY();

		animateItem(item, currentX, currentY, targetX, targetY);
	}

	/**
	 * @function animateItem
	 * @description Smoothly animates the movement of a dragged item from one position to another.
	 * @param item Represents the item being moved.
	 * @param fromX The starting X coordinate.
	 * @param fromY The starting Y coordinate.
	 * @param toX The target X coordinate.
	 * @param toY The target Y coordinate.
	 * @behavior Animates translationX and translationY values over a 200ms duration using ObjectAnimator and invokes the listener once the animation ends.
	 * @errors None
	 * @notes Requires dragView, listener, and originPosition to be defined before invocation.
	 */
	private void animateItem(AppItem item, float fromX, float fromY, float toX, float toY) {
		PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", fromX, toX);
		PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", fromY, toY);

		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this.dragView, pvhX, pvhY)
				.setDuration(200L);

		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Listeners are dropped first. The drop is reported only when the animation ends.
				// removeAllViews then clears the dragged view and both indicators.
				animation.removeAllListeners();
				listener.onItemDropped(item, originPosition);
				container.removeAllViews();
				dragView = null;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		});

		animator.start();
	}

	/**
	 * @function updateHoverSlot
	 * @description Calculates the hover slot position based on the touch coordinates within the grid.
	 * @returns Boolean indicating whether the slot has changed
	 * @behavior Translates touch coordinates to grid row and column indices, ensures bounds conformity, and updates internal state if the hover position changes.
	 * @errors None
	 * @notes Uses the gridView's coordinate transformation and maintains hover row and column state for compare-change logic.
	 */
	private boolean updateHoverSlot() {
		int row = MathKt.roundToInt(this.gridView.toContainerY(this.touchY) / this.cellGap);
		if (row >= this.rowCount) {
			row = this.rowCount;
		}
		if (row < 0) {
			row = 0;
		}

		int column = MathKt.roundToInt(this.gridView.toContainerX(this.touchX) / this.cellWidth);
		if (column >= this.columns) {
			column = this.columns - 1;
		}
		if (column < 0) {
			column = 0;
		}
		if (column + 1 > this.columns) {
			column = this.columns - 1;
		}
		if (column < 0) {
			column = 0;
		}

		// Example: 4 columns, row 2 and column 1 give index 9.
		int index = (this.columns * row) + column;

		// Index may equal items.size(), a slot just past the last item.
		if (index > this.items.size()) {
			index = this.items.size();
		}
		if (index == this.lastIndex && row == this.lastRow) {
			return false;
		}
		this.lastIndex = index;
		this.lastRow = row;
		return true;
	}

	/**
	 * @function finishDrag
	 * @description Concludes the drag operation, optionally animating to the item's final position.
	 * @param animate If true, animates the drop to the new position; otherwise, ends immediately.
	 * @behavior Cancels scrolling animations, stops drag state.
	 * @errors None
	 * @notes Resets view state and interacts with listener and gridView as needed.
	 */
	private void finishDrag(boolean animate) {
		// Cleared first so handleTouch ignores further events. Pending settle and move
		// callbacks are removed so neither runs after the drop.
		this.dragging = false;
		this.handler.removeCallbacks(this.settleRunnable);
		this.handler.removeCallbacks(this.moveRunnable);
		this.scrollDownAnimator.cancel();
		this.scrollUpAnimator.cancel();

		// With no drag view, later calls only cancel and return, so repeated calls report no
		// second drop.
		if (this.dragView == null) {
			return;
		}
		if (!animate) {
			this.listener.onItemDropped(this.item, this.originPosition);
			this.container.removeAllViews();
			this.dragView = null;
		} else {
			animateToItem(this.item);
		}
	}

	private Rect visibleRectOf(View view) {
		Rect r = new Rect();
		view.getGlobalVisibleRect(r);
		return r;
	}

	/**
	 * @function prepareAutoScroll
	 * @description Prepares the GridView for auto-scrolling by configuring the `ObjectAnimator` instances for vertical scrolling.
	 * @behavior Checks if the GridView can scroll vertically. If so, configures the `scrollDownAnimator` and `scrollUpAnimator` to animate the `scrollY` property of the GridView from its current position to the bottom (`scrollRange`) or top (`0`), respectively. Sets the `scrolling` flag to true.
	 * @errors If `gridView` is not initialized, calling any of its methods will result in a `NullPointerException`.
	 * @notes This function does not start the animations; it only prepares them. The animations are started from handleTouch.
	 */
	private void prepareAutoScroll() {
		// If the grid cannot scroll either way at setup, the animators are not configured and
		// scrolling is left unchanged.
		if (!this.gridView.canScrollVertically(1) && !this.gridView.canScrollVertically(-1)) {
			return;
		}

		this.scrollDownAnimator.setTarget(this.gridView);
		this.scrollDownAnimator.setPropertyName("scrollY");
		// Cached for the duration calculation in handleTouch.
		int range = this.gridView.getScrollRange();
		this.scrollRange = range;
		this.scrollDownAnimator.setIntValues(range);

		this.scrollUpAnimator.setTarget(this.gridView);
		this.scrollUpAnimator.setPropertyName("scrollY");
		this.scrollUpAnimator.setIntValues(0);

		this.scrolling = true;
	}

	private static final void moveToHoveredSlot(DragScrollController controller) {
		// The listener gets the old column first; setColumn must follow, or both arguments would
		// be equal.
		controller.listener.onItemMoved(controller.item.getColumn(), controller.lastIndex);
		controller.item.setColumn(controller.lastIndex);
	}

	public final void setGridMetrics(int containerWidth, int columns, int cellGap, int cellWidth) {
		this.cellWidth = cellWidth;
		this.cellGap = cellGap;
		this.columns = columns;
		this.rightEdge = containerWidth;
		// The drag settles near either side edge: with a 1080 px width and 20 dp at 60 px, moves
		// at or left of 60 or at or right of 1020 count as outside.
		this.leftEdge = HomeActivity.Companion.dpToPx(20);
		this.rightEdge -= this.leftEdge;
	}

	public final void setItem(AppItem item) {
		this.item = item;
	}

	public final void setGridView(DragGridView gridView) {
		this.gridView = gridView;
	}

	/**
	 * Starts the drag operation with the given view and touch offsets.
	 * @param view The view being dragged
	 * @param touchX The X coordinate of the touch event
	 * @param touchY The Y coordinate of the touch event
	 * @param startRect The initial rectangle of the view being dragged
	 */
	public final void startDrag(View view, float touchX, float touchY, Rect startRect) {
		this.dragging = true;
		// -1 makes the first move always count as a new slot.
		this.lastRow = -1;
		this.lastIndex = -1;

		this.dragView = view;
		this.dragView.setTag(this.item);

		// Kept for onItemDropped, because moves overwrite the item's column during the drag.
		this.originPosition = this.item.getColumn();

		// Keeps the grab point under the finger. containerRect must be set by setScrollBounds
		// first to map screen coordinates into the container.
		this.touchOffsetX = touchX - startRect.left;
		this.touchOffsetY = touchY - startRect.top;

		this.container.addView(this.dragView);

		this.dragView.setAlpha(1.0f);
		this.dragView.setTranslationX(touchX - this.touchOffsetX - this.containerRect.left);
		this.dragView.setTranslationY(touchY - this.touchOffsetY - this.containerRect.top);

		addPageIndicators();
	}

	public final void addItem(AppItem item) {
		ViewItemPair pair = new ViewItemPair(item.getView(), item);
		// Remove then add keeps one pair per view and item and moves a re-added pair to the end.
		// Equality compares both fields.
		this.items.remove(pair);
		this.items.add(pair);

		// Ceiling division: 9 items in 4 columns give 3 rows. setGridMetrics must run first, since
		// zero columns throws ArithmeticException.
		this.rowCount = this.items.size() / this.columns;
		if (this.items.size() % this.columns != 0) {
			this.rowCount++;
		}
	}

	public final void setScrollBounds(Rect safeBounds, Rect dropBounds) {
		this.containerRect = visibleRectOf(this.container);
		// Scroll zones sit one cellGap inside the safe bounds: with top 200 and cellGap 150,
		// scrolling up starts at y 350 or above.
		this.scrollUpLimit = safeBounds.top + this.cellGap;
		this.translationBottomLimit = safeBounds.bottom - this.cellGap;
		this.exitTop = dropBounds.top;
		this.exitBottom = dropBounds.bottom;

		prepareAutoScroll();
	}

	public final void returnToSlot() {
		if (this.dragging) {
			finishDrag(true);
		}
	}

	public final void clearItems() {
		this.items.clear();
	}

	public final DragGridView getGridView() {
		return this.gridView;
	}

	public final float getTranslationX() {
		return this.translationX;
	}

	public final float getTranslationY() {
		return this.translationY;
	}

	public final float getTouchOffsetX() {
		return this.touchOffsetX;
	}

	public final float getTouchOffsetY() {
		return this.touchOffsetY;
	}

	/**
	 * @function handleTouch
	 * @description Handles touch events during drag operations, adjusting the dragged view's position and managing scrolling and hover logic.
	 * @param me The MotionEvent object containing details about the touch input.
	 * @behavior - Updates touch coordinates.
	 *           - Finishes the drag on ACTION_UP or ACTION_CANCEL.
	 *           - If the touch is at the drop boundaries, schedules a delayed 'settle' drag action.
	 *           - If near the top or bottom scroll boundaries, initiates auto-scrolling.
	 *           - Calculates new translation for the dragged view based on touch movement and offsets.
	 *           - If the hovered slot changes, schedules a move to it after a delay.
	 * @errors If `gridView` is not initialized, accessing any of its properties within this method will cause a NullPointerException.
	 * @notes This is the core interaction logic for the drag-and-drop functionality.
	 */
	public final void handleTouch(MotionEvent me) {
		if (!this.dragging) {
			return;
		}
		int action = me.getAction();

		// Raw coordinates are screen-based, matching the global visible rect kept in
		// containerRect.
		this.touchX = me.getRawX();
		this.touchY = me.getRawY();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			finishDrag(true);
			return;
		}
		if (action != MotionEvent.ACTION_MOVE) {
			return;
		}

		if (this.touchX <= this.leftEdge || this.touchX >= this.rightEdge ||
				this.touchY <= this.exitTop || this.touchY >= this.exitBottom) {

			// Each move outside the edges posts another copy. Staying out for 500 ms ends the
			// drag. Coming back inside removes every pending copy.
			this.handler.postDelayed(this.settleRunnable, this.exitDelay);

			this.touchX -= this.touchOffsetX;
			this.touchY -= this.touchOffsetY;

			this.dragView.setTranslationX(this.touchX - this.containerRect.left);
			this.dragView.setTranslationY(this.touchY - this.containerRect.top);
			return;
		} else {
			this.handler.removeCallbacks(this.settleRunnable);
		}

		if (this.scrolling) {
			if (this.touchY >= this.translationBottomLimit) {
				if (!this.scrollDownAnimator.isRunning() && this.gridView.canScrollVertically(1)) {
					// Duration scales with the rows left to scroll: range 1200, scrollY 0 and
					// cellGap 100 give 12 rows / 4 * 1000 = 3000 ms; 100 px left gives 250 ms,
					// which is raised to the 500 ms floor.
					long duration = (long) (((double) (this.scrollRange - this.gridView.getScrollY()) /
							this.cellGap) / this.distanceFactor * this.durationFactor);
					this.scrollDownAnimator.setDuration(duration < this.minScrollDuration ?
							this.minScrollDuration : duration);
					// The animators hold only an end value, so the start is read from the grid's
					// current scrollY each time before starting.
					this.scrollDownAnimator.setupStartValues();
					this.scrollDownAnimator.start();
				}
			} else if (this.touchY <= this.scrollUpLimit) {
				if (!this.scrollUpAnimator.isRunning() && this.gridView.canScrollVertically(-1)) {
					long duration = (long) (((double) this.gridView.getScrollY() / this.cellGap) /
							this.distanceFactor * this.durationFactor);
					this.scrollUpAnimator.setDuration(duration < this.minScrollDuration ?
							this.minScrollDuration : duration);
					this.scrollUpAnimator.setupStartValues();
					this.scrollUpAnimator.start();
				}
			} else {
				this.scrollDownAnimator.cancel();
				this.scrollUpAnimator.cancel();
			}
		}

		// Offsets are removed only after the scroll checks, so the scroll zones test the finger
		// position, not the dragged view's corner.
		this.touchX -= this.touchOffsetX;
		this.touchY -= this.touchOffsetY;

		this.dragView.setTranslationX(this.touchX - this.containerRect.left);
		this.dragView.setTranslationY(this.touchY - this.containerRect.top);

		// The move is rescheduled on every slot change, so the item moves only after the
		// finger rests on one slot for 200 ms.
		if (updateHoverSlot()) {
			this.handler.removeCallbacks(this.moveRunnable);
			this.handler.postDelayed(this.moveRunnable, this.moveDelay);
		}
	}

	/**
	 * Removes an item from the collection.
	 * @param item The item to remove
	 */
	public final void removeItem(AppItem item) {
		int removeIndex = -1;
		int index = 0;

		for (ViewItemPair pair : this.items) {
			// Matches by column, not by identity. With several matches the last one is removed,
			// and at most one entry goes.
			if (pair.getItemInfo().getColumn() == item.getColumn()) {
				removeIndex = index;
			}

			index++;
		}

		if (removeIndex != -1) {
			this.items.remove(removeIndex);
		}
	}

	/**
	 * @class ViewItemPair
	 * @description Pairs a View with its associated AppItem data.
	 */
	public static final class ViewItemPair {
		private final View view;
		private final AppItem itemInfo;

		public ViewItemPair(View view, AppItem item) {
			this.view = view;
			this.itemInfo = item;
		}

		public final AppItem getItemInfo() {
			return this.itemInfo;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ViewItemPair)) return false;
			ViewItemPair pair = (ViewItemPair) o;
			if (!Objects.equals(view, pair.view)) return false;
			if (!Objects.equals(itemInfo, pair.itemInfo)) return false;
			return true;
		}

		@Override
		public int hashCode() {
			// Hash combines both fields, consistent with equals, which items.remove in addItem
			// relies on.
			int result = (view == null ? 0 : view.hashCode()) * 31;
			result += (itemInfo == null ? 0 : itemInfo.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "ControllerClass(view=" + view + ", itemInfo=" + itemInfo + ")";
		}
	}
}
