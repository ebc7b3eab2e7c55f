/*
 * Runs a Bluetooth serial-port link between two game instances on a background thread that starts
 * in the constructor and idles until the game picks a role. In server mode it advertises the
 * service and blocks until one client connects. In client mode it runs a device inquiry, waits for
 * the game to choose a device, searches that device for the service and opens a connection. The
 * game learns of progress by polling the status flags, then exchanges packets through readPacket
 * and writePacket, each with a two-byte header whose second byte gives the payload length.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

class BluetoothLink implements DiscoveryListener,Runnable {

    
        /**
         * The server advertises this UUID and the client searches for it, so both ends must use
         * the same value.
         */
        public static final UUID serviceUuid = new UUID ("1020304050d0708093a1b121d1e1f100", false);
	/**
	 * The localhost host part makes Connector.open create a notifier that accepts incoming
	 * connections instead of dialling out.
	 */
	private static String connectionUrl = "btspp://localhost:"+serviceUuid;
        DiscoveryAgent discoveryAgent;
	UUID[] searchUuids;
	/**
	 * The run thread polls this every 250 ms and only picks server or client mode once startServer
	 * or stopWaiting clears it.
	 */
	boolean waiting;
	/**
	 * runClient blocks after the inquiry until selectDevice clears this.
	 */
	boolean selecting;
        boolean inquiryDone;
        boolean searchDone;
	boolean serviceFound;
	String serviceUrl;
	boolean serverMode;
	boolean serverStarted;
	boolean serverConnected;
        boolean clientDone;
	boolean clientConnected;
	boolean localDeviceReady;
	/**
	 * Fixed capacity of 16; deviceDiscovered ignores further devices once deviceCount reaches 16.
	 */
	RemoteDevice[] devices = new RemoteDevice [16];
        String[] deviceNames = new String [16];
	int deviceCount;
	int selectedIndex;
	StreamConnectionNotifier notifier;
        LocalDevice localDevice;
        StreamConnection connection;
	InputStream input;
	OutputStream output;
	Thread thread;
        RaceGame game;
	
	/**
	 * The thread starts at once but does nothing until waiting is cleared.
	 */
	public BluetoothLink(RaceGame _game)
	{
	    game = _game;
	    deviceCount = 0;
	    inquiryDone = false;
	    searchDone = false;
	    waiting = true;
	    selecting = true;

            thread = new Thread(this);
            thread.start();
	}
	
	// Status messages are currently discarded
	void log(String str)
	{
	}
	
	void startServer()
	{
	    // serverMode is set before waiting is cleared so that when the run loop exits it takes the
	    // server branch.
	    serverMode = true;
	    waiting = false;
            serverStarted = false;
        }
	
	boolean isServerStarted()
	{
	    return(serverStarted);
	}
	
	boolean isConnected()
	{
	    return(serverConnected);
	}
	
	/**
	 * serverMode is left false, so the run thread goes on to the client path; inquiryDone is reset
	 * so isInquiryDone reports the new inquiry.
	 */
	void stopWaiting()
	{
	    waiting = false;
	    inquiryDone = false;
	}
	
	boolean isInquiryDone()
	{
	    return(inquiryDone);
	}
	
	boolean hasDevices()
	{
	    return(deviceCount > 0);
	}
	
	/**
	 * device indexes devices and must be below deviceCount; clearing selecting releases runClient,
	 * and the reset flags keep isClientDone false until this attempt finishes.
	 */
	void selectDevice(int device)
	{
	    selectedIndex = device;
	    selecting = false;
	    serviceFound = false;
            searchDone = false;
            clientDone = false;
	}
	
	boolean isClientDone()
	{
	    return(clientDone);
	}
	
	boolean isClientConnected()
	{
	    return(clientConnected);
	}
	
	void fetchDeviceNames()
	{
	    for (int i = 0; i < deviceCount; i++) {
		try {
		    // Passing true asks the remote device for its name; if that fails the Bluetooth
		    // address is shown instead.
		    deviceNames[i] = devices[i].getFriendlyName(true);
		}
		catch (Exception e) {
		    deviceNames[i] = devices[i].getBluetoothAddress();
		}
	    }
	}
	
	//implement the discovery listener
        public void deviceDiscovered(RemoteDevice device, DeviceClass cod)
	{
		if (deviceCount < 16) {
		    devices[deviceCount] = device;
                    // A placeholder name until fetchDeviceNames runs at the end of the inquiry.
                    deviceNames[deviceCount] = "---";
		    deviceCount++;
		}
	}

        public void inquiryCompleted(int i)
	{
	    // Names are filled in before inquiryDone is set, so a caller that sees the inquiry done
	    // also sees the names.
	    fetchDeviceNames();
	    inquiryDone = true;
	}

	public void servicesDiscovered(int i, ServiceRecord[] servRecord)
	{
	    // If several records match, the URL of the last one is kept.
	    for (int j = 0; j < servRecord.length; j++) {
		// 0 requests no authentication or encryption, and false does not demand the master role.
		serviceUrl = servRecord[j].getConnectionURL(0,false);
		serviceFound = true;
	    }
	}

	public void serviceSearchCompleted(int i, int j)
	{
	    // Called whether or not a service was found; runClient checks serviceFound afterwards.
	    searchDone = true;
	}

	boolean readPacket(byte[] buffer)
	{
	    try {
		// Returns false at once when no byte is buffered, so the game can poll without blocking;
		// once a packet starts, the reads block until it is complete.
		if (input.available() > 0)
		{
		    int cnt = 0;
		    while (cnt < 2) {
			int numBytes = input.read();
			if (numBytes > -1) {
			    buffer[cnt] = (byte)numBytes;
			    cnt++;
			}
			else throw new IOException();
		    }
		    // For example, a header with second byte 3 reads three more bytes into buffer[2..4],
		    // five in all, so buffer must hold 2 plus the payload length.
		    int dataLen = buffer[1];
		    while (cnt < 2+dataLen) {
			int numBytes = input.read();
			if (numBytes > -1) {
			    buffer[cnt] = (byte)numBytes;
			    cnt++;
			}
			else throw new IOException();
		    }
		    return(true);
		}
		else {
		    return(false);
		}
	    }
	    catch (Exception e) {
                // On any failure return the end of communication header
                buffer[0] = 0;
                buffer[1] = 0;
                return(true);
            }
            
	}

	void writePacket(byte[] buffer, int len)
	{
	    try {
		output.write(buffer,0,len);
		// Flushing sends each packet at once instead of leaving it buffered.
		output.flush();
	    }
            catch (Exception e) {
                // Write failures are ignored
            }
	}
	
	/**
	 * Each resource is closed in its own try so one failure does not stop the rest, and nulling
	 * them lets a repeated call skip what is already closed.
	 */
	void closeStreams()
	{
	    try {
		if (input != null) {
		    input.close();
		    input = null;
		}
	    }
	    catch (Exception e) {
	    }
	    try {
		if (output != null) {
		    output.close();
		    output = null;
		}
	    }
	    catch (Exception e) {
	    }
	    try {
		if (connection != null) {
		    connection.close();
		    connection = null;
		}
	    }
	    catch (Exception e) {
	    }
	    try {
		if (notifier != null) {
		    notifier.close();
		    notifier = null;
		}
	    }
	    catch (Exception e) {
	    }
	}
	
	void runServer()
	{
	    serverConnected = false;
	    localDeviceReady = false;
            
	    try {
		connection = null;
		try {
                    localDevice = LocalDevice.getLocalDevice();
                    localDeviceReady = true;
		}
		catch (Exception e) {
		    System.out.println("Exception: getLocalDevice");
		}
		// The client's inquiry also uses LIAC, so both ends must use the same access code to find
		// each other.
		localDevice.setDiscoverable(DiscoveryAgent.LIAC);
		notifier = (StreamConnectionNotifier)Connector.open(connectionUrl);
	 	try {
	    	    // Blocks until a client connects.
	    	    connection = notifier.acceptAndOpen();
                    input = ((InputConnection)connection).openInputStream();
                    output = ((OutputConnection)connection).openOutputStream();
                    serverConnected = true;
                }
		catch (Exception e) {
		    log("Error S2");
		}
	    }
	    catch (Exception e) {
		log("Error S1");
	    }
            // Set whether or not a client connected, so isServerStarted means the attempt has
            // ended and isConnected gives the result.
            serverStarted = true;
	}

	void runClient()
	{
	    localDeviceReady = false;

	    try {
                try {
                    localDevice = LocalDevice.getLocalDevice();
                    localDeviceReady = true;
                }
                catch (Exception e) {
                } 
		discoveryAgent = localDevice.getDiscoveryAgent();
		// The inquiry runs asynchronously; inquiryCompleted sets inquiryDone, which ends this
		// polling loop.
		discoveryAgent.startInquiry(DiscoveryAgent.LIAC, this);
		while (!inquiryDone)
                {
                    try {  Thread.sleep(500); } catch(java.lang.InterruptedException ie){}
                }
	    }
	    catch (Exception e) {
                // Marking the inquiry done on failure lets the game stop waiting, with whatever
                // devices were found so far.
                inquiryDone = true;
	    }
	
	    clientConnected = false;
	    // Waits here until the game calls selectDevice.
	    while(selecting) {
		game.sleep(250);
	    }
	    
	    searchUuids = new UUID[1];
	    searchUuids[0] = serviceUuid;
	    try {
		// A null attribute set requests only the default attributes; serviceSearchCompleted ends
		// the wait loop.
		discoveryAgent.searchServices
    	    	     (null, 
	    	      searchUuids,
	    	      devices[selectedIndex],
	    	      this);
		while (!searchDone) {
		    game.sleep(100);
		}
	    }
	    catch (Exception e) {
                searchDone = true;
	    }
            
	    if (serviceFound) {
		try {
		    connection = (StreamConnection)Connector.open(serviceUrl);
		    output = ((OutputConnection)connection).openOutputStream();
		    input = ((InputConnection)connection).openInputStream();
		    clientConnected = true;
		}
		catch (Exception e) {
		    log("(C2)Error:"+e);
		}
	    }
	    // Set on every path, after clientConnected, so the game can read the outcome once this is
	    // true.
	    clientDone = true;
	}


        /**
         * Runs one server or client session on the link thread, then the thread ends.
         */
        public void run()
	{
System.out.println("TheBluetooth::Run()");
	    while (waiting) {
                    try {  Thread.sleep(250); } catch(java.lang.InterruptedException ie){}
	    }
	    if (serverMode) {
		runServer();
	    }
	    else {
		runClient();
            }
System.out.println("TheBluetooth::Run() terminated");
	}
	
}
