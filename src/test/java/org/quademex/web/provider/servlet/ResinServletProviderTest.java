/*
 * Drives ServletUtils' session operations against com.caucho session and request classes loaded by
 * name, checking that refreshing the access time, testing validity and forcing a new session all
 * work with them.
 */
package org.quademex.web.provider.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Request;
import org.junit.Test;
import org.quademex.web.ServletUtils;

/**
 * 在另一个JVM中运行，类路径上有stubs/的Resin替身
 */
public class ResinServletProviderTest {

	@Test
	public void sessionCallsGoThroughResin() throws Exception {
		HttpSession session = (HttpSession) Class.forName("com.caucho.server.session.SessionImpl").newInstance();
		// The short sleep makes the refreshed access time differ from the creation time.
		Thread.sleep(5L);
		ServletUtils.updateSessionAccessTime(session);
		assertTrue(session.getLastAccessedTime() > session.getCreationTime());

		assertTrue(ServletUtils.isSessionValid(session));
		session.invalidate();
		assertFalse(ServletUtils.isSessionValid(session));

		// The request class is built by reflection around an empty Jetty Request.
		HttpServletRequest request = (HttpServletRequest) Class.forName("com.caucho.server.connection.AbstractHttpRequest")
				.getConstructor(HttpServletRequest.class).newInstance(new Request(null, null));
		HttpSession created = ServletUtils.forceCreateNewSession(request);
		assertNotNull(created);
		assertNotSame(session, created);
	}
}
