/*
 * Answers every HTTP request, whatever its method, with a plain-text "true" or "false". The answer
 * says whether the provision service reports the feature named by the "id" query parameter as
 * installed.
 */
package com.ibm.team.repository.web.internal.provision;

import com.ibm.team.repository.provision.IProvisionService;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IsComponentInstalledServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String ID = "id";
	private static final String TEXT_PLAIN = "text/plain";
	private IProvisionService provisionService = null;
	
	public IsComponentInstalledServlet(IProvisionService provisionService) {
		super();
		this.provisionService = provisionService;
	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	response.setContentType(TEXT_PLAIN);
    	Writer w = response.getWriter();
		final String componentId = request.getParameter(ID);
		// A request without an "id" parameter gets "false" and never reaches the provision
		// service, so the service is only asked about ids that were actually supplied.
		if (componentId != null) { 
    		w.write(String.valueOf(provisionService.isFeatureIdInstalled(componentId)));
    	} else {
    		w.write(String.valueOf(false));
    	}
    }

}
