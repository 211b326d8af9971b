/*
 * Lazily creates one SQLiteDataAccess on the first call and returns that same instance to every
 * later caller.
 */
package de.ixmeTor.ACCApp.dataaccess;

public class DataAccessFactory {

	static IDataAccess singleDataAccess;
	
	public static IDataAccess getDataAccess(){
		
		if(singleDataAccess == null){
			singleDataAccess = new SQLiteDataAccess();
		}
		
		return singleDataAccess;
	}
}
