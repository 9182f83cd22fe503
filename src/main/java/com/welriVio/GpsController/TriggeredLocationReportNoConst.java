/*
 * Declares an empty class with no fields or methods.
 */
package com.welriVio.GpsController;

public class TriggeredLocationReportNoConst {
}
