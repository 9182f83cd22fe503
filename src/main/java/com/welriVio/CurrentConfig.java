/*
 * Holds mutable static values read as global defaults: threshold, size, delay and timeout.
 */
package com.welriVio;

public class CurrentConfig{
    public static int threshold = 5;
    public static int size = 512;
    public static int delay = 3000;
    public static int timeout = 300000;
}
