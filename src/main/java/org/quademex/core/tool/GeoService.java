/*
 * Looks up the ISO country code of an IP address in a MaxMind country database. The database is
 * opened once, when the class is first used, from the geoip.database system property or from
 * GeoLite2-Country.mmdb in the working directory. If the file cannot be opened, the reader stays
 * null and every lookup returns null instead of failing.
 */
package org.quademex.core.tool;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;

import org.quademex.core.util.IpAddressUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.net.InetAddresses;
import com.maxmind.db.Reader;

/**
 * 根据IP查询国家代码，数据来自MaxMind国家数据库<br>
 * 数据库路径：系统属性geoip.database
 * 
 */
public class GeoService {

	private static final Logger logger = LoggerFactory.getLogger(GeoService.class);

	private static final GeoService instance = new GeoService();

	private Reader reader;

	private GeoService() {
		File database = new File(System.getProperty("geoip.database", "GeoLite2-Country.mmdb"));
		try {
			reader = new Reader(database);
			logger.info("load GeoIP database {}", database.getAbsolutePath());
		} catch (Exception ex) {
			logger.warn("cannot load GeoIP database {}: {}", database.getAbsolutePath(), ex.toString());
		}
	}

	public static GeoService getInstance() {
		return instance;
	}

	/**
	 * 获取ISO国家代码，未知时返回null
	 */
	public String getCountryCode(String ip) {
		// The literal-address check keeps InetAddresses.forString from throwing on null or on host
		// names.
		if (reader == null || !IpAddressUtils.isIpAddress(ip))
			return null;
		try {
			InetAddress address = InetAddresses.forString(ip);
			// The record is read as a generic map, with the code nested at country.iso_code. A
			// missing record or a missing country gives null.
			Map<?, ?> record = reader.get(address, Map.class);
			Map<?, ?> country = record != null ? (Map<?, ?>) record.get("country") : null;
			return country != null ? (String) country.get("iso_code") : null;
		} catch (Exception ex) {
			logger.debug("lookup country of {} failed", ip, ex);
			return null;
		}
	}
}
