/*
 * Builds a two-byte request: a message type byte of 5 and a length byte.
 */
package com.welriVio.GpsController;

import java.io.ByteArrayOutputStream;

public class LocationRequest {

		//ctors
	  	public LocationRequest() {
			super();
		}

		//METHODS
		public  byte[] Render() {
			ByteArrayOutputStream	m = new ByteArrayOutputStream( );

			//MSG Type id
			m.write(5);

			//Command
			m.write(0);

			byte[] result = m.toByteArray( );
			// The length byte counts the bytes after the two header bytes, so 2 - 2 gives 0.
			result[1] =(byte) (result.length - 2);
			
			return result;
		}

	}
