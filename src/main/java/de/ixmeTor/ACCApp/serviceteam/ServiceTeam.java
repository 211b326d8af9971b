package de.ixmeTor.ACCApp.serviceteam;

import android.content.Context;

import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eServiceTeamType;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.subscriber.Subscriber;
import de.ixmeTor.ACCApp.subscriber.SubscriberHermes;

import java.util.ArrayList;

/**
 * A service team with its subscriber list. The first entry counts as the standby subscriber.
 */
public class ServiceTeam
{
	/****************************************************************************
	 * Felder
	 ****************************************************************************/
	private ArrayList<Subscriber> _subscriberList = new ArrayList<Subscriber>();
	private String _name;
	private String _ID;
	
	private static final String SERVICE_TEAM_CLASS = "ServiceTeam Class";
	
	/**
	 * Logger.
	 */
	private ACCLogger logger;
	
	/****************************************************************************
	 * Eigenschaften
	 ****************************************************************************/
	
	public String get_name() 
	{
		return _name;
	}
	
	public String get_ID() 
	{
		return _ID;
	}

	/****************************************************************************
	 * Methoden
	 ****************************************************************************/
	public ServiceTeam(Context context, String SMSServiceTeam, eServiceTeamType serviceTeamType)
	{
		// Only PSWLeitzach data is parsed. For other types the id and name stay null and the list
		// stays empty.
		switch (serviceTeamType)
		{
			case PSWLeitzach:
				// extrahiere Inhalt
				// Beispiel: 0415D9,AAAY,ACAQ,AAAD,AACV,AAAB,AAAC
				// 0415D9 --> ServiceTeam ID
				String data[] = SMSServiceTeam.split(",");
				// The first comma field is the team id. A null SMSServiceTeam throws here.
				_ID = data[0];
				setSubscribersPSWLeitzach(context, data);
				break;
			default:
				break;
		}
	}
	
	public ServiceTeam(String name, String id) {
		_name = name;
		_ID = id;
	}

	/**
	 * liefert die SubscriberID des ersten Subscribers (Bereitschaft)
	 * @return SubscriberID oder "" falls die Liste leer ist
	 */
	public String getStandby(Context context)
	{
		// With an empty list this returns "" and logs a warning.
		String result = "";
		
		try 
		{
			result = _subscriberList.get(0).get_subscriberID();
		}
		catch (IndexOutOfBoundsException e) 
		{
			log(context, "getStandby()", "Exception: ", e);
		}
		
		return result;
	}
	
	/**
	 * überprüft ob die angegebene SubscriberID in der Liste der Subscriber enthalten ist
	 * @param String subscriberID
	 * @param Context context
	 * @return true falls enthalten, sonst false
	 */
	public Boolean containsSubscriber(String subscriberID, Context context)
	{
		// The catch covers a list set to null through setSubscribers and a subscriber with a null
		// id. Both yield false.
		boolean contains = false;
		
		try 
		{
			// prüfe ob SubscriberID in der Liste enthalten ist
			for (int i = 0; i < _subscriberList.size(); i++)
			{
				if (_subscriberList.get(i).get_subscriberID().equals(subscriberID))
				{
					contains = true;
					break;
				}
			}		
		} 
		catch (NullPointerException e) 
		{
			log(context, "containsSubscriber()", "subscriberList not initiated: Exception: ", e);		
		}
		
		return contains;
	}

	public void setSubscribers(ArrayList<Subscriber> list)
	{
		// Stores the caller's list itself, so later changes to it show up here.
		_subscriberList = list;		
	}
	
	public Subscriber[] getSubscribers()
	{	
		Subscriber[] _subs = new Subscriber[_subscriberList.size()];
		
		for (int i = 0; i < _subs.length; i++) 
		{
			_subs[i] = _subscriberList.get(i); 
		}
		
		return _subs;
	}
	
	/**
	 * Only sets the flag. Subscribers missing from criticalSubscribers keep their current value.
	 */
	public void setCriticalSubscribers(ArrayList<String> criticalSubscribers) 
	{
		for (int i = 0; i <  _subscriberList.size(); i++) 
		{
			String id = _subscriberList.get(i).get_subscriberID();
			if (criticalSubscribers.contains(id)) 
			{
				_subscriberList.get(i).set_critical(true);
			}				
		}			
	}	
	
	public boolean isCriticalSubscriber(String ID) 
	{
		boolean result = false; 
		Subscriber sub;
		for (int i = 0; i < _subscriberList.size(); i++) 
		{
			sub = _subscriberList.get(i);
			if (sub.get_subscriberID().equals(ID))
			{
				result = sub.get_critical();
				break;
			}
		}
		return result;
	}
	
	public Subscriber[] getSubscribersInOrder() 
	{	
		Subscriber[] _subs = new Subscriber[_subscriberList.size()];
		
		for (int i = 0; i <  _subscriberList.size(); i++) 
		{
			// Positions must be unique and in 0..size-1. A larger position throws, and a duplicate
			// leaves a null slot, e.g. positions 0,0,1 give [?, 1-entry, null].
			_subs[_subscriberList.get(i).get_position()] = _subscriberList.get(i); 
		}
		
		return _subs;
	}
	
	public boolean putSubscriber(SubscriberHermes s) 
	{
		if(_subscriberList == null) 
		{
			_subscriberList = new ArrayList<Subscriber>();	
		}
		boolean result = true;
		
		// Returns false and adds nothing when an equal subscriber is already in the list.
		if(_subscriberList.contains(s)) 
		{
			result = false;
		} 
		else 
		{
			_subscriberList.add(s);
		}	
		return result;
	}
	
	/**
	 * Erzeugt anhand der Rohdaten die Subscriber des ServiceTeams
	 * (das erste Element ist die ServiceTeam ID)
	 * @param Context context
	 * @param String[] subscribers
	 */
	private void setSubscribersPSWLeitzach(Context context, String[] subscribers)
	{
		Subscriber s;
		
		// Index 0 is the team id, so field i becomes position i-1. For example "0415D9,AAAY,ACAQ"
		// gives AAAY at 0 and ACAQ at 1.
		for (int i = 1; i < subscribers.length; i++)
		{
			s = new Subscriber(_ID, subscribers[i], i - 1);
			_subscriberList.add(s);
		}		
	}
	
	/**
	 * interne method um den logger nutzen zu können
	 * @param context
	 * @param methodName
	 * @param message
	 * @param e
	 */
	private void log(Context context, String methodName, String message,
			Throwable e) 
	{
		logger = ACCLogger.GetInstance(context);
		
		logger.Log(eLogSeverity.WARNING, SERVICE_TEAM_CLASS, methodName, message, e);
	}
}
