package com.alsara.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The name and the address of the machine the server runs on. When the local host cannot be
 * resolved, the loopback name and address are answered.
 */
public final class HostUtil {

	private HostUtil() {
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	public static String getHostIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return "127.0.0.1";
		}
	}
}
