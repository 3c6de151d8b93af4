/*
 * Builds an env-details XML fragment describing this machine: its host name, the IPv4 addresses
 * that name resolves to, and the OS environment variable. The result is cached in a static field
 * and returned on later calls. The static hostName, ipAddresses and osName fields are set as a
 * side effect of building it.
 */
package com.obdetor.fs.helper.env;

import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.util.WSClientUtil;
import com.obdetor.fs.ws.client.util.XmlUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/***********************************************************
 * Gives host details like machine name,OS and IP address on this machine
 */

public class HostDetails
{

    private static String osName;

    private static String hostName;

    private static List ipAddresses;
    private static String cachedDetails;

    public static String getEnvDetails() throws FSHelperException
    {
        // Once built, the string always holds at least the env-details tags, so it is never blank
        // and every later call returns it unchanged.
        if (!WSClientUtil.isNullOrBlank(cachedDetails))
            return cachedDetails;

        InetAddress addresses[] = null;
        try
        {
            hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            // Lookup failures are logged, not rethrown. Without a host name, the machine-name and
            // ip-addresses elements are left out.
            WSClientLibrary.logError(e.getMessage(), e);
        }
        // get host's ip address
        if (!WSClientUtil.isNullOrBlank(hostName))
        {
            try
            {
                addresses = InetAddress.getAllByName(hostName);
            }
            catch (UnknownHostException e)
            {
                WSClientLibrary.logError(e.getMessage(), e);
            }
        }

        // The OS variable may be unset, and the os element is written either way.
        osName = System.getenv("OS");

        StringBuffer buff = new StringBuffer();
        buff.append(XmlUtil.startTag("env-details"));
        if (!WSClientUtil.isNullOrBlank(hostName))
        {
            buff.append(XmlUtil.elementXml("machine-name", hostName));
            if (addresses != null)
            {
                buff.append(XmlUtil.startTag("ip-addresses"));
                ipAddresses = new ArrayList();
                String tempIp = null;
                for (InetAddress curAddr : addresses)
                {
                    // Only IPv4 addresses are kept and IPv6 results are skipped, so the
                    // ip-addresses element can be empty.
                    if (curAddr instanceof Inet4Address)
                    {
                        tempIp = curAddr.getHostAddress();
                        ipAddresses.add(tempIp);
                        buff.append(XmlUtil.elementXml("ip-address", tempIp));
                    }
                }
                buff.append(XmlUtil.endTag("ip-addresses"));
            }
        }
        buff.append(XmlUtil.elementXml("os", osName));

        buff.append(XmlUtil.endTag("env-details"));

        cachedDetails = buff.toString();

        return cachedDetails;
    }

}
