/*
 * Reports connected as soon as one non-loopback interface is up, without checking that it reaches
 * any server.
 */
package abd.abdallah.lhdan.offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkChecker
{
	// True when a network interface other than loopback is up:
	public static boolean isConnected()
	{
		try
		{
			for(NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if(face.isUp() && !face.isLoopback())
				{
					return true;
				}
			}
		}
		catch(SocketException e)
		{
			// No interface could be read: not connected.
		}
		// Also returns false when loopback is the only interface up.
		return false;
	}
}
