/*
 * Connects the provision service to the URL given in the request, passing along the optional
 * userid and password. When a featureId is also present, it calls connectAndInstall. That call
 * streams its text straight to the response writer, so the output is not JSON. Otherwise the
 * response is a JSON object with either an "output" message confirming the URL or an "error"
 * message.
 */
package com.ibm.team.repository.web.internal.provision.restcmd;

import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.ProvisionException;
import com.ibm.team.repository.web.internal.ClientMessages;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public class ConnectRestCommand extends AbstractRestCommand implements IRestCommand {

	private static final String ERROR = "error"; //$NON-NLS-1$
	private static final String OUTPUT = "output"; //$NON-NLS-1$
	private static final String PASSWORD = "password"; //$NON-NLS-1$
	private static final String USERID = "userid"; //$NON-NLS-1$
	private static final String URL = "url"; //$NON-NLS-1$
	private static final String FEATURE_ID = "featureId"; //$NON-NLS-1$
	
	public ConnectRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
		super(provisionService, bundleContext, packageAdmin, servlet);
	}


	public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {
		setContentType(req, res);
		Writer w = res.getWriter();
		String url = req.getParameter(URL);
		// userid and password are passed on as they are, so they may be null when the parameters
		// are absent.
		String userid = req.getParameter(USERID);
		String password = req.getParameter(PASSWORD);
		String featureId = req.getParameter(FEATURE_ID);
		if (featureId != null) {
			// special case.  featureId is included which indicates that the UI should connect and automatically install the feature
			if (url != null) {
				// The response writer is handed over, so the provision service writes its own
				// progress or result text directly into the response.
				provisionService.connectAndInstall(url, userid, password, featureId, res.getWriter());
			} else {
				// In the featureId branch a missing url produces a plain localized line rather
				// than a JSON error object.
				res.getWriter().println(ClientMessages.getString("ConnectRestCommand.no.url.provided", req)); //$NON-NLS-1$
			}
		} else {
			JSONObject connectResult = new JSONObject();
			if (url != null) {
				try {
					provisionService.connect(url, userid, password);
					String message = NLS.bind(ClientMessages.getString("_NoId.ConnectRestCommand.connect.to", req), url); //$NON-NLS-1$
					connectResult.put(OUTPUT, message);
				} catch (ProvisionException e) {
					connectResult.put(ERROR, e.getMessage());
				}
			} else {
				// A missing url never reaches connect. The client gets the same localized message,
				// here as JSON under "error".
				connectResult.put(ERROR, ClientMessages.getString("ConnectRestCommand.no.url.provided", req)); //$NON-NLS-1$
			}
			connectResult.serialize(w);
		}
	}
}
