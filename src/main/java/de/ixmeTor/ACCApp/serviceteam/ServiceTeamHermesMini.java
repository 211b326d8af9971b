package de.ixmeTor.ACCApp.serviceteam;

/**
 * ServiceTeamHermesMini ist eine Hilfsklasse für das Anzeigen der 
 * ServiceTeams in einer Liste
 *
 */
public class ServiceTeamHermesMini 
{
	//Variablen
	String serviceTeamName;
	/**
	 * Read directly by ServiceTeamHermesListAdapter within the package, which is why there is no
	 * getter.
	 */
	Boolean isContained;
	
	public ServiceTeamHermesMini(String serviceTeamName, Boolean isContained) 
	{
		this.serviceTeamName = serviceTeamName;
		this.isContained = isContained;
	}

	
	/******************************
	 * Getter
	 *******************************/
	
	public String getServiceTeamName() 
	{
		return serviceTeamName;
	}
}
