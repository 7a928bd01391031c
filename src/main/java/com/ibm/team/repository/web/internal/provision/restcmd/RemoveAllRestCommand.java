/*
 * Uninstalls every installed feature in turn. For each one it writes a localized progress line,
 * stops any active bundle named by the feature's plugin descriptors, then has the provisioning
 * service remove the feature. Progress and removal messages go into one StringWriter that is
 * returned under "output". The first exception ends the loop, and features removed before it stay
 * removed.
 */
package com.ibm.team.repository.web.internal.provision.restcmd;

import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.ProvisionException;
import com.ibm.team.repository.provision.model.Descriptor;
import com.ibm.team.repository.provision.model.Feature;
import com.ibm.team.repository.web.internal.ClientMessages;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Command handler for the REST command
 * 
 */
public class RemoveAllRestCommand extends AbstractRestCommand implements IRestCommand {

	
	private static final String OUTPUT = "output"; //$NON-NLS-1$

	/**
	 * @see AbstractRestCommand#AbstractRestCommand(IProvisionService,
	 *      BundleContext, PackageAdmin, HttpServlet)
	 */
	public RemoveAllRestCommand(IProvisionService provisionService,
			BundleContext bundleContext, final PackageAdmin packageAdmin, final HttpServlet servlet) {
		super(provisionService, bundleContext, packageAdmin, servlet);
	}

	/**
	 * Generate an JSON response containing the requested information. 
	 * @see com.ibm.team.repository.web.internal.provision.restcmd.IRestCommand#processRestCmd(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void processRestCmd(String cmdName, HttpServletRequest req,
			HttpServletResponse res) throws IOException {

		setContentType(req, res);

		Writer w = res.getWriter();
		
		JSONObject status = new JSONObject();
		
		try {
			Feature[] features = provisionService.getInstalledFeatureList();
			
			StringWriter sw = new StringWriter();	
	
			for (int i = 0; i< features.length; i++) {

				// Plugin descriptors for the installed feature's id and version. Each descriptor
				// id is looked up as a bundle symbolic name.
				Descriptor[] bundles = provisionService.getAvailablePluginList(features[i].getId(), features[i].getVersion());
					
				String message = NLS.bind(ClientMessages.getString("_NoId.RemoveAllRestCommand.removing.feature", req), features[i].getId() + '_' + features[i].getVersion()); //$NON-NLS-1$
				sw.write(message + '\n');
				for (int j = 0; j< bundles.length; j++) {
					
					// Stop each bundle
					Bundle[] b = packageAdmin.getBundles(bundles[j].getId(), null);
					if (b != null) {
						// Only ACTIVE bundles are stopped; bundles that are starting, resolved or
						// stopping are left as they are.
						if (b[0].getState() == Bundle.ACTIVE) {
							// A BundleException here ends the whole loop before this feature is
							// removed, so later features are not touched.
							b[0].stop();
						}
					}
				}
				
				// Remove the feature,
				provisionService.removeFeature(features[i].getId(), features[i].getVersion(), sw, true);
				
			}
	
			status.put(OUTPUT, sw.toString());

		} catch (ProvisionException e) {
			// A new writer is used, so on failure the progress lines written so far are replaced
			// by the failure message and stack trace.
			StringWriter sw = new StringWriter();			
			sw.write(ClientMessages.getString("RemoveAllRestCommand.stop.all.features.failed.prov.exception", req)); //$NON-NLS-1$
			e.printStackTrace(new PrintWriter(sw));

			status.put(OUTPUT, sw.toString());
		} catch (BundleException e) {
			StringWriter sw = new StringWriter();			
			sw.write(ClientMessages.getString("RemoveAllRestCommand.stop.all.features.failed.bundle.exception", req)); //$NON-NLS-1$
			e.printStackTrace(new PrintWriter(sw));

			status.put(OUTPUT, sw.toString());
		}
		
		status.serialize(w, true);
	}
	
}
