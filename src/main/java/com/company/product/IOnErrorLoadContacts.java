/*
 * Callback invoked with a status code when contact loading fails.
 */
package com.company.product;

@FunctionalInterface
public interface IOnErrorLoadContacts {
	void Invoke(int Status);	
}
