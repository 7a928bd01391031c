/*
 * Stand-in for the larger program's provisioning service interface, with the members this
 * project calls. The stand-in bundle's internal.ProvisionService implements it.
 */
package com.ibm.team.repository.provision;

import com.ibm.team.repository.provision.model.Category;
import com.ibm.team.repository.provision.model.Descriptor;
import com.ibm.team.repository.provision.model.Feature;

import java.io.Writer;

public interface IProvisionService {

	/** What an install that did not start its bundles leaves to do. */
	interface InstallResult {
		/** @return an action that starts the installed bundles and returns once they are active */
		Runnable getWaitForStartAction();
	}

	void connect(String url, String userid, String password) throws ProvisionException;

	void disconnect() throws ProvisionException;

	/** @return the connected update site's URL, or null */
	String getConnectionURL();

	/** Connects and installs and starts the site's version of the feature; errors go to the writer. */
	void connectAndInstall(String url, String userid, String password, String featureId, Writer writer);

	Category[] getAvailableCategoryList();

	Feature[] getFeaturesForCategory(String categoryName);

	Feature[] getAvailableFeatureList();

	/** @return the plug-ins and included features of an available or installed feature */
	Descriptor[] getAvailablePluginList(String featureId, String version) throws ProvisionException;

	/** @return the features installed on the way, those the feature includes */
	Feature[] installFeature(String featureId, String version, Writer writer, boolean start, boolean dependencies) throws ProvisionException;

	void removeFeature(String featureId, String version, Writer writer, boolean dependencies) throws ProvisionException;

	boolean isFeatureInstalled(String featureId, String version);

	boolean isFeatureIdInstalled(String featureId);

	Feature[] getInstalledFeatureList();

	Descriptor[] getInstalledPluginList(String featureId, String version);

	String getInstallLog();

	void installFromProfile(String profilePath);

	InstallResult installFromProfileNoWait(String profilePath);

	void installFromContextConfigurationUrl();

	void setContextPath(String contextPath);

	/** @return null until the context path is set, else the context's configuration URL ending in / */
	String getContextConfigurationUrl();
}
