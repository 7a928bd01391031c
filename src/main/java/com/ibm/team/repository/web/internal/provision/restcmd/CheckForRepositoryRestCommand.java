/*
 * Reports whether the repository service bundle is running. It scans every bundle in the OSGi
 * framework for the symbolic name com.ibm.team.repository.service in the ACTIVE state. The answer
 * is {"repositoryAvailable": true} or {"repositoryAvailable": false}.
 */
package com.ibm.team.repository.web.internal.provision.restcmd;

import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.provision.IProvisionService;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public class CheckForRepositoryRestCommand extends AbstractRestCommand implements IRestCommand {
	
	private static final String REPOSITORY_AVAILABLE = "repositoryAvailable"; //$NON-NLS-1$
	private static final String REPOSITORY_SERVICE_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
	
	public CheckForRepositoryRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
		super(provisionService, bundleContext, packageAdmin, servlet);
	}

	public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {
		setContentType(req, res);
		Writer w = res.getWriter();
		JSONObject isRepositoryAvailableResult = new JSONObject();
		Bundle[] bundles = bundleContext.getBundles();
		boolean isAvailable = false;
		// Stops at the first bundle that matches and is active. A matching bundle in another
		// state, such as RESOLVED, does not end the loop, so a later active bundle with the same
		// name still counts.
		for (int i=0; i<bundles.length; i++) { 
			if (bundles[i].getSymbolicName().equals(REPOSITORY_SERVICE_ID)) { 
				if (bundles[i].getState() ==  Bundle.ACTIVE) { 
					isAvailable = true;
					break;
				}					
			}
		}
		// The result is false when no bundle matches, when no matching bundle is active, or when
		// the framework returns an empty bundle array.
		if (isAvailable) { 
			isRepositoryAvailableResult.put(REPOSITORY_AVAILABLE, Boolean.TRUE);
		} else { 
			isRepositoryAvailableResult.put(REPOSITORY_AVAILABLE, Boolean.FALSE);
		}
		isRepositoryAvailableResult.serialize(w, true);
	}
}
