/*
 * Re-reads log4j settings from the URL in the log4j.configuration system property and applies them
 * through PropertyConfigurator. The response reports whether the reload succeeded, as JSON when
 * the chosen content type is text/json and as plain text otherwise.
 */
package com.ibm.team.repository.web.internal.provision.restcmd;

import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.provision.IProvisionService;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.PropertyConfigurator;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Command handler for the REST command
 * 
 */
@SuppressWarnings("deprecation")
public class ReloadLogSettingsRestCommand extends AbstractRestCommand implements IRestCommand {

	private static final String TEXT_JSON = "text/json"; //$NON-NLS-1$

	/**
	 * @see AbstractRestCommand#AbstractRestCommand(IProvisionService,
	 *      BundleContext, PackageAdmin, HttpServlet)
	 */
	public ReloadLogSettingsRestCommand(IProvisionService provisionService,
			BundleContext bundleContext,
			final PackageAdmin packageAdmin, final HttpServlet servlet) {
		super(provisionService, bundleContext, packageAdmin, servlet);
	}

	/**
	 * Reload the log settings from the properties file
	 */
	public void processRestCmd(String cmdName, HttpServletRequest req,
			HttpServletResponse res) throws IOException {

		String contentType = setContentType(req, res);

		Writer w = res.getWriter();
		
		JSONObject status = new JSONObject();
		
		boolean reloaded = false;
		
		// If the property is not set, nothing is read and the response reports reloaded as false.
		String urlString = System.getProperty( "log4j.configuration"); //$NON-NLS-1$
		if ( urlString != null )
		{
			InputStream stream = null;
			// This constructor is outside the try, so a malformed URL throws out of the method
			// instead of being reported as false.
			URL configURL = new URL( urlString );
			try
			{
				stream = configURL.openStream();
				Properties configProperties = new Properties();
				configProperties.load( stream );
				PropertyConfigurator.configure( configProperties );
				
				// Set only after configure returns, so a failure to open or read the stream leaves
				// it false.
				reloaded = true;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			finally
			{
				if ( stream != null )
				{
					try {
						stream.close();
					} catch (IOException e) {
						// ignore this one
					}
				}
			}
		}
		
		// The reply format depends on the content type that setContentType chose, e.g. plain
		// "reloaded = true" for any type other than text/json.
		if (contentType.equals(TEXT_JSON)) {
			status.put("reloaded", reloaded); //$NON-NLS-1$
			status.serialize(w, true);
		} else {
			w.write("reloaded = " + reloaded); //$NON-NLS-1$
		}
		
	}
}
