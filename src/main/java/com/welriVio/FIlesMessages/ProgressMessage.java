/*
 * Package-private progress packet that adds nothing beyond what Message parses.
 */
package com.welriVio.FIlesMessages;

import java.net.InetAddress;

class ProgressMessage extends Message {

    ProgressMessage(byte[] data, InetAddress sender) {
        super(data, sender);
    }
}
