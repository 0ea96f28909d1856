/*
 * Replaces app icons with drawables taken from another installed package named in the preferences,
 * and builds a layered icon when that package has no matching drawable. The constructor runs
 * loadIconPack, which gets that package's Resources and, unless it is this app's own package, runs
 * parseAppFilter to fill the component-to-drawable map, the back, mask and upon bitmap lists and
 * the scale, then computeLayout. applyIcon and applyToAll later read that shared state: a mapped
 * component gets its named drawable or a day-of-month calendar drawable, and the rest go through
 * buildIcon. If the package or its filter cannot be loaded, the preferences are switched back to
 * the default.
 */
package app.gl.dialogs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class IconPackLoader {
    /**
     * Set only when the ICONPACK preference is on; loadPackBitmap uses it to fetch drawables from
     * the chosen package.
     */
    private PackageManager packageManager;
    /**
     * Resources of the chosen package; every identifier lookup by name searches this package.
     */
    private Resources resources;
    private String iconPackPackage;
    /**
     * Component string to drawable name; a value starting with "/" marks a calendar prefix rather
     * than a single drawable. It stays null unless parseAppFilter runs, and while it is null or
     * empty, applyIcon and applyToAll change nothing.
     */
    private HashMap<String, String> componentMap;
    /**
     * Layers for buildIcon: a back image drawn first, a mask image whose opaque pixels cut out the
     * app icon, and an upon image drawn last. Each list can hold several images, and one is chosen
     * per package name.
     */
    private List<Bitmap> backBitmaps;
    private List<Bitmap> maskBitmaps;
    private List<Bitmap> uponBitmaps;

    /**
     * True only after a scale tag's factor has parsed; computeLayout reads it to tell a pack
     * without a scale setting from one that sets it.
     */
    private boolean hasScaleAttr;
    /**
     * Share of the grid width that the app icon fills inside a built icon, 0.75 unless the pack
     * sets it.
     */
    private float scaleFactor;
    /**
     * iconSize and the offsets are set by computeLayout: the icon is drawn as a square of
     * iconSize, centred by the same offset on both axes.
     */
    private int iconSize;
    private int offsetX;
    private int offsetY;

    private final String tagIconBack;
    private final String tagIconUpon;
    private final String tagIconMask;
    private final String tagScale;
    private final String attrFactor;
    private final String tagCalendar;
    private final String attrPrefix;
    private final String tagItem;
    private final String attrComponent;
    private final String attrDrawable;

    public IconPackLoader(Context context) {
        // Defaults are set before loadIconPack, which then reads the tag and attribute names while
        // parsing.
        scaleFactor = 0.75f;
        tagIconBack = "iconback";
        tagIconUpon = "iconupon";
        tagIconMask = "iconmask";
        tagScale = "scale";
        attrFactor = "factor";
        tagCalendar = "calendar";
        attrPrefix = "prefix";
        tagItem = "item";
        attrComponent = "component";
        attrDrawable = "drawable";
        loadIconPack(context);
    }

    /**
     * Builds a square icon as wide as the grid: the back image, then the original icon scaled to
     * iconSize, with the mask cut out if there is one, then the upon image. It is only reached
     * once applyIcon has found a non-empty componentMap, so the bitmap lists have been created and
     * computeLayout has run.
     */
    private Drawable buildIcon(String packageName, Drawable originalIcon) {
        int gridWidth = AppSettings.INSTANCE.getGridWidth();
        // With no grid width there is no size to draw at, so the icon is left unchanged.
        if (gridWidth <= 0) {
            return originalIcon;
        }
        List<Bitmap> backList = backBitmaps;
        Intrinsics.checkNotNull(backList);
        // A pack with no back, upon or mask images and a scale of exactly 1 would only redraw the
        // same icon, so the original is returned.
        if (backList.isEmpty()) {
            List<Bitmap> uponList = uponBitmaps;
            Intrinsics.checkNotNull(uponList);
            if (uponList.isEmpty()) {
                List<Bitmap> maskList = maskBitmaps;
                Intrinsics.checkNotNull(maskList);
                if (maskList.isEmpty() && scaleFactor == 1) {
                    return originalIcon;
                }
            }
        }
        // The character sum of the package name picks which image each list gives, so one app
        // always gets the same choice. For example "ab" gives 97 + 98 = 195, and with two back
        // images 195 % 2 = 1 selects the second.
        int charSum = charSum(packageName);
        Bitmap createBitmap = Bitmap.createBitmap(
                gridWidth,
                gridWidth,
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(createBitmap);
        Collection c = backBitmaps;
        Intrinsics.checkNotNull(c);
        if (!c.isEmpty()) {
            List<Bitmap> list = backBitmaps;
            Intrinsics.checkNotNull(list);
            List<Bitmap> list1 = backBitmaps;
            Intrinsics.checkNotNull(list1);

            Bitmap backBit = list.get(moduloIndex(charSum, list1.size()));
            if (backBit != null) {
                canvas.drawBitmap(backBit, 0f, 0f, null);
            }
        }
        // An iconSize of 0, from a scale of 0 in a pack that has images, leaves the app icon out
        // and keeps only the back and upon layers.
        if (iconSize > 0) {
            Bitmap originalBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_4444);
            Intrinsics.checkNotNull(originalBitmap);
            Canvas originalCanvas = new Canvas(originalBitmap);
            Intrinsics.checkNotNull(originalIcon);
            // The original icon is first drawn at iconSize on its own bitmap, so it can be placed
            // at the offset on either path below.
            originalIcon.setBounds(0, 0, iconSize, iconSize);
            originalIcon.draw(originalCanvas);
            originalCanvas.save();
            Collection c3 = maskBitmaps;
            Intrinsics.checkNotNull(c3);
            if (!c3.isEmpty()) {
                List<Bitmap> list = maskBitmaps;
                Intrinsics.checkNotNull(list);
                List<Bitmap> list1 = maskBitmaps;
                Intrinsics.checkNotNull(list1);
                Bitmap maskBit = list.get(moduloIndex(
                        charSum,
                        list1.size()));
                if (maskBit != null) {
                    Bitmap ourBit = Bitmap.createBitmap(
                            gridWidth,
                            gridWidth,
                            Bitmap.Config.ARGB_4444);
                    Intrinsics.checkNotNull(ourBit);
                    Canvas tempCanvas = new Canvas(ourBit);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                    // The scaled icon is placed at the centring offset on a grid-sized layer, so
                    // the mask, drawn at 0,0 at full grid size, lines up with the whole icon area.
                    tempCanvas.drawBitmap(originalBitmap, offsetX, offsetY, null);
                    tempCanvas.save();
                    tempCanvas.restore();

                    // DST_OUT keeps the layer only where the mask is transparent, so the mask's
                    // opaque pixels erase the icon there before the layer is drawn onto the
                    // result.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    tempCanvas.drawBitmap(maskBit, 0f, 0f, paint);
                    paint.setXfermode(null);
                    tempCanvas.save();

                    canvas.drawBitmap(ourBit, 0f, 0f, null);
                }
            } else {
                // With no mask images the scaled icon goes straight onto the result at the
                // centring offset.
                canvas.drawBitmap(originalBitmap, offsetX, offsetY, null);
            }
        }
        Collection c2 = uponBitmaps;
        Intrinsics.checkNotNull(c2);
        if (!c2.isEmpty()) {
            List<Bitmap> list = uponBitmaps;
            Intrinsics.checkNotNull(list);
            List<Bitmap> list1 = uponBitmaps;
            Intrinsics.checkNotNull(list1);
            // The upon image is drawn last so it sits above both the back image and the icon.
            Bitmap uponBit = list.get(moduloIndex(charSum, list1.size()));
            if (uponBit != null) {
                canvas.drawBitmap(uponBit, 0f, 0f, null);
            }
        }
        canvas.save();
        return new BitmapDrawable(resources, createBitmap);
    }

    /**
     * Looks up a drawable by name in the chosen package and renders it to a grid-width square
     * bitmap. An identifier of 0 means no drawable has that name, and null is returned.
     */
    private Bitmap loadPackBitmap(String name) {
        Resources r = resources;
        Intrinsics.checkNotNull(r);
        int id = r.getIdentifier(name, "drawable", iconPackPackage);
        if (id != 0) {
            PackageManager packageManager = this.packageManager;
            Intrinsics.checkNotNull(packageManager);
            String iconPack = iconPackPackage;
            Intrinsics.checkNotNull(iconPack);
            Drawable drawable = packageManager.getDrawable(iconPack, id, null);
            if (drawable == null) return null;
            int gridWidth = AppSettings.INSTANCE.getGridWidth();
            Bitmap bitmap = Bitmap.createBitmap(
                    gridWidth,
                    gridWidth,
                    Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            // Bounds are set to the full grid so every pack image is stretched to the size
            // buildIcon composes at.
            drawable.setBounds(0, 0, gridWidth, gridWidth);
            drawable.draw(canvas);
            return bitmap;
        }
        return null;
    }

    /**
     * The stored value starts with "/" to mark a calendar entry. The marker is dropped and today's
     * day of month is appended, so prefix "cal_" on the 7th loads "cal_7". If that drawable is
     * missing, a built icon from the badge icon is used instead.
     */
    private void applyCalendarIcon(AppItem app, String drawable) {
        Calendar calendar = Calendar.getInstance();
        Intrinsics.checkNotNull(calendar);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        drawable = drawable.substring(1);
        String drawName = drawable + day;
        Drawable calIcon = loadDrawable(drawName);
        if (calIcon != null) {
            List<AppItem> dynamicIconApps = AppSettings.INSTANCE.getDynamicIconApps();
            Intrinsics.checkNotNull(dynamicIconApps);
            // The index is taken before the icon changes so the list entry can be replaced in the
            // same position.
            int index = dynamicIconApps.indexOf(app);
            app.setIconDrawable(calIcon);
            if (index >= 0) {
                List<AppItem> dynamicIconApps2 = AppSettings.INSTANCE.getDynamicIconApps();
                Intrinsics.checkNotNull(dynamicIconApps2);
                // Removing and re-inserting at the same index keeps the app's place among the
                // dynamic-icon apps; an app not yet in the list is appended. Either way it is
                // marked locked.
                dynamicIconApps2.remove(index);
                app.setLocked(true);
                List<AppItem> dynamicIconApps3 = AppSettings.INSTANCE.getDynamicIconApps();
                Intrinsics.checkNotNull(dynamicIconApps3);
                dynamicIconApps3.add(index, app);
            } else {
                app.setLocked(true);
                List<AppItem> dynamicIconApps2 = AppSettings.INSTANCE.getDynamicIconApps();
                Intrinsics.checkNotNull(dynamicIconApps2);
                dynamicIconApps2.add(app);
            }
        } else {
            String appPackage = app.getClassName();
            Intrinsics.checkNotNull(appPackage);
            Drawable defaultIcon = buildIcon(appPackage, app.getBadgeIcon());
            if (defaultIcon != null) {
                app.setIconDrawable(defaultIcon);
            }
        }
    }

    /**
     * Wraps a pack bitmap in a drawable tied to the pack's resources, or gives null when the name
     * does not resolve.
     */
    private Drawable loadDrawable(String drawable) {
        Bitmap bitmap = loadPackBitmap(drawable);
        if (bitmap == null) {
            return null;
        } else {
            return new BitmapDrawable(resources, bitmap);
        }
    }

    /**
     * Reads the pack's filter file and fills componentMap and the image lists, with later tags
     * able to override earlier ones as described below. A compiled "appfilter" XML resource is
     * tried first, then an appfilter.xml asset read with a namespace-aware pull parser.
     */
    private void parseAppFilter() {
        componentMap = new HashMap<>();
        XmlPullParser xml = null;
        InputStream is = null;
        try {
            Resources r = resources;
            Intrinsics.checkNotNull(r);
            int id = r.getIdentifier("appfilter", "xml", iconPackPackage);
            if (id != 0) {
                Resources r1 = resources;
                Intrinsics.checkNotNull(r1);
                xml = r1.getXml(id);
            } else {
                Resources r2 = resources;
                Intrinsics.checkNotNull(r2);
                AssetManager assets = r2.getAssets();
                is = assets.open("appfilter.xml");
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                xml = factory.newPullParser();
                Intrinsics.checkNotNull(xml);
                xml.setInput(is, "UTF-8");
            }
        } catch (Exception notFound) { }

        // No parser could be made, so the preferences revert to the base package with the label
        // "Default" and the icon pack is switched off.
        if (xml == null) {
            AppSettings.INSTANCE.getPrefs().edit().putBoolean("ICONPACK", false)
                    .putString("ICONPACKPACKAGE", AppSettings.INSTANCE.getBasePackage())
                    .putString("ICONPACKPACKAGELABEL", "Default").apply();
        } else {
            try {
                // Each start tag is handled by name, and any other tag or event is skipped by
                // next().
                while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (xml.getEventType() == XmlPullParser.START_TAG) {
                        String name;
                        String component;
                        String drawable;
                        if (Intrinsics.areEqual(xml.getName(),tagCalendar)) {
                            component = xml.getAttributeValue(null, attrComponent);
                            name = xml.getAttributeValue(null, attrPrefix);
                            if (component != null && name != null) {
                                Resources r3 = resources;
                                Intrinsics.checkNotNull(r3);
                                // A calendar entry is kept only when the prefix followed by "11"
                                // names a drawable in the pack; it is stored with the "/" marker
                                // and replaces any earlier entry for that component.
                                if (r3.getIdentifier(name + 11, "drawable", iconPackPackage) != 0) {
                                    drawable = "/" + name;
                                    HashMap<String, String> hashMap = componentMap;
                                    Intrinsics.checkNotNull(hashMap);
                                    hashMap.put(component, drawable);
                                }
                            }

                        } else if (Intrinsics.areEqual(xml.getName(),tagItem)) {
                            component = xml.getAttributeValue(null, attrComponent);
                            drawable = xml.getAttributeValue(null, attrDrawable);
                            if (component != null && drawable != null) {
                                HashMap<String, String> hashMap = componentMap;
                                Intrinsics.checkNotNull(hashMap);
                                // For a component already mapped, a later item replaces the entry
                                // only if its drawable exists. The first mapping for a component
                                // is stored without that check, and applyIcon drops it later if it
                                // fails to load.
                                if (hashMap.containsKey(component)) {
                                    Resources r3 = resources;
                                    Intrinsics.checkNotNull(r3);
                                    if (r3.getIdentifier(drawable, "drawable", iconPackPackage) != 0) {
                                        HashMap<String, String> hashMap2 = componentMap;
                                        Intrinsics.checkNotNull(hashMap2);
                                        hashMap2.put(component, drawable);
                                    }
                                } else {
                                    HashMap<String, String> hashMap2 = componentMap;
                                    Intrinsics.checkNotNull(hashMap2);
                                    hashMap2.put(component, drawable);
                                }
                            }
                        } else if (Intrinsics.areEqual(xml.getName(),tagIconBack)) {
                            // Every attribute value of an iconback tag is taken as a drawable
                            // name, and each one that loads becomes another back image; iconupon
                            // and iconmask below work the same way.
                            int c = xml.getAttributeCount();
                            if (c > 0) {
                                for (int i = 0; i < c; i++) {
                                    String key = xml.getAttributeValue(i);
                                    Bitmap backImage = loadBitmap(key);
                                    if (backImage != null) {
                                        Intrinsics.checkNotNull(backBitmaps);
                                        backBitmaps.add(backImage);
                                    }
                                }
                            }
                        } else if (Intrinsics.areEqual(xml.getName(),tagIconUpon)) {
                            int c = xml.getAttributeCount();
                            if (c > 0) {
                                for (int i = 0; i < c; i++) {
                                    String key = xml.getAttributeValue(i);
                                    Bitmap uponImage = loadBitmap(key);
                                    if (uponImage != null) {
                                        Intrinsics.checkNotNull(uponBitmaps);
                                        uponBitmaps.add(uponImage);
                                    }
                                }
                            }
                        } else if (Intrinsics.areEqual(xml.getName(),tagIconMask)) {
                            int c = xml.getAttributeCount();
                            if (c > 0) {
                                for (int i = 0; i < c; i++) {
                                    String key = xml.getAttributeValue(i);
                                    Bitmap maskImage = loadBitmap(key);
                                    if (maskImage != null) {
                                        Intrinsics.checkNotNull(maskBitmaps);
                                        maskBitmaps.add(maskImage);
                                    }
                                }
                            }
                        } else if (Intrinsics.areEqual(xml.getName(),tagScale)) {
                            String factor = xml.getAttributeValue(null, attrFactor);
                            if (!TextUtils.isEmpty(factor)) {
                                try {
                                    // A factor that does not parse resets the scale to 0.75 and
                                    // leaves hasScaleAttr false, the same as if there were no
                                    // scale tag.
                                    scaleFactor = Float.parseFloat(factor);
                                    hasScaleAttr = true;
                                } catch (Exception e) {
                                    scaleFactor = 0.75f;
                                }
                            }
                        }
                    }
                    xml.next();
                }
                // Layout is computed only after the whole file is read, because it depends on
                // whether any images were found.
                computeLayout();
            } catch (Exception e) {
                ErrorLogger.instance.logError(e);
                // An error while reading switches the preferences back to the default pack and
                // skips computeLayout.
                AppSettings.INSTANCE.getPrefs().edit().putBoolean("ICONPACK", false)
                        .putString("ICONPACKPACKAGE", AppSettings.INSTANCE.getBasePackage())
                        .putString("ICONPACKPACKAGELABEL", "Default").apply();
            }
        }
        // The resource parser or the asset stream is released once the file is read.
        try {
            // Only a compiled resource parser needs its own close; the asset path is released by
            // closing its stream.
            if (xml instanceof XmlResourceParser) ((XmlResourceParser) xml).close();
            if (is != null) is.close();
        } catch (Exception ignored) { }
    }

    /**
     * Callers check that the list is not empty first, so count is at least 1 and the result is a
     * valid index.
     */
    private int moduloIndex(int position, int count) {
        return position % count;
    }

    /**
     * Makes the scale non-negative, then uses 1 when there are no images and either no scale was
     * given or the given scale is 0, so such a pack leaves icons unscaled. With a grid width of
     * 100 and scale 0.75, iconSize is 75 and both offsets are (100 - 75) / 2 = 12.
     */
    private void computeLayout() {
        scaleFactor = Math.abs(scaleFactor);
        if (!hasScaleAttr) {
            Intrinsics.checkNotNull(backBitmaps);
            if (backBitmaps.size() < 1) {
                Intrinsics.checkNotNull(uponBitmaps);
                if (uponBitmaps.size() < 1) {
                    Intrinsics.checkNotNull(maskBitmaps);
                    if (maskBitmaps.size() < 1) {
                        scaleFactor = 1f;
                    }
                }
            }
        } else if (scaleFactor == 0f) {
            Intrinsics.checkNotNull(backBitmaps);
            if (backBitmaps.size() < 1) {
                Intrinsics.checkNotNull(uponBitmaps);
                if (uponBitmaps.size() < 1) {
                    Intrinsics.checkNotNull(maskBitmaps);
                    if (maskBitmaps.size() < 1) {
                        scaleFactor = 1f;
                    }
                }
            }
        }

        iconSize = (int) (AppSettings.INSTANCE.getGridWidth() * scaleFactor);
        offsetX = offsetY = (AppSettings.INSTANCE.getGridWidth() - iconSize) / 2;
    }

    private void loadIconPack(Context context) {
        packageManager = null;
        resources = null;
        // When the preference is off, packageManager and resources stay null and componentMap is
        // never filled, so applying icons does nothing.
        if (!AppSettings.INSTANCE.getPrefs().getBoolean("ICONPACK", false)) return;
        packageManager = context.getPackageManager();
        iconPackPackage = AppSettings.INSTANCE.getPrefs().getString("ICONPACKPACKAGE", context.getPackageName());

        try {
            PackageManager packageManager = this.packageManager;
            Intrinsics.checkNotNull(packageManager);
            String iconPack = iconPackPackage;
            Intrinsics.checkNotNull(iconPack);
            resources = packageManager.getResourcesForApplication(iconPack);
        } catch (PackageManager.NameNotFoundException e) {
            // The stored package is no longer installed, so the icon pack is switched off and
            // nothing else is loaded.
            AppSettings.INSTANCE.getPrefs().edit().putBoolean("ICONPACK", false).apply();
            return;
        }
        backBitmaps = null;
        uponBitmaps = null;
        maskBitmaps = null;
        // Fresh lists are created before parsing, because parseAppFilter adds to them and
        // buildIcon expects them to be set.
        backBitmaps = new ArrayList();
        maskBitmaps = new ArrayList();
        uponBitmaps = new ArrayList();

        hasScaleAttr = false;
        scaleFactor = 0.75f;
        // When the chosen package is this app itself there is no filter to read, so componentMap
        // stays unset and icons keep their own drawables.
        if(Intrinsics.areEqual(iconPackPackage,context.getPackageName()))
            return;
        parseAppFilter();
    }

    private Bitmap loadBitmap(String name) {
        return loadPackBitmap(name);
    }

    /**
     * Adds up the char values of the string; buildIcon uses the sum to choose images per package.
     */
    private int charSum(String s) {
        int sum = 0;
        char[] array = s.toCharArray();
        for (char c : array) {
            sum += c;
        }
        return sum;
    }

    /**
     * Applies icons to every app in the app list and, unless the settings are locked, to the
     * hidden apps too; entries whose class name equals the folder action are left alone.
     */
    public void applyToAll() {
        if (componentMap != null && !componentMap.isEmpty()) {
            Iterable<AppItem> appLists = AppSettings.INSTANCE.getApps();
            if (appLists != null) {
                for (AppItem app : appLists) {
                    if (!Intrinsics.areEqual(app.getClassName(),AppSettings.INSTANCE.getFolderAction())) {
                        applyIcon(app);
                    }
                }
            }

            if (!AppSettings.INSTANCE.getLocked()) {
                Iterable<AppItem> hiddenAppLists = AppSettings.INSTANCE.getHiddenApps();
                if (hiddenAppLists != null) {
                    for (AppItem app : hiddenAppLists) {
                        if (!Intrinsics.areEqual(app.getClassName(),AppSettings.INSTANCE.getFolderAction())) {
                            applyIcon(app);
                        }
                    }
                }

            }
        }
    }

    public void applyIcon(AppItem app) {
        if (componentMap != null && !componentMap.isEmpty()) {
            // The key follows ComponentInfo's string form, so folder id "com.x" and class
            // "com.x.Main" give "ComponentInfo{com.x/com.x.Main}", which must match the component
            // attributes in the filter file.
            String component = "ComponentInfo{" + app.getFolderId() + "/" + app.getClassName() + "}";
            Intrinsics.checkNotNull(componentMap);
            if (componentMap.containsKey(component)) {
                String drawable = componentMap.get(component);
                Intrinsics.checkNotNull(drawable);
                if (drawable.startsWith("/")) {
                    // is calendar
                    applyCalendarIcon(app, drawable);
                } else {
                    // check if hidden and dynamic icon should be shown
                    if (app.isHidden() && AppSettings.INSTANCE.getPrefs().getBoolean("SHOULDSHOWDYNAMICICON", false)) {
                        String appPkg = app.getClassName();
                        Intrinsics.checkNotNull(appPkg);
                        Drawable defaultIcon = buildIcon(appPkg, app.getBadgeIcon());
                        if (defaultIcon != null) {
                            app.setIconDrawable(defaultIcon);
                        }
                    } else {
                        // normal icon
                        Drawable defIcon = loadDrawable(drawable);
                        if (defIcon != null) {
                            app.setIconDrawable(defIcon);
                        } else {
                            // A drawable that fails to load is dropped from the map, so later
                            // calls for this component go straight to a built icon.
                            componentMap.remove(component);
                            String appPkg = app.getClassName();
                            Intrinsics.checkNotNull(appPkg);
                            Drawable defaultIcon = buildIcon(appPkg, app.getBadgeIcon());
                            if (defaultIcon != null) {
                                app.setIconDrawable(defaultIcon);
                            }
                        }
                    }
                }
            } else {
                String appPkg = app.getClassName();
                Intrinsics.checkNotNull(appPkg);
                // Components the pack does not map get a built icon from their badge icon, seeded
                // by the class name.
                Drawable defaultIcon = buildIcon(appPkg, app.getBadgeIcon());
                if (defaultIcon != null) {
                    app.setIconDrawable(defaultIcon);
                }
            }
            // The default icon follows the newly set icon only for apps that are not selected.
            if (!app.isSelected())
                app.setDefaultIcon(app.getIconDrawable());
        }
    }
}
