/*
 * Declares a class with no members; unlike the classes around it, it does not extend XcmpMessage.
 */
package com.Belrevik.Messages;

public class XcmpMenuControlReply {
}
