/*
 * Callback receiving the loaded RadioContacts.
 */
package com.company.product;

@FunctionalInterface
public interface IOnLoadContacts {
	void OnLoad(RadioContacts contats);	
}
