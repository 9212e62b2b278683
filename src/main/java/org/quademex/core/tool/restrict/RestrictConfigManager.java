/*
 * Keeps the current whitelist as a singleton. setConfigFile and setConfigReader must be called
 * before initialize, which reads the file through the reader into a volatile field used by later
 * isAllow calls. While no config is loaded, or if the reader returns null, every address is
 * allowed.
 */
package org.quademex.core.tool.restrict;

import java.io.File;

/**
 * 访问限制配置管理
 * 
 */
public class RestrictConfigManager {

	private static final RestrictConfigManager instance = new RestrictConfigManager();

	private File configFile;

	private RestrictConfigReader configReader;

	private volatile RestrictConfig config;

	public static RestrictConfigManager getInstance() {
		return instance;
	}

	public void setConfigFile(File configFile) {
		this.configFile = configFile;
	}

	public void setConfigReader(RestrictConfigReader configReader) {
		this.configReader = configReader;
	}

	/**
	 * 通过读取器读取配置文件
	 */
	public void initialize() {
		config = configReader.read(configFile);
	}

	/**
	 * 未加载配置时允许，否则判断IP是否在白名单中
	 */
	public boolean isAllow(String ip) {
		// The volatile field is read once, so both checks see the same config even if initialize
		// replaces it meanwhile.
		RestrictConfig current = config;
		return current == null || (current.getWhitelist() != null && current.getWhitelist().contains(ip));
	}
}
