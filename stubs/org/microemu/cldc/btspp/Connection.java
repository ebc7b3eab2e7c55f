/* Stand-in: MicroEmulator has no JSR-82 connector; its Connector opens btspp: URLs through
   org.microemu.cldc.btspp.Connection, and this one hands them on to BlueCove. */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        // All three arguments go to BlueCove unchanged; this class adds no checks of its own.
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
