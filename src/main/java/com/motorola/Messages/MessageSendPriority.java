/*
 * Three send priority levels; Message defaults every instance to Normal.
 */
package com.motorola.Messages;

public enum MessageSendPriority
{
	Normal,
	Priority,
	Immediate
}
