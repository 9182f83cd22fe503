package com.Belrevik.Messages;

/**
 * Reply to a version information request.
 */
public class XcmpVersionInfoReply extends XcmpMessage{
}
