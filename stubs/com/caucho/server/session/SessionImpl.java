/*
 * 替身(stand-in)：Resin 3的会话类，本机没有Resin，只供测试ResinServletProvider。
 * 只含ResinServletProvider调用的setAccess、isValid和HttpSession接口要求的方法。
 */
package com.caucho.server.session;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class SessionImpl implements HttpSession {

	private final String id = UUID.randomUUID().toString();

	private final long creationTime = System.currentTimeMillis();

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	private long accessTime = creationTime;

	private int maxInactiveInterval;

	private boolean valid = true;

	/** 记录访问时间 */
	public void setAccess(long now) {
		accessTime = now;
	}

	/** 失效后为false */
	public boolean isValid() {
		return valid;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public long getLastAccessedTime() {
		return accessTime;
	}

	@Override
	public ServletContext getServletContext() {
		// This stub gives null, whereas HttpSession defines this method to return the
		// ServletContext the session belongs to.
		return null;
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
		maxInactiveInterval = interval;
	}

	@Override
	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	@Override
	@Deprecated
	public HttpSessionContext getSessionContext() {
		return null;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	@Deprecated
	public Object getValue(String name) {
		return getAttribute(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	@Deprecated
	public String[] getValueNames() {
		return attributes.keySet().toArray(new String[0]);
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	@Deprecated
	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	@Deprecated
	public void removeValue(String name) {
		removeAttribute(name);
	}

	@Override
	public void invalidate() {
		// This stub only sets the flag and empties the attributes, and its other methods keep
		// working. HttpSession says its attribute methods throw IllegalStateException once the
		// session is invalidated.
		valid = false;
		attributes.clear();
	}

	@Override
	public boolean isNew() {
		return accessTime == creationTime;
	}
}
