/*
 * Home-screen widget provider that shows the current subscriber state. onReceive handles every
 * broadcast: for the PswLeitzach and Hermes variations it writes a not-implemented text to all
 * instances, otherwise it reads widget IDs from the WIDGET_IDS_KEY extra and hands them to
 * onUpdate. onUpdate redraws every instance of this provider with the state string from
 * SubscriberStatusActivity and a tap that opens that activity. Both paths log through ACCLogger
 * under one tag.
 */
package de.ixmeTor.ACCApp.uicomponents;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.ixmeTor.ACCApp.ACCApplication;
import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.activities.SubscriberStatusActivity;
import de.ixmeTor.ACCApp.enums.eAccVariation;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.helper.ACCLogger;

public class SubscriberStateWidgetProvider extends AppWidgetProvider {

	/** Int-array-extra key which contains widget ids to update */
	public static final String WIDGET_IDS_KEY = "providerWidgetIds";

	/**
	 * Tag passed with every log entry from this provider.
	 */
	public static final String SUBSCRIBER_STATE_WIDGET_PROVIDER = "Subscriber StateWidgetProvider";

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass dispatches standard widget broadcasts such as APPWIDGET_UPDATE to
		// onUpdate, so such a broadcast that also carries WIDGET_IDS_KEY redraws twice.
		super.onReceive(context, intent);

		log(context, eLogSeverity.INFO, "onReceive()", "");

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.subscriber_state_widget_layout);

		// check if variation has a widget implemented
		eAccVariation variation = ACCApplication
				.getAccVariationStatic(context);
		switch (variation) {
		case PswLeitzach:
		case Hermes:
			log(context, eLogSeverity.INFO, "onReceive()", "Hermes/Leitzach"
					+ context.getText(R.string.notImplemented));
			// set text, everything else is invisible in layout
			remoteViews.setTextViewText(R.id.subscriber_state_widget_update,
					context.getText(R.string.notImplemented));
			// Updating by component name rather than by ID writes the text to every instance of
			// this widget at once.
			AppWidgetManager.getInstance(context).updateAppWidget(
					new ComponentName(context, SubscriberStateWidgetProvider.class), remoteViews);
			break;
		default:
			log(context, eLogSeverity.INFO, "onReceive()", "default");

			try {
				// An intent without extras makes getExtras return null; the resulting
				// NullPointerException is caught below and logged at warning level instead of
				// ending the receiver.
				int[] ids = intent.getExtras().getIntArray(WIDGET_IDS_KEY);

				// A missing or empty ID array only logs and leaves the widgets as they are.
				if (ids != null && ids.length > 0) {
					onUpdate(context, AppWidgetManager.getInstance(context),
							ids);
				} else {
					log(context, eLogSeverity.INFO, "onReceive", "No ids");
				}
			} catch (NullPointerException ex) {
				log(context, "onReceive", "NullPointerException", ex);
			}
			
			break;
		}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		log(context, eLogSeverity.INFO, "onUpdate()", "");

		// Get all ids (regardless of those give to this method)
		ComponentName thisWidget = new ComponentName(context,
				SubscriberStateWidgetProvider.class);
		// The IDs passed in are not used to pick the widgets to draw. For example, a call with [5]
		// while instances 5 and 7 exist redraws both.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.subscriber_state_widget_layout);

			// check if variation has a widget implemented
			eAccVariation variation = ACCApplication
					.getAccVariationStatic(context);

			switch (variation) {
			case PswLeitzach:
			case Hermes:
				log(context, eLogSeverity.INFO, "onUpdate()", "Hermes/Leitzach"
						+ context.getText(R.string.notImplemented));
				// set text, everything else is invisible in layout
				remoteViews.setTextViewText(
						R.id.subscriber_state_widget_update,
						context.getText(R.string.notImplemented));
				break;
			default:
				log(context, eLogSeverity.INFO, "onUpdate()", "default");

				String subscriberState = SubscriberStatusActivity
						.getCurrentSubscriberStateAsString(context);
				remoteViews.setTextViewText(
						R.id.subscriber_state_widget_update, subscriberState);

				// Register an onClickListener
				Intent intent = new Intent(context,
						SubscriberStatusActivity.class);

				intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				// The IDs passed in, not allWidgetIds, travel to the activity with the update
				// action.
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
						appWidgetIds);
				// Needed because the activity is started from outside any activity context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Request code 0 with FLAG_UPDATE_CURRENT makes all instances share one
				// PendingIntent, whose extras each redraw overwrites.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(
						R.id.subscriber_state_widget_content_layout,
						pendingIntent);
				break;
			}
			// Placed after the switch so that both branches push their views to the current
			// widget.
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	/**
	 * The exception overload always logs at WARNING severity.
	 */
	private void log(Context context, String method, String text,
			Throwable tr) {

		ACCLogger logger = ACCLogger.GetInstance(context);

		logger.Log(eLogSeverity.WARNING, SUBSCRIBER_STATE_WIDGET_PROVIDER,
				method, text, tr);
	}

	private void log(Context context, eLogSeverity severity, String method,
			String text) {

		ACCLogger.GetInstance(context).Log(severity,
				SUBSCRIBER_STATE_WIDGET_PROVIDER, method, text);

	}

}
