/*
 * Disconnects the provision service and answers with JSON. On success, "output" holds a localized
 * message naming the URL that was in use. If ProvisionException is thrown, "error" holds its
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

public class DisconnectRestCommand extends AbstractRestCommand implements IRestCommand {

	private static final String ERROR = "error"; //$NON-NLS-1$
	private static final String OUTPUT = "output"; //$NON-NLS-1$

	public DisconnectRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
		super(provisionService, bundleContext, packageAdmin, servlet);
	}


	public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {
		setContentType(req, res);
		Writer w = res.getWriter();
		JSONObject disconnectResult = new JSONObject();
      	try {
      		// The URL is read before disconnect is called, so the message can name the site being
      		// left.
      		String url = provisionService.getConnectionURL();
      		provisionService.disconnect();
      		disconnectResult.put(OUTPUT, NLS.bind(ClientMessages.getString("_NoId.DisconnectRestCommand.disconnected.from.updatesite", req), url)); //$NON-NLS-1$
		} catch (ProvisionException e) {
			// When reading the URL or disconnecting fails with ProvisionException, the object
			// holds only "error", never "output".
			disconnectResult.put(ERROR, e.getMessage());
		}
		disconnectResult.serialize(w);
	}
}
