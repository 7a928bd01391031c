/*
 * Stand-in for the larger program's provisioning service. It reads an Eclipse-style update site
 * (site.xml, features/*.jar holding feature.xml, plugins/<id>_<version>.jar), installs a feature's
 * plug-ins as bundles into the framework and keeps the installed features in memory. Credentials
 * and the trailing booleans of installFeature and removeFeature are ignored.
 */
package com.ibm.team.repository.provision.internal;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.ProvisionException;
import com.ibm.team.repository.provision.model.Category;
import com.ibm.team.repository.provision.model.Descriptor;
import com.ibm.team.repository.provision.model.DescriptorType;
import com.ibm.team.repository.provision.model.Feature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProvisionService implements IProvisionService {

	/** Framework property: the base configuration URL; each context has a folder below it. */
	private static final String CONFIGURATION_URL = "com.ibm.team.repository.provision.configuration.url"; //$NON-NLS-1$

	/** A feature with its plug-ins and included features, and its bundles once installed. */
	private static class Unit {
		Feature feature;
		URL site;
		List<Descriptor> descriptors = new ArrayList<Descriptor>();
		List<Bundle> bundles = new ArrayList<Bundle>();
	}

	private final BundleContext context;
	private String connectionURL;
	private List<Category> categories = new ArrayList<Category>();
	private List<Unit> available = new ArrayList<Unit>();
	private final Map<String, Unit> installed = new LinkedHashMap<String, Unit>();
	private final StringWriter installLog = new StringWriter();
	private String contextPath;

	public ProvisionService(BundleContext context) {
		this.context = context;
	}

	public synchronized void connect(String url, String userid, String password) throws ProvisionException {
		List<Category> siteCategories = new ArrayList<Category>();
		List<Unit> siteFeatures = new ArrayList<Unit>();
		try {
			URL site = new URL(url.endsWith("/") ? url : url + '/'); //$NON-NLS-1$
			Element root = parse(new URL(site, "site.xml").openStream()); //$NON-NLS-1$
			for (Element def : children(root, "category-def")) //$NON-NLS-1$
				siteCategories.add(new Category(def.getAttribute("name"))); //$NON-NLS-1$
			for (Element entry : children(root, "feature")) { //$NON-NLS-1$
				List<Element> category = children(entry, "category"); //$NON-NLS-1$
				Element featureXml = readFeatureXml(new URL(site, entry.getAttribute("url"))); //$NON-NLS-1$
				Unit unit = new Unit();
				unit.site = site;
				unit.feature = new Feature(featureXml.getAttribute("id"), featureXml.getAttribute("version"), //$NON-NLS-1$ //$NON-NLS-2$
						featureXml.getAttribute("label"), category.isEmpty() ? null : category.get(0).getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
				for (Element include : children(featureXml, "includes")) //$NON-NLS-1$
					unit.descriptors.add(new Descriptor(include.getAttribute("id"), include.getAttribute("version"), DescriptorType.includesDescriptorType)); //$NON-NLS-1$ //$NON-NLS-2$
				for (Element plugin : children(featureXml, "plugin")) //$NON-NLS-1$
					unit.descriptors.add(new Descriptor(plugin.getAttribute("id"), plugin.getAttribute("version"), DescriptorType.pluginDescriptorType)); //$NON-NLS-1$ //$NON-NLS-2$
				siteFeatures.add(unit);
			}
		} catch (Exception e) {
			throw new ProvisionException("Cannot read the update site " + url + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		connectionURL = url;
		categories = siteCategories;
		available = siteFeatures;
	}

	private static Element parse(InputStream in) throws Exception {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} finally {
			in.close();
		}
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getParentNode() == parent)
				result.add((Element) nodes.item(i));
		return result;
	}

	private static Element readFeatureXml(URL featureJar) throws Exception {
		JarInputStream jar = new JarInputStream(featureJar.openStream());
		try {
			for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry())
				if (entry.getName().equals("feature.xml")) //$NON-NLS-1$
					return parse(new ByteArrayInputStream(jar.readAllBytes()));
		} finally {
			jar.close();
		}
		throw new IOException("No feature.xml in " + featureJar); //$NON-NLS-1$
	}

	public synchronized void disconnect() throws ProvisionException {
		if (connectionURL == null)
			throw new ProvisionException("Not connected to an update site", null); //$NON-NLS-1$
		connectionURL = null;
		categories = new ArrayList<Category>();
		available = new ArrayList<Unit>();
	}

	public synchronized String getConnectionURL() {
		return connectionURL;
	}

	public void connectAndInstall(String url, String userid, String password, String featureId, Writer writer) {
		try {
			synchronized (this) {
				connect(url, userid, password);
				Unit unit = findAvailable(featureId, null);
				installFeature(featureId, unit.feature.getVersion(), writer, true, true);
			}
		} catch (ProvisionException e) {
			write(writer, e.getMessage());
		}
	}

	public synchronized Category[] getAvailableCategoryList() {
		return categories.toArray(new Category[0]);
	}

	public synchronized Feature[] getFeaturesForCategory(String categoryName) {
		List<Feature> result = new ArrayList<Feature>();
		for (Unit unit : available)
			if (categoryName.equals(unit.feature.getCategoryName()))
				result.add(unit.feature);
		return result.toArray(new Feature[0]);
	}

	public synchronized Feature[] getAvailableFeatureList() {
		List<Feature> result = new ArrayList<Feature>();
		for (Unit unit : available)
			result.add(unit.feature);
		return result.toArray(new Feature[0]);
	}

	/** @param version the version, or null for the first the site offers */
	private Unit findAvailable(String featureId, String version) throws ProvisionException {
		for (Unit unit : available)
			if (unit.feature.getId().equals(featureId) && (version == null || unit.feature.getVersion().equals(version)))
				return unit;
		throw new ProvisionException("Feature " + featureId + (version == null ? "" : "_" + version) + " is not on the update site " + connectionURL, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public synchronized Descriptor[] getAvailablePluginList(String featureId, String version) throws ProvisionException {
		Unit unit = installed.get(featureId + '_' + version);
		if (unit == null)
			unit = findAvailable(featureId, version);
		return unit.descriptors.toArray(new Descriptor[0]);
	}

	public synchronized Feature[] installFeature(String featureId, String version, Writer writer, boolean start, boolean dependencies) throws ProvisionException {
		List<Feature> included = new ArrayList<Feature>();
		install(findAvailable(featureId, version), writer, start, included);
		return included.toArray(new Feature[0]);
	}

	private void install(Unit unit, Writer writer, boolean start, List<Feature> included) throws ProvisionException {
		String key = unit.feature.getId() + '_' + unit.feature.getVersion();
		if (installed.containsKey(key))
			return;
		Unit done = new Unit();
		done.feature = unit.feature;
		done.site = unit.site;
		done.descriptors = unit.descriptors;
		for (Descriptor descriptor : unit.descriptors) {
			if (descriptor.getType() == DescriptorType.includesDescriptorType) {
				Unit include = findAvailable(descriptor.getId(), descriptor.getVersion());
				install(include, writer, start, included);
				included.add(include.feature);
			}
		}
		String name = null;
		try {
			for (Descriptor descriptor : unit.descriptors) {
				if (descriptor.getType() == DescriptorType.pluginDescriptorType) {
					name = descriptor.getId() + '_' + descriptor.getVersion();
					done.bundles.add(context.installBundle(new URL(unit.site, "plugins/" + name + ".jar").toString())); //$NON-NLS-1$ //$NON-NLS-2$
					progress(writer, "Installed bundle " + name); //$NON-NLS-1$
				}
			}
			if (start)
				startBundles(done.bundles, writer);
		} catch (Exception e) {
			throw new ProvisionException("Installing bundle " + name + " of feature " + key + " failed: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		installed.put(key, done);
		progress(writer, "Installed feature " + key); //$NON-NLS-1$
	}

	private void startBundles(List<Bundle> bundles, Writer writer) throws BundleException {
		for (Bundle bundle : bundles) {
			bundle.start();
			progress(writer, "Started bundle " + bundle.getSymbolicName()); //$NON-NLS-1$
		}
	}

	/** Writes a line of progress to the writer and to the install log. */
	private void progress(Writer writer, String line) {
		write(writer, line + '\n');
		synchronized (installLog) {
			installLog.write(line + '\n');
		}
	}

	private static void write(Writer writer, String text) {
		try {
			writer.write(text);
		} catch (IOException e) {
			// the reply is gone; the install log keeps the progress
		}
	}

	public synchronized void removeFeature(String featureId, String version, Writer writer, boolean dependencies) throws ProvisionException {
		String key = featureId + '_' + version;
		Unit unit = installed.get(key);
		if (unit == null)
			throw new ProvisionException("Feature " + key + " is not installed", null); //$NON-NLS-1$ //$NON-NLS-2$
		for (Bundle bundle : unit.bundles) {
			try {
				bundle.uninstall();
				progress(writer, "Uninstalled bundle " + bundle.getSymbolicName()); //$NON-NLS-1$
			} catch (Exception e) {
				throw new ProvisionException("Uninstalling bundle " + bundle.getSymbolicName() + " failed: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		installed.remove(key);
		progress(writer, "Removed feature " + key); //$NON-NLS-1$
	}

	public synchronized boolean isFeatureInstalled(String featureId, String version) {
		return installed.containsKey(featureId + '_' + version);
	}

	public synchronized boolean isFeatureIdInstalled(String featureId) {
		for (Unit unit : installed.values())
			if (unit.feature.getId().equals(featureId))
				return true;
		return false;
	}

	public synchronized Feature[] getInstalledFeatureList() {
		List<Feature> result = new ArrayList<Feature>();
		for (Unit unit : installed.values())
			result.add(unit.feature);
		return result.toArray(new Feature[0]);
	}

	public synchronized Descriptor[] getInstalledPluginList(String featureId, String version) {
		Unit unit = installed.get(featureId + '_' + version);
		return unit == null ? new Descriptor[0] : unit.descriptors.toArray(new Descriptor[0]);
	}

	public String getInstallLog() {
		synchronized (installLog) {
			return installLog.toString();
		}
	}

	public void installFromProfile(String profilePath) {
		installProfile(profilePath, true);
	}

	public InstallResult installFromProfileNoWait(String profilePath) {
		final List<Bundle> bundles = installProfile(profilePath, false);
		return new InstallResult() {
			public Runnable getWaitForStartAction() {
				return new Runnable() {
					public void run() {
						try {
							startBundles(bundles, Writer.nullWriter());
						} catch (BundleException e) {
							progress(Writer.nullWriter(), e.getMessage());
						}
					}
				};
			}
		};
	}

	/**
	 * Installs the feature of each *.ini file (url=, featureid=) of a profile folder, skipping
	 * features of which a version is installed. Failures go to the install log.
	 *
	 * @param profilePath a folder's path or file: URL
	 * @return the bundles installed
	 */
	private synchronized List<Bundle> installProfile(String profilePath, boolean start) {
		List<Bundle> bundles = new ArrayList<Bundle>();
		File folder = profilePath.startsWith("file:") ? new File(URI.create(profilePath)) : new File(profilePath); //$NON-NLS-1$
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".ini")); //$NON-NLS-1$
		if (files == null)
			return bundles;
		Arrays.sort(files);
		for (File file : files) {
			try (InputStream in = new FileInputStream(file)) {
				Properties profile = new Properties();
				profile.load(in);
				String featureId = profile.getProperty("featureid"); //$NON-NLS-1$
				if (isFeatureIdInstalled(featureId))
					continue;
				connect(profile.getProperty("url"), null, null); //$NON-NLS-1$
				Unit unit = findAvailable(featureId, null);
				installFeature(featureId, unit.feature.getVersion(), Writer.nullWriter(), start, true);
				bundles.addAll(installed.get(featureId + '_' + unit.feature.getVersion()).bundles);
			} catch (Exception e) {
				progress(Writer.nullWriter(), "Profile " + file + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return bundles;
	}

	public void installFromContextConfigurationUrl() {
		String url = getContextConfigurationUrl();
		if (url != null)
			installFromProfile(url + "provision_profiles"); //$NON-NLS-1$
	}

	public synchronized void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public synchronized String getContextConfigurationUrl() {
		String base = context.getProperty(CONFIGURATION_URL);
		if (contextPath == null || base == null)
			return null;
		return (base.endsWith("/") ? base : base + '/') + contextPath.substring(1) + '/'; //$NON-NLS-1$
	}
}
