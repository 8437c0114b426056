/*
 * Sends image changes to all NewAppWidget instances; init must run before setImage.
 */
package antitheft.core;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.utils.NewAppWidget;

public class WidgetUpdater {
    AppWidgetManager appWidgetManager;
    RemoteViews remoteViews;
    ComponentName thisWidget;

    public void init(Context context) {
        appWidgetManager = AppWidgetManager.getInstance(context);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.new_app_widget);
        thisWidget = new ComponentName(context, NewAppWidget.class);
    }

    /**
     * Each call sends the whole RemoteViews, which keeps every image set since init because the
     * same object is reused.
     */
    public void setImage(int id, int resId) {
        remoteViews.setImageViewResource(id, resId);
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    }
}
