/*
 * Singleton whose getProviderPackages lists the package name of every installed widget provider,
 * one entry per provider, so a package with several widgets appears several times. It returns an
 * empty list when none are installed or the AppWidgetManager call throws.
 */
package app.gl.dialogs;

import android.appwidget.AppWidgetProviderInfo;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class WidgetProviders {
    public static final WidgetProviders instance = new WidgetProviders();

    private WidgetProviders() {
    }

    public final List<String> getProviderPackages() {
        ArrayList<String> packages = new ArrayList<>();
        List<AppWidgetProviderInfo> widgets;
        try {
            widgets = AUGApplication.Companion.getAppWidgetManager().getInstalledProviders();
            Intrinsics.checkNotNullExpressionValue(widgets, "mAppWidgetManager.installedProviders");
        } catch (Exception e) {
            return packages;
        }
        if (widgets.isEmpty()) {
            return packages;
        }
        for (AppWidgetProviderInfo widget : widgets) {
            packages.add(widget.provider.getPackageName());
        }
        return packages;
    }
}
