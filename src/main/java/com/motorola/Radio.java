package com.motorola;

public class Radio {
	int radioId;
	int radioType;
	
	public Radio()
	{
		radioId = 0;
		radioType = 1;
	}
	
	/**
	 * Constructs a new radio object with a given id
	 * @param id Radio's id
	 */
	public Radio(int id)
	{
		radioId = id;
		radioType = 1;
	}
	
	/**
	 * Constructs a new radio object with a given id and type.
	 * @param id Radio's id
	 * @param type Radio's type
	 */
	public Radio(int id, int type)
	{
		radioId = id;
		radioType = type;
	}
	
	public int getId() {
		return radioId;
	}
	
	public void setRadioId(int id) {
		radioId = id;
	}
	
	public int getRadioType() {
		return radioType;
	}
	
	public void setRadioType(int type) {
		radioType = type;
	}
}
