/*
 * Display strings for the stages of a transfer: starting, sending, waiting for a response and
 * done.
 */
package com.welriVio.RadioFileTransfer;

public class TaskStatusTypes
{
    public final static String Done = "Done";
    public final static String Starting = "Starting";
    public final static String Sending = "Sending";
    public final static String WaitingForResponse = "Waiting for response";
}
