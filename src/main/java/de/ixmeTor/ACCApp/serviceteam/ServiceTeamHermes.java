package de.ixmeTor.ACCApp.serviceteam;

import android.content.Context;

import de.ixmeTor.ACCApp.enums.eServiceTeamType;
import de.ixmeTor.ACCApp.misc.EscalationStepHermes;
import de.ixmeTor.ACCApp.subscriber.SubscriberHermes;

import java.util.HashMap;

/**
 * Groups SubscriberHermes entries into escalation steps keyed by level and keeps the highest level
 * seen. addToEscalationStep builds the map and getAllEscalationStepSubscribers reads levels 0
 * through that maximum as text. containsSubscriber is only stored through its setter and is not
 * derived from the subscriber list.
 */
public class ServiceTeamHermes extends ServiceTeam 
{
	private Boolean containsSubscriber;
	/**
	 * Starts at 0, so the array built from it always has at least one slot.
	 */
	private Integer maxEscalationStepCount;
	private HashMap<Integer, EscalationStepHermes> escalationSteps;
	
	public ServiceTeamHermes(Context context, String SMSServiceTeam, eServiceTeamType serviceTeamType) 
	{
		super(context, SMSServiceTeam, serviceTeamType);
		
		containsSubscriber = false;	
		maxEscalationStepCount = 0;
		escalationSteps = new HashMap<Integer, EscalationStepHermes>();
	}

	public Boolean getContainsSubscriber() {
		return containsSubscriber;
	}

	public void setContainsSubscriber(Boolean containsSubscriber) {
		this.containsSubscriber = containsSubscriber;
	}
	
	public Integer getMaxEscalationStepCount() {
		return maxEscalationStepCount;
	}

	public EscalationStepHermes getEscalationStep(int position) {
		
		return (escalationSteps.containsKey(position) ? escalationSteps.get(position) : null);
	}

	public String[] getAllEscalationStepSubscribers() 
	{
		// Example: steps at levels 0 and 2 give a maximum of 2, an array of 3 entries, and "" at
		// index 1.
		String[] s = new String[maxEscalationStepCount + 1];
		
		for(int i = 0; i <= maxEscalationStepCount; i++)
		{
			s[i] = getEscalationStepSubscribers(i);	
		}
		
		return s;
	}
	
	private String getEscalationStepSubscribers(int i) 
	{
		String s = "";
		if(escalationSteps.containsKey(i)) 
		{
			EscalationStepHermes step = escalationSteps.get(i);
			// Format is the function name, a colon, a line break and a space, then the step's
			// subscribers.
			s = "" + step.getFunctionName() + ":\n " + step.getSubscribers();
		}
		return s;
	}

	
	/**
	 * Fügt den Subscriber dem bereits vorhandenen Eintrag
	 * oder einem neuen Eintrag in escalationSteps hinzu
	 * 
	 * @param int level
	 * @param String functionName
	 * @param SubscriberHermes sub
	 */
	public void addToEscalationStep(int level, String functionName, SubscriberHermes sub)
	{
		EscalationStepHermes step;
		
		// The function name is used only when a level is first created; later calls for that level
		// keep the first name.
		if(escalationSteps.containsKey(level) == false)
		{
			step = new EscalationStepHermes(level, functionName);			
			maxEscalationStepCount = (Math.max(maxEscalationStepCount, level));			
		} 
		else 
		{
			//get 
			step = escalationSteps.get(level);
		}
		
		// add
		step.addSubscriberHermes(sub);
		// put
		escalationSteps.put(level, step);
	}
	
	
}
