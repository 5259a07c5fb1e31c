/*
 * Collects the host name, user name and MAC addresses of the current machine once, in the
 * constructor, and exposes them through getters. Each value may be null when it cannot be
 * determined.
 */
package com.melrinia.autoclient.support;

import com.melrinia.util.TextUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class HostIdentity
{
	private String hostName;
	private String userName;
	private String macAddresses;

	public HostIdentity()
	{
		initialize();
	}

	private void initialize()
	{
		this.hostName = readHostName();
		this.userName = readUserName();
		this.macAddresses = readMacAddresses();
	}

	private String readUserName()
	{
		String name = System.getProperty("user.name");
		// Falls back to the USERNAME environment variable when the property is empty; the result
		// can still be null.
		if (name == null || name.length() == 0)
			name = System.getenv("USERNAME");
		return name;
	}

	private String readHostName()
	{
		// On Windows the COMPUTERNAME environment variable is used; elsewhere the local address is
		// resolved, giving null if that fails.
		if (isWindows())
			return System.getenv("COMPUTERNAME");

		try
		{
			InetAddress localhost = InetAddress.getLocalHost();
			return localhost.getHostName();
		}
		catch (UnknownHostException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	private String readMacAddresses()
	{
		// The TreeSet sorts and de-duplicates the hex strings, so the joined result is the same
		// whatever order the interfaces are enumerated in.
		final Set addresses = new TreeSet();
		// Any exception during enumeration is swallowed, keeping the addresses gathered so far.
		try
		{
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			for (; e.hasMoreElements();)
			{
				NetworkInterface nif = (NetworkInterface) e.nextElement();
				byte[] mac = nif.getHardwareAddress();

				// Interfaces with no hardware address, or one that is not six bytes long, are
				// skipped.
				if (mac == null || mac.length != 6)
					continue;

				addresses.add(TextUtils.toHex(mac));
			}
		}
		catch (Exception ignore)
		{
		}

		// Null rather than an empty string when nothing was found, which hasMacAddresses relies
		// on.
		if (addresses.isEmpty())
			return null;
		else
			return joinMacAddresses(addresses);
	}

	private static String joinMacAddresses(Collection addresses)
    {
        StringBuilder sb = new StringBuilder();
        for (Iterator i = addresses.iterator(); i.hasNext();)
        {
            String address = (String) i.next();
            // Separators go only between entries, so two addresses give "A;B".
            if (sb.length() != 0)
                sb.append(";");

            sb.append(address);
        }
        return sb.toString();
    }

    private static boolean isWindows()
	{
		// Windows is detected by the backslash file separator.
		return File.separatorChar == '\\';
	}

	public String getHostName()
	{
		return hostName;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getMacAddresses()
	{
		return macAddresses;
	}

	public boolean hasMacAddresses()
	{
		return macAddresses != null;
	}

}
