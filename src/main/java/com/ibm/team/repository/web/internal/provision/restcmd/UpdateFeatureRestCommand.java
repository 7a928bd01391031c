/*
 * Handles a REST request that brings one feature to a single version. The target version comes
 * from the request, or else from the first matching entry in the provision service's available
 * list. Other installed versions of the feature are removed, then the target is installed if
 * absent. Messages from removal and installation collect in one StringWriter, and the response is
 * a JSON object holding that output, any dependency features, or an error message.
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

public class UpdateFeatureRestCommand extends AbstractRestCommand implements IRestCommand {

	private static final String ERROR = "error"; //$NON-NLS-1$
	private static final String OUTPUT = "output"; //$NON-NLS-1$
	private static final String DEPENDENCY_FEATURES = "dependencyFeatures"; //$NON-NLS-1$
	private static final String ID = "id"; //$NON-NLS-1$
	private static final String START = "start"; //$NON-NLS-1$
	private static final String VERSION = "version"; //$NON-NLS-1$
	private static final String FEATURE_ID = "featureId"; //$NON-NLS-1$

	public UpdateFeatureRestCommand(IProvisionService provisionService,
			BundleContext bundleContext, PackageAdmin packageAdmin,
			HttpServlet servlet) {
		super(provisionService, bundleContext, packageAdmin, servlet);
	}

	/**
	 * Removes every installed version of the feature other than the requested one, or the one the
	 * connected site offers, and installs that one unless it is installed.
	 */
	public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {
		setContentType(req, res);
		Writer w = res.getWriter();
		JSONObject updateResult = new JSONObject();
		String featureId = req.getParameter(FEATURE_ID);
		String version = req.getParameter(VERSION);
		String startFeature = req.getParameter(START);
		// Only a value equal to "true", ignoring case, starts the feature; a missing or different
		// value gives false.
		boolean start = startFeature != null && startFeature.equalsIgnoreCase(String.valueOf(true));
		// Without a featureId nothing is attempted and an empty JSON object is written.
		if (featureId != null) {
			try {
				if (version == null) {
					Feature[] availableFeatures = provisionService.getAvailableFeatureList();
					// The loop ends at the first available feature whose id matches; if none
					// matches, version stays null and the response carries no output.
					for (int i=0; i<availableFeatures.length && version == null; i++) {
						if (availableFeatures[i].getId().equals(featureId)) {
							version = availableFeatures[i].getVersion();
						}
					}
				}
				if (version != null) {
					StringWriter sw = new StringWriter();
					Feature[] installedFeatures = provisionService.getInstalledFeatureList();
					for (int i=0; i<installedFeatures.length; i++) {
						// Versions are removed before the install check, so afterwards only the
						// target version of this id can remain installed.
						if (installedFeatures[i].getId().equals(featureId) && !installedFeatures[i].getVersion().equals(version)) {
							provisionService.removeFeature(featureId, installedFeatures[i].getVersion(), sw, true);
						}
					}
					if (!provisionService.isFeatureInstalled(featureId, version)) {
						// The returned features are reported as id and version pairs under
						// dependencyFeatures.
						Feature[] dependencyFeatures = provisionService.installFeature(featureId, version, sw, start, true);
						JSONArray dependencyFeaturesArray = new JSONArray();
						for (int i=0; i<dependencyFeatures.length; i++) {
							JSONObject dependencyFeature = new JSONObject();
							dependencyFeature.put(ID, dependencyFeatures[i].getId());
							dependencyFeature.put(VERSION, dependencyFeatures[i].getVersion());
							dependencyFeaturesArray.add(dependencyFeature);
						}
						updateResult.put(DEPENDENCY_FEATURES, dependencyFeaturesArray);
					} else {
						// The feature is named as id and version joined by an underscore, for
						// example "foo_1.0".
						sw.write(NLS.bind(ClientMessages.getString("InstallFeatureRestCommand.feature.already.installed", req), featureId + '_' + version)); //$NON-NLS-1$
					}
					updateResult.put(OUTPUT, sw.toString());
				}
			} catch (ProvisionException e) {
				// Removals finished before the failure stay in effect, and the output gathered so
				// far is not added to the response.
				updateResult.put(ERROR, e.getMessage());
			}
		}
		// The object is written in every case, even when it is empty.
		updateResult.serialize(w);
	}
}
