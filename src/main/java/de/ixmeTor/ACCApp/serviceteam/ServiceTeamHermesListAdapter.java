package de.ixmeTor.ACCApp.serviceteam;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixmeTor.ACCApp.R;

import java.util.List;

/**
 * Lists service team names, each with an image shown when the team contains the subscriber.
 */
public class ServiceTeamHermesListAdapter extends ArrayAdapter<ServiceTeamHermesMini> 
{
	//verwendete Variablen
	private List<ServiceTeamHermesMini> _serviceTeams;
	private Context _context;
	private int _layoutResourceId;
	
	
	//Constructor des Adapter, besonderheit übergebe die Liste der Elemente
	public ServiceTeamHermesListAdapter(Context context, int layoutResourceId, List<ServiceTeamHermesMini> item) 
	{
		super(context, layoutResourceId, item);
		_serviceTeams = item;
		_context = context;
		_layoutResourceId = layoutResourceId;
	}	
	
	//getView liefert das im Inflater beschriebene Element zurück
	//zusätzlich muss der Inhalt gefüllt werden
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) 
	{		
		// Initialisiere Objekte
		//falls kein view so wird hier der inhalt initialisiert
		View row = convertView;
		
		// The holder caches a row's views so recycled rows skip findViewById.
		ServiceTeamHermesListAdapterViewHolder holder = null;
		
		//Holder wird beim ersten Erzeugen der Zeile initialisiert
		if(row == null)
		{
			//Listen Objekt erzeugen
			LayoutInflater inflater = ((Activity)_context).getLayoutInflater();
			
			//row wird aus dem Layout erzeugt
			row = inflater.inflate(_layoutResourceId, parent, false);
			
			//holder wird mit den Views der Zeile initialisiert
			holder = new ServiceTeamHermesListAdapterViewHolder();
			holder.serviceTeamName = (TextView) row.findViewById(R.id.serviceTeamListHermesItem);
			holder.serviceTeamImage = (ImageView) row.findViewById(R.id.serviceTeamListHermesImage);			
			// The tag keeps the holder with the row so it can be read back when the row is reused.
			row.setTag(holder);
		}
		else //falls einmal erzeugt und jetzt only refresh
		{
			// Reused rows always carry a holder, because every row is created in the branch above.
			holder = (ServiceTeamHermesListAdapterViewHolder)row.getTag();
		}
		
		//Listen Objekt Lesen
		ServiceTeamHermesMini data = _serviceTeams.get(pos);		
		
		//Widgets Füllen
		holder.serviceTeamName.setText((data.serviceTeamName));
		
		// INVISIBLE rather than GONE keeps the image's space, so names stay aligned.
		if(data.isContained == true)
		{
			holder.serviceTeamImage.setVisibility(View.VISIBLE);
		}
		else 
		{			
			holder.serviceTeamImage.setVisibility(View.INVISIBLE);
		}
				
		//und zurück damit
		return row;		
	}
	
	//hier wird der typisierte
	// Listen _View Holder implementiert
	public static class ServiceTeamHermesListAdapterViewHolder
	{
		public TextView serviceTeamName;
		public ImageView serviceTeamImage;
	}
}
