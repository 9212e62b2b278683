/*
 * Turns a configuration file into the RestrictConfig that RestrictConfigManager.initialize stores.
 */
package org.quademex.core.tool.restrict;

import java.io.File;

/**
 * 访问限制配置读取接口
 * 
 */
public interface RestrictConfigReader {

	RestrictConfig read(File file);
}
