/*
 * Mutable value object for one subscriber, holding its service unit ID, subscriber ID, list
 * position, display name and critical flag. Both constructors start the name as "no Name" and the
 * critical flag as false, so a fresh instance never has a null name or flag.
 */
package de.ixmeTor.ACCApp.subscriber;

public class Subscriber {
	private String _serviceUnitID;
	private String _subscriberID;
	private String _name;
	private int _position;
	private Boolean _critical;
	
	public Subscriber() {
		_critical = false;
		_name = "no Name";
	}
	
	public Subscriber(String unitId, String internalSsId, int position) {
		super();
		_serviceUnitID = unitId;
		_subscriberID = internalSsId;
		_position = position;
		_name = "no Name";
		_critical = false;
	}
	
	public String get_serviceUnitID() {
		return _serviceUnitID;
	}
	public void set_serviceUnitID(String _serviceUnitID) {
		this._serviceUnitID = _serviceUnitID;
	}
	public String get_subscriberID() {
		return _subscriberID;
	}
	public void set_subscriberID(String _subscriberID) {
		this._subscriberID = _subscriberID;
	}
	public int get_position() {
		return _position;
	}
	public void set_position(int _position) {
		this._position = _position;
	}
	public String get_name() {
		return _name;
	}
	public void set_name(String _name) {
		// A null argument is ignored and the previous name is kept, so get_name never returns
		// null.
		if(_name != null)
		this._name = _name;
	}
	public Boolean get_critical() {
		return _critical;
	}
	public void set_critical(Boolean _critical) {
		this._critical = _critical;
	}
	
	
}
