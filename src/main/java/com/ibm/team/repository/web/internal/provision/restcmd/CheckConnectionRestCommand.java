/*
 * Reports where the provision service is currently connected. The answer is a JSON object holding
 * "connectionURL" only when the service returns a non-null URL, so an empty object means no
 * connection.
 */
package com.ibm.team.repository.web.internal.provision.restcmd;

import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.provision.IProvisionService;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public class CheckConnectionRestCommand extends AbstractRestCommand implements IRestCommand {

	private static final String CONNECTION_URL = "connectionURL"; //$NON-NLS-1$
	
	public CheckConnectionRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
		super(provisionService, bundleContext, packageAdmin, servlet);
	}

	public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {
		// The returned type is ignored: the body is serialized as JSON whichever content type the
		// Accept header chose.
		setContentType(req, res);
		Writer w = res.getWriter();
		JSONObject isConnectedResult = new JSONObject();
		if (provisionService.getConnectionURL() != null) { 
			isConnectedResult.put(CONNECTION_URL, provisionService.getConnectionURL());
		}
		isConnectedResult.serialize(w, true);
	}
	
}
