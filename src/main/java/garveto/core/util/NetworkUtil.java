package garveto.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helpers for telling where a host name points.
 */
public class NetworkUtil {
	
	private NetworkUtil() {}
	
	/**
	 * Check whether a host name or address points at this machine or at a local network: loopback,
	 * the any-address, or a site-local or link-local address. Every address the name resolves to
	 * is checked.
	 * 
	 * @param host The host name or address to check.
	 * @return True if any address of the host is local or loopback (false otherwise, also when the
	 * 			name does not resolve)
	 */
	public static boolean isLocalOrLoopback(String host) {
		try {
			for(InetAddress address : InetAddress.getAllByName(host)) {
				if(address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
					return true;
				}
			}
		}catch(UnknownHostException e) {
			return false;
		}
		return false;
	}
	
}
