package com.ibm.team.repository.web.internal.provision.restcmd;

import com.ibm.team.repository.provision.IProvisionService;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * REST command for feature updates; the provisioning service, OSGi bundle context and package
 * admin are held by the abstract base.
 */
public class UpdateFeatureRestCommand extends AbstractRestCommand implements IRestCommand {
	public UpdateFeatureRestCommand(IProvisionService provisionService,
			BundleContext bundleContext, PackageAdmin packageAdmin,
			HttpServlet instance) {
		// Collaborators pass straight to the base; this class declares no fields of its own.
		super(provisionService, bundleContext, packageAdmin, instance);
	}

	public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {
	}
}
