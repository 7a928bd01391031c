/*
 * Bundle activator that tracks three OSGi services (an HTTP service, PackageAdmin and a
 * provisioning service) through one shared customizer. Whenever all three are held, it registers
 * two provisioning servlets. The first time that happens, it also starts provisioning. It picks a
 * profile path, begins a no-wait install, and launches a thread that waits for a servlet callback
 * carrying the context path. That thread sets the context path, loads log4j settings, may install
 * from the configuration, runs the wait-for-start action and signals completion. Stopping the
 * bundle winds this thread down before closing the trackers.
 */
package com.ibm.team.repository.web.internal;

import com.ibm.team.repository.provision.ContextNameCallbackHelper;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.web.internal.provision.IsComponentInstalledServlet;
import com.ibm.team.repository.web.internal.provision.ProvisionRestServlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {
    private static Log logger = LogFactory.getLog(Activator.class);
    private ServiceTracker httpServiceTracker = null;
    private HttpService httpService = null;
    private BundleContext context = null;
    private ServiceTracker packageAdminTracker = null;
    private PackageAdmin packageAdmin = null;
    private IProvisionService provisionService = null;
    private ServiceTracker provisionServiceTracker = null;

    /**
     * Set once provisioning has started; addingService checks that it is non-null so provisioning
     * is never started twice.
     */
    private volatile Thread callbackHandler; 
    private volatile ContextNameCallbackHelper callbackTarget;
    private static final String LOG4J_PROPERTIES_FILENAME = "log4j.properties"; //$NON-NLS-1$
    /** Alias of the REST servlet; the path info after it names the command. */
    private static final String PROVISION_ALIAS = "/provision"; //$NON-NLS-1$
    private static final String IS_COMPONENT_INSTALLED_ALIAS = "/isComponentInstalled"; //$NON-NLS-1$

    /**
     * All three trackers use this object as customizer. Opening a tracker can call addingService
     * at once for services already registered, so context must be stored before any tracker opens.
     */
    public void start(BundleContext context) throws Exception {
        this.context = context;
        httpServiceTracker = new ServiceTracker(context, HttpService.class.getName(), this);
        httpServiceTracker.open();
        packageAdminTracker = new ServiceTracker(context, PackageAdmin.class.getName(), this);
        packageAdminTracker.open();
        provisionServiceTracker = new ServiceTracker(context, IProvisionService.class.getName(), this);
        provisionServiceTracker.open();
    }

    /**
     * Assumes start ran: the trackers are used without null checks.
     */
    public void stop(BundleContext context) throws Exception {
        stopCallbackHandlerThread();
        provisionServiceTracker.close();
        packageAdminTracker.close();
        httpServiceTracker.close();
    }

    /**
     * Loops until the thread has died. Each pass tells the helper to stop waiting, interrupts the
     * thread and waits up to one second. If the calling thread is itself interrupted, it logs and
     * returns, possibly leaving the handler alive.
     */
    private void stopCallbackHandlerThread() {
        if (callbackHandler == null)
            return;
        try {
            while (callbackHandler.isAlive()) {
                // Signal deactivation
                callbackTarget.stopWaitingForContextPathOnDeactivation();
                // Interrupt the thread just in case it's waiting for the callback
                callbackHandler.interrupt();
                // Wait to allow the thread to stop
                callbackHandler.join(1000L);
            }
        } catch (InterruptedException e) {
            logger.warn("Interruped when joining with callback handler thread", e); //$NON-NLS-1$
        }
    }

    /**
     * Each service fills only its own slot and only while that slot is empty. A second service of
     * the same type is still returned for tracking but is not stored.
     */
    public Object addingService(ServiceReference reference) {
        Object service = context.getService(reference);
        if ((service instanceof HttpService) && (httpService == null))
            httpService = (HttpService) service;
        else if ((service instanceof PackageAdmin) && (packageAdmin == null))
            packageAdmin = (PackageAdmin) service;
        else if ((service instanceof IProvisionService) && (provisionService == null))
            provisionService = (IProvisionService) service;

        // Servlets are registered on every arrival while all three services are held, not only the
        // first time.
        if (packageAdmin != null && httpService != null && provisionService != null) {
            try {
                httpService.registerServlet(PROVISION_ALIAS, new ProvisionRestServlet(provisionService, context, packageAdmin), null, null);
                httpService.registerServlet(IS_COMPONENT_INSTALLED_ALIAS, new IsComponentInstalledServlet(provisionService), null, null);
            } catch (ServletException | NamespaceException e) {
                logger.error("Cannot register the provisioning servlets", e); //$NON-NLS-1$
            }
            // Provisioning runs once. When a tracked service arrives later only the registration
            // above is repeated, which an HTTP service that comes back needs.
            if (callbackHandler != null)
                return service;
            // A system property names the profile when set. Otherwise the configuration URL plus
            // "provision_profiles" is used; for example, a URL ending in "/conf/" gives
            // ".../conf/provision_profiles".
            String profilePath = getProvisionSystemProperty();
            if (profilePath == null) {
                // Default to a profile under the context configuration URL, if there is one
                profilePath = provisionService.getContextConfigurationUrl();
                if (profilePath != null)
                    profilePath += "provision_profiles"; //$NON-NLS-1$
            }
            Runnable waitForStartAction = null;
            // With no profile path no install starts here, but the handler thread is still
            // launched with a null action.
            if (profilePath != null) {
                // Install from the profile without waiting for the bundles to start
                IProvisionService.InstallResult result = provisionService.installFromProfileNoWait(profilePath);
                waitForStartAction = result.getWaitForStartAction();
            }
            launchCallbackHandler(waitForStartAction);
        }
        return service;
    }

    /**
     * callbackTarget is assigned before callbackHandler, so stopCallbackHandlerThread never sees a
     * handler without its helper.
     */
    private void launchCallbackHandler(final Runnable waitForStartAction) {
        // Launch the callback handler thread
        callbackTarget = new ContextNameCallbackHelper(context);
        callbackHandler = new Thread(new Runnable() {
            public void run() {
                try {
                    // Blocks until the servlet callback supplies the context path. On null, all
                    // configuration is skipped, but completion is still signalled by the finally
                    // block.
                    String contextPath = callbackTarget.getContextPathFromServletCallback();
                    if (contextPath != null) {
                        // Configure the context path
                        provisionService.setContextPath(contextPath);
                        // Setup logging now that we have the context's config URL
                        String configUrl = provisionService.getContextConfigurationUrl();
                        // Logging is configured only after setContextPath, because the
                        // configuration URL is read after the path is set.
                        if (configUrl != null)
                            setLogProperties(configUrl + LOG4J_PROPERTIES_FILENAME);
                        // If we were not given a profile to install, install from the context's configuration
                        if (getProvisionSystemProperty() == null)
                            provisionService.installFromContextConfigurationUrl();
                        // Runs the action returned by installFromProfileNoWait, if an install was
                        // started in addingService.
                        if (waitForStartAction != null)
                            waitForStartAction.run();
                    }
                } finally {
                    // Signal that provisioning has finished
                    callbackTarget.signalProvisionComplete();
                }
            }
        }, "Launch callback handler"); //$NON-NLS-1$
        callbackHandler.start();
    }

    /**
     * Read afresh on each call, in addingService and again in the handler thread.
     */
    private String getProvisionSystemProperty() {
        return System.getProperty("com.ibm.team.repository.provision.profile"); //$NON-NLS-1$
    }

    /**
     * Set log4j logging options.
     * 
     * @param urlString URL where we shall load the configuration
     */
    private void setLogProperties(String urlString) {
        // Parses the resource at the URL as Java properties and passes them to log4j's
        // PropertyConfigurator. An IOException, which includes a malformed URL, leaves logging
        // unchanged without any message.
        InputStream is = null;
        Properties loggingProperties = new Properties();
        try {
            try {
                URL url = new URL(urlString);
                is = url.openStream();
                loggingProperties.load(is);
                PropertyConfigurator.configure(loggingProperties);
            } finally {
                // Closes the stream even when loading or configuring fails; a failed open leaves
                // it null.
                if (is != null)
                    is.close();
            }
        } catch (IOException e) {
        }
    }

    public void modifiedService(ServiceReference reference, Object service) {
        // nothing to do
    }

    /**
     * Clears only the HTTP slot, so the next HTTP service to arrive is stored and gets the
     * servlets registered again. PackageAdmin and the provisioning service stay held after
     * removal.
     */
    public void removedService(ServiceReference reference, Object service) {

        if ((service instanceof HttpService) && (httpService != null)) {
            httpService = null;
        }

    }

}
