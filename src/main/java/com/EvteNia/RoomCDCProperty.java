/*
 * Holds one string, set only in the constructor and exposed through a getter, never changed.
 */
package com.EvteNia;

/**
 * Room CDC Properties
 */
public class RoomCDCProperty {

	private String roomCDCVersion;
	
	public RoomCDCProperty(){
		roomCDCVersion="1.4.11";
	}

	public String getRoomCDCVersion() {
		return roomCDCVersion;
	}
	
} // RoomCDCProperty
