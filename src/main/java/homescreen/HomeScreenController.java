/*
 * Shows a full-screen overview of home pages on top of the main host view and tears it down again.
 * The constructor does all the setup: it inflates the layout, derives tile sizes from the stored
 * screen width, and fills the RecyclerView through HomeScreenAdapter with a drag-only touch
 * helper. It then cross-fades from the main host to the overview. dismiss undoes this, reports the
 * adapter's modified flag to the launcher, and drops the item list and adapter, so the controller
 * cannot be reused and a second dismiss fails its null check on the adapter.
 */
package homescreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.gl.dialogs.R;
import app.gl.dialogs.AppSettings;
import g.app.gl.al.LauncherController;

import java.util.List;

import app.home.drag.ItemDao;
import kotlin.jvm.internal.Intrinsics;


public final class HomeScreenController {
    private final Animation enterAnimation;
    private final Animation exitAnimation;
    private final RelativeLayout hostLayout;
    /**
     * Handed to the adapter as is, so the placeholder added here lands in the caller's list; set
     * to null by dismiss.
     */
    private List<HomeScreenItem> items;
    private final View mainHost;
    private final Context context;

    private HomeScreenAdapter adapter;

    private int largeSize;
    private RecyclerView recyclerView;
    private View rootView;
    private int smallSize;

    public HomeScreenController(Context mContext, View mainHost, RelativeLayout host, List<HomeScreenItem> items, Animation enterAnimation, Animation exitAnimation) {
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        Intrinsics.checkNotNullParameter(mainHost, "mainHost");
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(enterAnimation, "enterAnimation");
        Intrinsics.checkNotNullParameter(exitAnimation, "exitAnimation");
        this.context = mContext;
        this.mainHost = mainHost;
        this.hostLayout = host;
        this.items = items;
        this.enterAnimation = enterAnimation;
        this.exitAnimation = exitAnimation;
        setupViews();
    }

    /**
     * Adds at most one placeholder page, and only while under the page limit: with a limit of 5
     * and 3 pages the list grows to 4, and with 5 pages nothing is added.
     */
    private final void ensureItemCount() {
        List<HomeScreenItem> list = this.items;
        Intrinsics.checkNotNull(list);
        int currentSize = list.size();
        int pageLimit = AppSettings.INSTANCE.getPageLimit();
        if (currentSize < pageLimit) {
            HomeScreenItem item = new HomeScreenItem();
            item.setNewItem(true);
            item.setBitmap(null);
            List<HomeScreenItem> list2 = this.items;
            Intrinsics.checkNotNull(list2);
            list2.add(item);
        }
    }

    /**
     * The placeholder is added before the adapter is built, so it is part of the list the adapter
     * receives.
     */
    private final void initialize() {
        ensureItemCount();
        setupRecyclerView();
    }

