/*
 * Stand-in bundle activator: registers the stand-in provisioning service.
 */
package com.ibm.team.repository.provision.internal;

import com.ibm.team.repository.provision.IProvisionService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public void start(BundleContext context) {
		context.registerService(IProvisionService.class, new ProvisionService(context), null);
	}

	public void stop(BundleContext context) {
		// the framework unregisters the service
	}
}
