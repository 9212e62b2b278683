/*
 * Checked exception that ServletProvider.initialize declares, so setting up a provider forces
 * callers to handle a rejected configuration.
 */
package org.quademex.core.provider;

/**
 * 服务提供者配置异常
 * 
 */
public class ProviderConfigurationException extends Exception {

	private static final long serialVersionUID = -4521634902155218873L;
}
