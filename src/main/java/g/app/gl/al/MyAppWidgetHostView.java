/*
 * Hosts an app widget's remote views, replacing the framework's default error view with the
 * widget_error layout inflated from the stored context.
 */
package g.app.gl.al;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.gl.dialogs.R;

public final class MyAppWidgetHostView extends AppWidgetHostView {

    private final Context context;

    public MyAppWidgetHostView(final Context mContext) {
        super(mContext);
        this.context = mContext;
    }

    @Override
    protected View getErrorView() {
        // Passing no root returns the inflated view without attaching it to any parent.
        final View inflate = View.inflate(context, R.layout.widget_error, null);
        return inflate;
    }

    @Override
    public void updateAppWidget(final RemoteViews remoteViews) {
        super.updateAppWidget(remoteViews);
    }


}
