/*
 * Callback reporting whether message blocking is supported and whether it is active.
 */
package com.company.product;

@FunctionalInterface
public interface IOnGetBlockedMessageState {
	void OnGetState(boolean isSuported,boolean IsBlocked);	
}
