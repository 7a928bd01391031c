/*
 * Routes REST calls to command objects. The path after the servlet mapping names a command. The
 * registry built in the constructor maps that name to an IRestCommand, which writes the whole
 * response itself. Names the registry does not know get a JSON error object with a localized
 * message. When a profile path is set as a system property, init installs from that profile once,
 * before any request is served.
 */
package com.ibm.team.repository.web.internal.provision;

import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.web.internal.ClientMessages;
import com.ibm.team.repository.web.internal.provision.restcmd.IRestCommand;
import com.ibm.team.repository.web.internal.provision.restcmd.RestCommandRegistry;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public class ProvisionRestServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String TEXT_JSON = "text/json";
	private static final String ERROR = "error"; //$NON-NLS-1$
	
	private IProvisionService provisionService = null;
	private BundleContext bundleContext = null;
	private PackageAdmin packageAdmin = null;
	private RestCommandRegistry restCommandRegistry = null;
	
	public ProvisionRestServlet(IProvisionService provisionService,
			BundleContext bundleContext,
			PackageAdmin packageAdmin) {
		this.provisionService = provisionService;
		this.bundleContext = bundleContext;
		this.packageAdmin = packageAdmin;
		// The registry gets the same collaborators plus this servlet, so every command it hands
		// out can use the provision service, the bundle context, the package admin and the
		// servlet.
		restCommandRegistry = new RestCommandRegistry(this.provisionService, this.bundleContext, this.packageAdmin, this);
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String profilePath = System.getProperty("com.ibm.team.repository.provision.profile"); //$NON-NLS-1$
		// Without the system property, init does nothing beyond the standard servlet setup.
		if (profilePath != null) { 
			this.provisionService.installFromProfile(profilePath);
		}
	}
	
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// getPathInfo starts with a slash, so a request to ".../foo" yields the command "foo". A
		// null path yields the empty string, which is looked up like any other name.
		String command = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1); //$NON-NLS-1$
		IRestCommand cmdProcessor = restCommandRegistry.lookupCmd(command);
		if (cmdProcessor != null) { 
			cmdProcessor.processRestCmd(command, request, response);			
		} else { 
			// The localized message has the unknown command name bound into it, so the client sees
			// which name failed.
			String message = NLS.bind(ClientMessages.getString("ProvisionRestServlet.rest.cmd.not.found", request), command); //$NON-NLS-1$
			writeErrorResponse(message, response);
		}
    }
    
    /**
     * Writes a single-key object of the form {"error": message} with content type text/json.
     */
    private void writeErrorResponse(String message, HttpServletResponse response) throws IOException { 
    	response.setContentType(TEXT_JSON);
    	JSONObject errorResult = new JSONObject();
    	errorResult.put(ERROR, message);
    	errorResult.serialize(response.getWriter());
    }
    
}