    private final void setupRecyclerView() {
        RecyclerView recyclerView = this.recyclerView;
        Intrinsics.checkNotNull(recyclerView);
        recyclerView.setHasFixedSize(false);
        List<HomeScreenItem> list = this.items;
        Intrinsics.checkNotNull(list);
        int small = this.smallSize;
        int large = this.largeSize;
        HomeScreenAdapter homeScreenAdapter = new HomeScreenAdapter(list, small, large);
        this.adapter = homeScreenAdapter;
        Intrinsics.checkNotNull(homeScreenAdapter);
        HomeScreenTouchCallback homeScreenTouchCallback = new HomeScreenTouchCallback(homeScreenAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(homeScreenTouchCallback);
        itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper.attachToRecyclerView(this.recyclerView);
        // The callback turns off long-press dragging, so drags can begin only through an explicit
        // startDrag on this helper, which is why the adapter is given it.
        HomeScreenAdapter homeScreenAdapter2 = this.adapter;
        Intrinsics.checkNotNull(homeScreenAdapter2);
        homeScreenAdapter2.setItemTouchHelper(itemTouchHelper);
        RecyclerView recyclerView2 = this.recyclerView;
        Intrinsics.checkNotNull(recyclerView2);
        recyclerView2.setAdapter(this.adapter);
        RecyclerView recyclerView3 = this.recyclerView;
        Intrinsics.checkNotNull(recyclerView3);
        // Caches as many off-screen tiles as the page limit, so pages scrolled away come back
        // without rebinding.
        recyclerView3.setItemViewCacheSize(AppSettings.INSTANCE.getPageLimit());
    }

    private final void setupViews() {
        this.rootView = LayoutInflater.from(this.context).inflate(R.layout.home_screens, null, false);
        int screenWidth = AppSettings.INSTANCE.getPrefs().getInt("WIDTH", 500);
        // Integer quarters of the width: the default of 500 gives 125, so large tiles are 375 and
        // small ones 250; a width of 1081 gives 270, 810 and 540, dropping the remainder.
        int fourth = screenWidth / 4;
        this.largeSize = fourth * 3;
        this.smallSize = fourth * 2;
        View view = this.rootView;
        Intrinsics.checkNotNull(view);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.home_screens);
        this.recyclerView = recyclerView;
        Intrinsics.checkNotNull(recyclerView);
        // Top and bottom padding keep tiles clear of the status and navigation bars, 25 and 0 when
        // the preferences are unset.
        recyclerView.setPadding(0, AppSettings.INSTANCE.getPrefs().getInt("STATUSHEIGHT", 25), 0, AppSettings.INSTANCE.getPrefs().getInt("NAVHEIGHT", 0));
        // Runs before the view is attached, so the adapter is in place for the first layout.
        initialize();
        ObjectAnimator hostFadeOut = ObjectAnimator.ofFloat(this.mainHost, View.ALPHA, 0.0f).setDuration(200L);
        Intrinsics.checkNotNullExpressionValue(hostFadeOut, "ofFloat(mainHost, View.ALPHA, 0f).setDuration(200)");
        // -1 is MATCH_PARENT in both directions, so the overview covers the whole host layout.
        this.hostLayout.addView(this.rootView, new RelativeLayout.LayoutParams(-1, -1));
        ObjectAnimator overviewFadeIn = ObjectAnimator.ofFloat(this.rootView, View.ALPHA, 1.0f).setDuration(300L);
        Intrinsics.checkNotNullExpressionValue(overviewFadeIn, "ofFloat(mainViewHost, Vi\u2026PHA, 1f).setDuration(300)");
        View view2 = this.rootView;
        Intrinsics.checkNotNull(view2);
        // Starts fully transparent so the 300 ms fade to 1 is visible rather than a jump.
        view2.setAlpha(0.0f);
        hostFadeOut.addListener(new AnimatorListenerAdapter() {
            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationEnd(Animator animation) {
                Intrinsics.checkNotNullParameter(animation, "animation");
                // After the 200 ms fade-out the host is hidden and its alpha reset to 1, so the
                // setVisibility(VISIBLE) in dismiss shows it opaque; removing the listeners stops
                // the finished animator from referencing the controller.
                animation.removeAllListeners();
                HomeScreenController.this.mainHost.setVisibility(View.INVISIBLE);
                HomeScreenController.this.mainHost.setAlpha(1.0f);
                super.onAnimationEnd(animation);
            }

            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationStart(Animator animation) {
                Intrinsics.checkNotNullParameter(animation, "animation");
                super.onAnimationStart(animation);
            }
        });
        // Both fades run at once, so the host is gone 100 ms before the overview reaches full
        // opacity.
        overviewFadeIn.start();
        hostFadeOut.start();
    }

    public final void dismiss() {
        this.items = null;
        // The page count is refreshed from ItemDao before the launcher hears of the close.
        AppSettings.INSTANCE.setPageCount(ItemDao.INSTANCE.getPageCount());
        this.mainHost.setVisibility(View.VISIBLE);
        this.mainHost.startAnimation(this.enterAnimation);
        View view = this.rootView;
        Intrinsics.checkNotNull(view);
        view.startAnimation(this.exitAnimation);
        // Removes every child of the host layout, not only the overview.
        this.hostLayout.removeAllViews();
        LauncherController launcher = AppSettings.INSTANCE.getHomeScreen();
        Intrinsics.checkNotNull(launcher);
        HomeScreenAdapter homeScreenAdapter = this.adapter;
        Intrinsics.checkNotNull(homeScreenAdapter);
        // Needs the adapter still set, so this runs before it is nulled.
        launcher.onPageOverviewClosed(homeScreenAdapter.isModified());
        this.adapter = null;
    }

    /**
     * Detaches the overview without restoring the main host, notifying the launcher, or clearing
     * the items and adapter.
     */
    public final void removeViews() {
        this.hostLayout.removeAllViews();
    }
}
