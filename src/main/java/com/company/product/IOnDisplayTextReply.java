/*
 * Callback receiving a contact number and its display text.
 */
package com.company.product;

@FunctionalInterface
public interface IOnDisplayTextReply {
	void OnReply(int ContactNumber,String DisplayText);	
	
}
