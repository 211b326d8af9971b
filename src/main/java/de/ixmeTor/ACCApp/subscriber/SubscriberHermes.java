/*
 * Subscriber variant that also carries an escalation step, fixed in the constructor and readable
 * but never changed afterwards.
 */
package de.ixmeTor.ACCApp.subscriber;

public class SubscriberHermes extends Subscriber {

	private int escalationStep;
	
	public SubscriberHermes(String unitId, String internalSsId, int position, int escStep) {
		super(unitId, internalSsId, position);
		escalationStep = escStep;
	}
	
	public int get_EscalationStep() {
		return escalationStep;
	}

}
