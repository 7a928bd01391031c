/*
 * Stand-in for the larger program's helper that learns the servlet context path: it registers a
 * servlet context listener with the OSGi HTTP whiteboard and waits for its callback.
 */
package com.ibm.team.repository.provision;

import java.util.Hashtable;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ContextNameCallbackHelper implements ServletContextListener {

	private final BundleContext context;
	private ServiceRegistration<ServletContextListener> registration;
	private String contextPath;
	private boolean stopped;

	public ContextNameCallbackHelper(BundleContext context) {
		this.context = context;
	}

	/**
	 * @return the servlet context path, or null when waiting was stopped or interrupted
	 */
	public synchronized String getContextPathFromServletCallback() {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("osgi.http.whiteboard.listener", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		registration = context.registerService(ServletContextListener.class, this, properties);
		try {
			while (contextPath == null && !stopped)
				wait();
		} catch (InterruptedException e) {
			return null;
		}
		return stopped ? null : contextPath;
	}

	public synchronized void contextInitialized(ServletContextEvent event) {
		contextPath = event.getServletContext().getContextPath();
		notifyAll();
	}

	public void contextDestroyed(ServletContextEvent event) {
		// nothing to do
	}

	public synchronized void stopWaitingForContextPathOnDeactivation() {
		stopped = true;
		notifyAll();
	}

	/** Provisioning is complete: the listener is no longer needed. */
	public synchronized void signalProvisionComplete() {
		if (registration != null)
			registration.unregister();
		registration = null;
	}
}
