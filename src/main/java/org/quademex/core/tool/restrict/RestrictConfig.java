/*
 * Holds the set of allowed IP addresses; RestrictConfigManager allows nobody when this set is
 * null.
 */
package org.quademex.core.tool.restrict;

import java.util.Set;

/**
 * 访问限制配置：IP白名单
 * 
 */
public class RestrictConfig {

	private Set<String> whitelist;

	public Set<String> getWhitelist() {
		return whitelist;
	}

	public void setWhitelist(Set<String> whitelist) {
		this.whitelist = whitelist;
	}
}
