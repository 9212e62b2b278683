/*
 * Classifies IP strings with Guava's InetAddresses, which accepts only literal IPv4 and IPv6
 * addresses and never resolves host names.
 */
package org.quademex.core.util;

import java.net.InetAddress;

import com.google.common.net.InetAddresses;

/**
 * IP地址工具
 * 
 */
public abstract class IpAddressUtils {

	/**
	 * 为空、空白或代理写入的unknown
	 */
	public static boolean isEmpty(String ip) {
		return ip == null || ip.trim().length() == 0 || "unknown".equalsIgnoreCase(ip.trim());
	}

	/**
	 * 是否为IPv4或IPv6地址，不做DNS查询
	 */
	public static boolean isIpAddress(String ip) {
		return ip != null && InetAddresses.isInetAddress(ip);
	}

	/**
	 * 是否为本机或内网地址
	 */
	public static boolean isInternalAddress(String ip) {
		if (!isIpAddress(ip))
			return false;
		InetAddress address = InetAddresses.forString(ip);
		// Site-local means the private IPv4 ranges 10/8, 172.16/12 and 192.168/16; link-local
		// addresses do not count as internal.
		return address.isLoopbackAddress() || address.isSiteLocalAddress();
	}
}
