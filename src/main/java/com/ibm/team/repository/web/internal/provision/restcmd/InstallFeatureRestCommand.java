/*
 * Installs a feature through the provision service, driven by the request parameters featureId,
 * version, start and fuzzy. First it settles on an id and version to install. With fuzzy, the
 * version comes from the first available feature whose id matches. Without fuzzy, the id and
 * version are taken as given. It installs only when both are known and that exact id and version
 * is not yet installed. The JSON answer may hold "output" text, a "dependencyFeatures" list and,
 * on ProvisionException, "error".
 */
package com.ibm.team.repository.web.internal.provision.restcmd;

import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.ProvisionException;
import com.ibm.team.repository.provision.model.Feature;
import com.ibm.team.repository.web.internal.ClientMessages;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public class InstallFeatureRestCommand extends AbstractRestCommand implements IRestCommand {

	private static final String ERROR = "error"; //$NON-NLS-1$
	private static final String OUTPUT = "output"; //$NON-NLS-1$
	private static final String DEPENDENCY_FEATURES = "dependencyFeatures"; //$NON-NLS-1$
	private static final String ID = "id"; //$NON-NLS-1$
	private static final String FUZZY = "fuzzy"; //$NON-NLS-1$
	private static final String START = "start"; //$NON-NLS-1$
	private static final String VERSION = "version"; //$NON-NLS-1$
	private static final String FEATURE_ID = "featureId"; //$NON-NLS-1$

	public InstallFeatureRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
		super(provisionService, bundleContext, packageAdmin, servlet);
	}

	public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {
		setContentType(req, res);
		Writer w = res.getWriter();
		JSONObject installResult = new JSONObject();
    	String featureId = req.getParameter(FEATURE_ID);
    	String version = req.getParameter(VERSION);
    	boolean start = false;
    	String startFeature = req.getParameter(START);
		// Only a case-insensitive "true" counts. "TRUE" enables start, while "1" or "yes" leave it
		// false. The fuzzy flag below follows the same rule.
		if (startFeature != null && startFeature.equalsIgnoreCase(String.valueOf(true))) { 
			start = true;
		}
		boolean fuzzySearch = false;
		String fuzzy = req.getParameter(FUZZY);
		if (fuzzy != null && fuzzy.equalsIgnoreCase(String.valueOf(true))) { 
			fuzzySearch = true;
		}
    	// Without featureId nothing is attempted, and the response is an empty JSON object.
    	if (featureId != null) {
    		try {
    			String featureIdToInstall = null;
    			String versionToInstall = null;
    			// Fuzzy lookup compares ids exactly and ignores the version parameter; the first
    			// match in list order wins. For example, with available features [a 1.0, a 2.0]
    			// and featureId=a, version 1.0 is chosen. When nothing matches, both values stay
    			// null.
    			if (fuzzySearch) {
    				Feature[] availableFeatures = provisionService.getAvailableFeatureList();
    				for (int i=0; i<availableFeatures.length; i++) { 
    					if (availableFeatures[i].getId().equals(featureId)) {
    						featureIdToInstall = availableFeatures[i].getId();
    						versionToInstall = availableFeatures[i].getVersion();
    						break;
    					}
    				}
    			} else { 
    				// Without fuzzy and without a version parameter, versionToInstall is null, so
    				// nothing is installed.
    				featureIdToInstall = featureId;
    				versionToInstall = version;
    			}
	    		// The StringWriter collects the installer's text, or the already-installed
	    		// message. Its contents become "output" once a feature and version are resolved.
	    		StringWriter sw = new StringWriter();
		    	// install only when both a feature id and a version were determined
		    	if (featureIdToInstall != null && versionToInstall != null) { 
		    		if (!provisionService.isFeatureInstalled(featureIdToInstall, versionToInstall)) { 
				        Feature[] dependencyFeatures = provisionService.installFeature(featureIdToInstall, versionToInstall, sw, start, true);
				        JSONArray dependencyFeaturesArray = new JSONArray();
				        // Each feature returned by installFeature becomes an {"id", "version"}
				        // object. If none are returned, "dependencyFeatures" is an empty array.
				        for (int i=0; i<dependencyFeatures.length; i++) { 
				        	JSONObject dependencyFeature = new JSONObject();
				        	dependencyFeature.put(ID, dependencyFeatures[i].getId());
				        	dependencyFeature.put(VERSION, dependencyFeatures[i].getVersion());
				        	dependencyFeaturesArray.add(dependencyFeature); 
				        }
				        installResult.put(DEPENDENCY_FEATURES, dependencyFeaturesArray);
		    		} else { 
		    			// For an already installed feature the message names it as id_version,
		    			// e.g. "a_1.0". No "dependencyFeatures" key is added in this case.
		    			sw.write(NLS.bind(ClientMessages.getString("InstallFeatureRestCommand.feature.already.installed", req), featureIdToInstall + '_' + versionToInstall)); //$NON-NLS-1$
		    		}
			        installResult.put(OUTPUT, sw.toString());
		    	}
			} catch (ProvisionException e) {
				// Text already written to the StringWriter is dropped here, because "output" is
				// only added after a successful install or the installed check.
				installResult.put(ERROR, e.getMessage());
			}
		}
		installResult.serialize(w);
	}

}
