/*
 * Base class for the REST commands. It stores the provision service, bundle context, package admin
 * and servlet that each command receives from the registry. It also supplies one helper that picks
 * the response content type from the request's Accept header.
 */
package com.ibm.team.repository.web.internal.provision.restcmd;

import com.ibm.team.repository.provision.IProvisionService;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public abstract class AbstractRestCommand {

    private static final String TEXT_PLAIN = "text/plain"; //$NON-NLS-1$
    private static final String TEXT_JSON = "text/json"; //$NON-NLS-1$
    private static final String UTF_8 = "utf-8"; //$NON-NLS-1$
    
    private static final String ACCEPT = "Accept"; //$NON-NLS-1$

    /**
     * These fields are protected so that subclasses use them directly inside processRestCmd.
     */
    protected IProvisionService provisionService = null;
    protected BundleContext bundleContext = null;
    protected PackageAdmin packageAdmin = null;
    protected HttpServlet servlet = null;
    
    public AbstractRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) { 
 		this.bundleContext = bundleContext;
		this.provisionService = provisionService;
		this.packageAdmin = packageAdmin;
		this.servlet = servlet;
    }
    
    protected String setContentType(HttpServletRequest req, HttpServletResponse res) { 
		res.setCharacterEncoding(UTF_8);
    	String acceptHeader = req.getHeader(ACCEPT);
    	if (acceptHeader != null && acceptHeader.equals(TEXT_JSON)) { 
    		res.setContentType(TEXT_JSON);
    		return TEXT_JSON;
    	}
    	res.setContentType(TEXT_PLAIN);
    	return TEXT_PLAIN;
    }
}
