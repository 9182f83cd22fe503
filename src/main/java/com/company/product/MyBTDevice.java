/*
 * Holds a Bluetooth device's name, address and bond state; the no-argument constructor leaves
 * placeholder defaults.
 */
package com.company.product;

public class MyBTDevice {
	
	/**
	 * These key strings are public, static and not final, so any code can reassign them.
	 */
	public static String ADDRESS = "address";
	public static String NAME = "name";
	public static String BOND = "bond"; 
			
	String mName = "TestName";
	String mAddress = "TestAddress";
	int mBondState = 0;
	public MyBTDevice(){		
	}
	
	public MyBTDevice(String name, String address,int state){
		mName = name;
		mAddress = address;
		mBondState = state;
	}
	
	public String getName() {
		return mName;
	}
	public String getAddress() {
		return mAddress;
	}
	public int getBondState(){
		return mBondState;
	}
	
}
