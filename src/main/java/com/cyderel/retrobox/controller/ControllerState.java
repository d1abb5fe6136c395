/*
 * Holds one controller's mapping: database id, device id and name, enabled flag, player number,
 * and 40 button slots, each paired with a flag that tells whether its value is an axis binding. It
 * is Parcelable so it can be passed between Android components, and the private Parcel constructor
 * reads fields in exactly the order writeToParcel writes them.
 */
package com.cyderel.retrobox.controller;

import android.os.Parcel;
import android.os.Parcelable;

public class ControllerState implements Parcelable{
	private int		databaseId;
	private String	controllerId;
	private String	controllerName;
	private boolean	enabled;
	private int		player;
	/**
	 * Slots are indexed 0 to 39; any other index throws ArrayIndexOutOfBoundsException.
	 */
	private int[]	buttonValues = new int[40];
	/**
	 * Kept in step with buttonValues only by setButtonValue.
	 */
	private boolean[] axisMapped = new boolean[40];

	public boolean	active;

	public ControllerState(){

	}
	
	private ControllerState(Parcel in){
		databaseId		= in.readInt();
		controllerId	= in.readString();
		controllerName	= in.readString();
		// Only 1 reads back as enabled, matching the 1 or 0 that writeToParcel writes.
		enabled			= (1 == in.readInt()) ? true : false;
		player			= in.readInt();
		// The arrays are filled in place, so the parcel must carry 40 entries for each.
		in.readIntArray(buttonValues);
		in.readBooleanArray(axisMapped);
	}
	
	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(databaseId);
		dest.writeString(controllerId);
		dest.writeString(controllerName);
		dest.writeInt((enabled) ? 1 : 0);
		dest.writeInt(player);
		dest.writeIntArray(buttonValues);
		dest.writeBooleanArray(axisMapped);
	}

	public static final Creator<ControllerState> CREATOR = new Creator<ControllerState>(){
		public ControllerState createFromParcel(Parcel in){
			return new ControllerState(in);
		}

		public ControllerState[] newArray(int size){
			return new ControllerState[size];
		}
	};
	
	public void setDatabaseId(int databaseId){
		this.databaseId = databaseId;
	}

	public int getDatabaseId(){
		return databaseId;
	}
	
	public void setControllerId(String controllerId){
		this.controllerId = controllerId;
	}

	public String getControllerId(){
		return controllerId;
	}

	public void setControllerName(String controllerName){
		this.controllerName = controllerName;
	}

	public String getControllerName(){
		return controllerName;
	}

	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

	public Boolean getEnabled(){
		return enabled;
	}

	public void setPlayer(int player){
		this.player = player;
	}

	public int getPlayer(){
		return player;
	}
	
	public void setButtonValue(int index, int value){
		buttonValues[index] = value;
		// A value is an axis binding only when its top bit is set and it is not -1; -1 has the top
		// bit set too, so it is tested first. 0x80000005 is an axis binding, 5 and -1 are not.
		if(value == -1 || (value & 0x80000000) == 0){
			axisMapped[index] = false;
		}else{
			axisMapped[index] = true;
		}
	}
	
	public int getButtonValue(int index){
		return buttonValues[index];
	}
	
	public boolean isAxisMapped(int index){
		return axisMapped[index];
	}
}
