/*
 * Implements the session hooks for the Resin container by calling Resin's internal session and
 * request methods through reflection. initialize must run first: it looks up the three Method
 * objects from signature strings and makes them accessible. Each hook then invokes its cached
 * Method on the object it receives. Any failure, including a hook called before initialize, is
 * caught, logged and turned into a neutral result rather than thrown.
 */
package org.quademex.web.provider.servlet;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.quademex.core.provider.ProviderConfigurationException;
import org.quademex.core.util.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resin服务器获取用户会话的具体实现
 * 判断Session是否有效
 * 强制创建Session
 */
public class ResinServletProvider extends DefaultServletProvider {

    /** 日志记录器. */
    private static final Logger logger = LoggerFactory.getLogger(ResinServletProvider.class);

    /**
     * Resolved in initialize and null until then.
     */
    private Method updateSessionAccessTimeMethod;

    private Method isSessionValidMethod;

    private Method forceCreateNewSessionMethod;

    @Override
    public void updateSessionAccessTime(final HttpSession session) {
        // Milliseconds since the epoch, passed as the long argument of setAccess.
        final long now = System.currentTimeMillis();
        try {
            // com.caucho.server.session.SessionImpl.setAccess(long)
            updateSessionAccessTimeMethod.invoke(session,now);
        } catch (final Exception e) {
            // Errors are only logged, so a failed update leaves the access time unchanged and the
            // caller unaware.
            if (logger.isErrorEnabled()) {
                logger.error("update session access time error! session = " + session, e);
            }
        }
    }

    @Override
    public boolean isSessionValid(final HttpSession session) {
        // A null result from invoke fails unboxing inside this try, so it also ends as false.
        try {
        	// com.caucho.server.session.SessionImpl.isValid()
            return (Boolean) isSessionValidMethod.invoke(session);
        } catch (final Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("get session isValid error! ", e);
            }
            // A session that cannot be checked is treated as invalid.
            return false;
        }
    }

    @Override
    public HttpSession forceCreateNewSession(final HttpServletRequest request) {
        // The two booleans go straight to Resin's createSession(boolean, boolean); on failure null
        // is returned, as in the default provider.
        try {
            // com.caucho.server.connection.AbstractHttpRequest.createSession(boolean, boolean)
            return (HttpSession) forceCreateNewSessionMethod.invoke(request, true, false);
        } catch (final Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("create session error! ", e);
            }
            return null;
        }
    }

    @Override
    public void initialize() throws ProviderConfigurationException {
        // com.caucho.server.session.SessionImpl.setAccess(long)
        this.updateSessionAccessTimeMethod = ClassUtils.findMethod("com.caucho.server.session.SessionImpl.setAccess(long)");
        // setAccessible lets the later invoke calls go through regardless of the method's access
        // modifier.
        this.updateSessionAccessTimeMethod.setAccessible(true);
        // com.caucho.server.session.SessionImpl.isValid()
        this.isSessionValidMethod = ClassUtils.findMethod("com.caucho.server.session.SessionImpl.isValid()");
        this.isSessionValidMethod.setAccessible(true);
        // com.caucho.server.connection.AbstractHttpRequest.createSession(boolean, boolean)
        this.forceCreateNewSessionMethod = ClassUtils
                .findMethod("com.caucho.server.connection.AbstractHttpRequest.createSession(boolean, boolean)");
        this.forceCreateNewSessionMethod.setAccessible(true);
    }
}
