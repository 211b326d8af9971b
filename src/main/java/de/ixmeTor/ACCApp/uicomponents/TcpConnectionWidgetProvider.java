/*
 * Widget provider that shows whether TCP communication is on, shows the stored primary-server
 * connection state, and toggles the service when tapped. A tap broadcasts the toggle action back
 * to this provider. onReceive then flips the stored preference, switches the service through
 * CommunicationFactory and redraws. Every broadcast received, toggle or not, ends in onUpdate for
 * all instances.
 */
package de.ixmeTor.ACCApp.uicomponents;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;

public class TcpConnectionWidgetProvider extends AppWidgetProvider {

	/** ACTION-String for the TcpConnectionWidgetProvider */
	public static final String TCP_CONNECTION_WIDGET_TOGGLE_TCP_CONNECTION = "ACC.MobileGUI.ACTION_TCP_CONNECTION_WIDGET_TOGGLE_TCP_CONNECTION";

	/** ACTION-String for the TcpConnectionWidgetProvider */
	public static final String TCP_CONNECTION_WIDGET_UPDATE = "ACC.MobileGUI.ACTION_TCP_CONNECTION_WIDGET_UPDATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		// getAction can be null, so it is checked before the comparison.
		if (intent.getAction() != null && intent.getAction().equals(TCP_CONNECTION_WIDGET_TOGGLE_TCP_CONNECTION)) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

			// get the current old setting and change it to the new one
			boolean oldDataEnabled = sharedPref.getBoolean("pref_communication_service_tcp", false);
			// Plain negation. An unset preference reads as false, so the first tap enables TCP.
			boolean newDataEnabled = oldDataEnabled ? false : true;
			// The service is switched before the new value is saved, and apply writes the
			// preference asynchronously.
			CommunicationFactory.startTcpService(context, newDataEnabled);

			// save the new setting
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("pref_communication_service_tcp", newDataEnabled);
			editor.apply();
		}

		// also after the intent was called, call OnUpdate
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Fetches every instance of this provider, whatever IDs the intent carried.
		int[] ids = manager.getAppWidgetIds(new ComponentName(context.getPackageName(),
				TcpConnectionWidgetProvider.class.getName()));
		onUpdate(context, manager, ids);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		final int appCount = appWidgetIds.length;
		for (int i = 0; i < appCount; ++i) {
			int appWidgetId = appWidgetIds[i];

			// An explicit intent to this class with request code 0 and no flags gives every
			// instance the same toggle PendingIntent.
			Intent intent = new Intent(context, getClass());
			intent.setAction(TCP_CONNECTION_WIDGET_TOGGLE_TCP_CONNECTION);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tcp_connection_widget_layout);
			views.setOnClickPendingIntent(R.id.tcp_connection_widget_content_layout, pendingIntent);

			// enable/disable text-view
			boolean tcpEnabled = CommunicationFactory.isTcpCommunicationEnabled(context);
			if (tcpEnabled) {
				views.setTextViewText(R.id.tcp_connection_widget_activate_text,
						context.getResources().getString(R.string.tcpConnectionWidgetDeactivate));
			} else {
				views.setTextViewText(R.id.tcp_connection_widget_activate_text,
						context.getResources().getString(R.string.tcpConnectionWidgetActivate));
			}

			// set connection state text
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// Falls back to the disconnected text when no state is stored. While TCP is off, the
			// stored state is ignored and disconnected is always shown.
			String state = sharedPref.getString("pref_tcp_primary_accserver_state",
					context.getString(R.string.tcpConnectionStateDisconnected));
			if (tcpEnabled) {
				views.setTextViewText(R.id.tcp_connection_widget_status_text, state);
			} else {
				state = context.getString(R.string.tcpConnectionStateDisconnected);
				views.setTextViewText(R.id.tcp_connection_widget_status_text, state);
			}

			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, views);

		}
	}

}
