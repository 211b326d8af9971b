/*
 * Fills a list row for each Subscriber with the subscriber's name and a gray background when the
 * subscriber is critical. Recycled rows are reused, and the given context must be an Activity
 * because the inflater comes from it.
 */
package de.ixmeTor.ACCApp.serviceteam;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.subscriber.Subscriber;

import java.util.List;

public class ServiceTeamDetailsAdapter extends ArrayAdapter<Subscriber> 
{
	Context context;
	int layoutResourceId;
	List<Subscriber> data = null;
	
	public ServiceTeamDetailsAdapter(Context context, int layoutResourceId, List<Subscriber> data) 
	{
		super(context, layoutResourceId, data);
		this.data = data;
		this.context = context;
		this.layoutResourceId = layoutResourceId;	
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		// A new row is inflated only when the list has none to recycle; the cast fails if the
		// context is not an Activity.
		if(row == null)
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}
		Subscriber subscriber = data.get(position); 
		
		// A null entry returns the row unchanged, so a recycled row keeps its earlier text.
		if(subscriber != null) 
		{
			// Element gefunden
			try
			{
				//daten gefunden
				boolean isCritical = subscriber.get_critical();
				
				// Both branches set the background, so a reused row always matches the current
				// subscriber.
				if (isCritical) 
				{
					// grauer hintergrund
					row.setBackgroundColor(context.getResources().getColor(R.color.Gray1));
				}
				else
				{
					// a recycled row loses the gray of an earlier critical subscriber
					row.setBackground(null);
				}
			}
			catch(Exception e) 
			{
				Log.i("ServiceTeamAdapter", "could not find Element: " + position);
			}
			
			TextView textViewServiceTeamName = (TextView)row.findViewById(R.id.textServiceTeamName);
			textViewServiceTeamName.setText(subscriber.get_name());
		}
		return row;
	}
}
