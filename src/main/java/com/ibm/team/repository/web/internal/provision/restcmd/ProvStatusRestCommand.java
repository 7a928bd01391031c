/*
 * Builds one JSON status report of the provisioning state for a request. Request parameters set
 * bits in a mask, and each set bit adds one section to a single JSONObject, which is serialized to
 * the response writer at the end. The sections cover installed and available server-component
 * features, framework bundles that belong to no installed feature, the contents of one feature,
 * the details of one bundle, and the install log. List entries share the id/name/type/icon shape
 * from createItem, and two helpers turn OSGi bundle state codes into a label and an icon name.
 */
package com.ibm.team.repository.web.internal.provision.restcmd;

import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.ProvisionException;
import com.ibm.team.repository.provision.model.Category;
import com.ibm.team.repository.provision.model.Descriptor;
import com.ibm.team.repository.provision.model.DescriptorType;
import com.ibm.team.repository.provision.model.Feature;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Command handler for the REST command
 * 
 */
@SuppressWarnings("deprecation")
public class ProvStatusRestCommand extends AbstractRestCommand implements IRestCommand {

	// Bundle status constants
	private static final String UNKNOWN = "UNKNOWN"; //$NON-NLS-1$
	/**
	 * Text labels for OSGi bundle states; getBundleStateAsString returns them inside the bracketed
	 * state part of a bundle item's name.
	 */
	private static final String STOPPING = "STOPPING"; //$NON-NLS-1$
	private static final String STARTING = "STARTING"; //$NON-NLS-1$
	private static final String RESOLVED = "RESOLVED"; //$NON-NLS-1$
	private static final String INSTALLED_STATE = "INSTALLED"; //$NON-NLS-1$
	private static final String UNINSTALLED = "UNINSTALLED"; //$NON-NLS-1$
	private static final String ACTIVE = "ACTIVE"; //$NON-NLS-1$
	
	// Icon names, JSON keys and parameter names
	private static final String ICON_STOPPING = "iconStopping"; //$NON-NLS-1$
	private static final String ICON_STARTING = "iconStarting"; //$NON-NLS-1$
	private static final String ICON_RESOLVED = "iconResolved"; //$NON-NLS-1$
	private static final String ICON_INSTALLED = "iconInstalled"; //$NON-NLS-1$
	private static final String ICON_ACTIVE = "iconActive"; //$NON-NLS-1$
	private static final String ICON = "icon"; //$NON-NLS-1$
	private static final String TYPE = "type"; //$NON-NLS-1$
	private static final String ID = "id"; //$NON-NLS-1$
	private static final String LOG = "log"; //$NON-NLS-1$
	private static final String LOG_STATUS = "installLogStatus"; //$NON-NLS-1$
	private static final String REQUIRED_BUNDLES = "requiredBundles"; //$NON-NLS-1$
	private static final String BUNDLE_NAME = "bundleName"; //$NON-NLS-1$
	private static final String IMPORTED_PACKAGES = "importedPackages"; //$NON-NLS-1$
	private static final String EXPORTED_PACKAGES = "exportedPackages"; //$NON-NLS-1$
	private static final String PACKAGE_NAME = "packageName"; //$NON-NLS-1$
	private static final String COMMA = ","; //$NON-NLS-1$
	private static final String SERVICES_IN_USE = "servicesInUse"; //$NON-NLS-1$
	private static final String REGISTERED_SERVICES = "registeredServices"; //$NON-NLS-1$
	private static final String SERVICE_NAME = "serviceName"; //$NON-NLS-1$
	private static final String DATAROOT = "dataroot"; //$NON-NLS-1$
	private static final String LOCATION = "location"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String ICON_BUNDLE = "iconBundle"; //$NON-NLS-1$
	private static final String BUNDLE = "bundle"; //$NON-NLS-1$
	private static final String SUB_FEATURE = "subFeature"; //$NON-NLS-1$
	private static final String FEATURE = "feature"; //$NON-NLS-1$
	private static final String STATUS = "bundleStatus"; //$NON-NLS-1$
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final String AVAILABLE_FEATURE = "availableFeature"; //$NON-NLS-1$
	private static final String JAZZ_SERVER_COMPONENT = "Jazz Server Component"; //$NON-NLS-1$
	private static final String ICON_FEATURE_OBJ = "iconFeatureObj"; //$NON-NLS-1$
	private static final String INSTALLED_FEATURE = "installedFeature"; //$NON-NLS-1$
	private static final String ITEMS = "items"; //$NON-NLS-1$
	private static final String CONNECTION_URL = "connectionURL"; //$NON-NLS-1$
	private static final String DISCONNECTED = "disconnected"; //$NON-NLS-1$
	private static final String INSTALL_LOG = "installLog"; //$NON-NLS-1$
	private static final String BUNDLE_ID = "bundleId"; //$NON-NLS-1$
	private static final String VERSION = "version"; //$NON-NLS-1$
	private static final String FEATURE_ID = "featureId"; //$NON-NLS-1$
	private static final String CORE = "core"; //$NON-NLS-1$
	private static final String AVAILABLE = "available"; //$NON-NLS-1$
	private static final String INSTALLED = "installed"; //$NON-NLS-1$

	// Status levels
	private static final int INSTALLED_STATUS = 0x1;
	private static final int AVAILABLE_STATUS = 0x2;
	private static final int CORE_STATUS = 0x4;
	private static final int FEATURE_STATUS = 0x8;
	private static final int BUNDLE_STATUS = 0x10;
	private static final int INSTALL_LOG_STATUS = 0x20;
	/**
	 * The flags are distinct bits, so this sum equals their OR: 1 + 2 + 4 = 7, meaning installed,
	 * available and core. The feature, bundle and install-log sections are never part of the
	 * default.
	 */
	private static final int ALL_STATUS = INSTALLED_STATUS + AVAILABLE_STATUS + CORE_STATUS;
	
	
	// Separator char
	private static final char SEPARATOR = '~';

	/**
	 * @see AbstractRestCommand#AbstractRestCommand(IProvisionService,
	 *      BundleContext, PackageAdmin, HttpServlet)
	 */
	public ProvStatusRestCommand(IProvisionService provisionService,
			BundleContext bundleContext, final PackageAdmin packageAdmin, final HttpServlet servlet) {
		super(provisionService, bundleContext, packageAdmin, servlet);
	}

	/**
	 * Generate an JSON response containing the requested information. 
	 * @see com.ibm.team.repository.web.internal.provision.restcmd.IRestCommand#processRestCmd(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void processRestCmd(String cmdName, HttpServletRequest req,
			HttpServletResponse res) throws IOException {

		// Determine which status levels are requested
		int statusLevel = 0;
		// A flag parameter sets its bit only when its value is "true" in any letter case; a
		// missing parameter or any other value leaves the bit clear.
		String installed = req.getParameter(INSTALLED);
		if (installed != null && installed.equalsIgnoreCase(String.valueOf(true))) {
			statusLevel |= INSTALLED_STATUS;
		}
		String available = req.getParameter(AVAILABLE);
		if (available != null && available.equalsIgnoreCase(String.valueOf(true))) {
			statusLevel |= AVAILABLE_STATUS;
		}
		String core = req.getParameter(CORE);
		if (core != null && core.equalsIgnoreCase(String.valueOf(true))) {
			statusLevel |= CORE_STATUS;
		}
		String featureId = req.getParameter(FEATURE_ID);
		String version = req.getParameter(VERSION);
		// The feature section needs both parameters, because the version is used to strip the
		// version suffix from featureId.
		if (featureId != null && version != null) {
			statusLevel |= FEATURE_STATUS;
		}
		String bundleId = req.getParameter(BUNDLE_ID);
		// Unlike the flags, any value sets this bit, even an empty one; the value is only parsed
		// as a number inside the bundle section.
		if (bundleId != null) {
			statusLevel |= BUNDLE_STATUS;
		}
		String installLog = req.getParameter(INSTALL_LOG);
		if (installLog != null && installLog.equalsIgnoreCase(String.valueOf(true))) {
			statusLevel |= INSTALL_LOG_STATUS;
		}
	
		// Default to all status
		if (statusLevel == 0) {
			// Reached only when no recognized parameter was given, so a request naming just
			// bundleId gets only the bundle section and not the defaults.
			statusLevel = ALL_STATUS;
		}

		// The content type is set before getWriter is called, because under the servlet API a
		// character encoding set after the writer has been obtained has no effect.
		setContentType(req, res);

		Writer w = res.getWriter();
		
		JSONObject status = new JSONObject();
		
		// Put the connection URL on the top level of the response
		String connectionURL = provisionService.getConnectionURL();
		// A null connection URL is reported as the literal "disconnected" so the key is always
		// present at the top level.
		if (connectionURL == null) {
			connectionURL = DISCONNECTED;
		}
		status.put(CONNECTION_URL, connectionURL);
		
		// One try covers every section, so a ProvisionException from any provisioning call skips
		// all later sections. The object built so far is still serialized below.
		try {

			// Installed feature status
			if ((statusLevel & INSTALLED_STATUS) != 0) {
				JSONObject installedStatus = new JSONObject();
				status.put(INSTALLED, installedStatus);
			
				// Get the installed features
				Feature[] installedFeatures = provisionService.getInstalledFeatureList();

				JSONArray featureList = new JSONArray();
				installedStatus.put(ITEMS, featureList);
				for (int i = 0; i < installedFeatures.length ; i++) {
					
					// Only display server components
					if (installedFeatures[i].getCategoryName() != null &&
							installedFeatures[i].getCategoryName().equals(JAZZ_SERVER_COMPONENT)) {
					
						// Example: installed feature "a.b" at version "1.0" gets the id
						// "installed~a.b_1.0". The FEATURE_STATUS section can later parse an id of
						// this form.
						String id = INSTALLED + SEPARATOR + installedFeatures[i].getId() + '_' + installedFeatures[i].getVersion();
						// A null label shows as "null", e.g. "null [1.0.0]".
						JSONObject feature = createItem(id, 
								installedFeatures[i].getLabel() + " [" + installedFeatures[i].getVersion() + "]", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								INSTALLED_FEATURE,
								ICON_FEATURE_OBJ);
						feature.put(FEATURE_ID, installedFeatures[i].getId());
						feature.put(VERSION, installedFeatures[i].getVersion());
						featureList.add(feature);
						
					}
				}
			}
			
			// Available features status
			if ((statusLevel & AVAILABLE_STATUS) != 0) {
				JSONObject availableStatus = new JSONObject();
				status.put(AVAILABLE, availableStatus);
				
				// Find the appropriate category
				Category[] categories = provisionService.getAvailableCategoryList();
				Category serverCategory = null;
				for (int i = 0; i < categories.length; i++) {
					// The first category whose name matches is used, and the search stops there.
					if (categories[i].getName().equals(JAZZ_SERVER_COMPONENT)) {
						serverCategory = categories[i];
						break;
					}
				}
				
				// If no category matches, the "available" object stays empty and has no "items"
				// key at all. The installed section, by contrast, always has an "items" array,
				// even when it is empty.
				if (serverCategory != null) {
					Feature[] availableFeatures = provisionService.getFeaturesForCategory(serverCategory.getName());
					JSONArray featureList = new JSONArray();
					availableStatus.put(ITEMS, featureList);
					for (int i = 0; i < availableFeatures.length ; i++) {
						String id = AVAILABLE + SEPARATOR + availableFeatures[i].getId() + '_' + availableFeatures[i].getVersion();
						// Features that are already installed at this exact id and version are
						// left out, so a feature appears in only one of the two lists.
						if (!provisionService.isFeatureInstalled(availableFeatures[i].getId(), availableFeatures[i].getVersion())) {
							JSONObject feature = createItem(id, 
									availableFeatures[i].getLabel() + " [" + availableFeatures[i].getVersion() + ']', //$NON-NLS-1$
									AVAILABLE_FEATURE,
									ICON_FEATURE_OBJ);
							feature.put(FEATURE_ID, availableFeatures[i].getId());
							feature.put(VERSION, availableFeatures[i].getVersion());
							featureList.add(feature);
						}
					}
				}
			}
			
			// Core bundles status
			if ((statusLevel & CORE_STATUS) != 0) {
				JSONObject coreStatus = new JSONObject();
				status.put(CORE, coreStatus);

				// Holds symbolic names of bundles that belong to installed features; the loop
				// below skips framework bundles whose names are in this list.
				List foundBundles = new ArrayList();
				
				// Get the installed features
				Feature[] installedFeatures = provisionService.getInstalledFeatureList();
	
				for (int i = 0; i < installedFeatures.length ; i++) {
	
					Descriptor[] installedPluginDescriptors = provisionService.getInstalledPluginList(installedFeatures[i].getId(), installedFeatures[i].getVersion());
	
					// Add the bundles with a matching symbolic name
					for (int j = 0; j < installedPluginDescriptors.length; j++) {
						// With a null version range, PackageAdmin returns every bundle with that
						// symbolic name, highest version first, or null when none exists. Only the
						// first one is recorded.
						Bundle[] bundles = packageAdmin.getBundles(installedPluginDescriptors[j].getId(), null);
						if (bundles != null) {
							foundBundles.add(bundles[0].getSymbolicName());
						}
					}
				}
					
				// Get all the installed bundles
				Bundle[] bundles = bundleContext.getBundles();
				
				JSONArray bundleList = new JSONArray();
				coreStatus.put(ITEMS, bundleList);
	
				// Skip the found bundles
				for (int i=0; i < bundles.length ; i++) {
					// The match is by symbolic name only, so any version of a bundle that belongs
					// to a feature is skipped. What remains is listed as a core bundle.
					if (!foundBundles.contains(bundles[i].getSymbolicName())) {
						//Get bundle state and icon
						String bundleVersion = bundles[i].getHeaders().get(Constants.BUNDLE_VERSION);
						if (bundleVersion == null) bundleVersion = EMPTY_STRING;
					
						// Bundle items use the numeric framework bundle id as their id, e.g. "42";
						// that is the form the bundleId parameter expects. The name reads like
						// "org.x [1.0.0] [ACTIVE]".
						JSONObject bundleStatus = createItem(Long.toString(bundles[i].getBundleId()),
								bundles[i].getSymbolicName() + " [" + bundleVersion + "] [" + getBundleStateAsString(bundles[i].getState()) + "]", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
								STATUS,
								getBundleStateIcon(bundles[i].getState()));
						bundleList.add(bundleStatus);
					}
				}		
			}
	
			// Get the bundles of a specific feature
			if ((statusLevel & FEATURE_STATUS) != 0) {
				JSONObject featureStatus = new JSONObject();
				status.put(FEATURE, featureStatus);
	
				JSONArray items = new JSONArray();
				featureStatus.put(ITEMS, items);
	
				// Get the short featureId (stripping off the prefix and the version)
				String shortFeatureId = featureId.substring(featureId.lastIndexOf(SEPARATOR) + 1);
				// Adding the char '_' to the version String gives the String "_1.0", so
				// lastIndexOf searches for a substring here, not a single character.
				shortFeatureId = shortFeatureId.substring(0, shortFeatureId.lastIndexOf('_' + version));
	
				// For installed features, get bundles with the same symbolic name
				if (provisionService.isFeatureInstalled(shortFeatureId, version)) {
					
					Descriptor[] installedPluginDescriptors = provisionService.getInstalledPluginList(shortFeatureId, version);
						
					for (int j = 0; j < installedPluginDescriptors.length; j++) {
	
						// A descriptor that resolves to a bundle in the framework is shown with
						// that bundle's live state. One that does not resolve is shown as a
						// sub-feature that can be expanded.
						Bundle[] bundles = packageAdmin.getBundles(installedPluginDescriptors[j].getId(), null);
						JSONObject bundleStatus = null;
						if (bundles != null) {
							String bundleVersion = bundles[0].getHeaders().get(Constants.BUNDLE_VERSION);
							if (bundleVersion == null) bundleVersion = EMPTY_STRING;
							bundleStatus = createItem(Long.toString(bundles[0].getBundleId()),
								bundles[0].getSymbolicName() + " [" + bundleVersion + "] [" + getBundleStateAsString(bundles[0].getState()) + "]", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
								STATUS,
								getBundleStateIcon(bundles[0].getState()));

						} else {
							// This might be a sub-feature which is not installed.
							bundleStatus = createItem(featureId + SEPARATOR + installedPluginDescriptors[j].getId() + '_' + installedPluginDescriptors[j].getVersion(),
									installedPluginDescriptors[j].getId() + " [" + installedPluginDescriptors[j].getVersion() + "]", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									SUB_FEATURE,
									ICON_FEATURE_OBJ);
							bundleStatus.put(FEATURE_ID, installedPluginDescriptors[j].getId());
							bundleStatus.put(VERSION, installedPluginDescriptors[j].getVersion());	
						}
						items.add(bundleStatus);
					}
					
				// For features not installed, get the bundle names from the feature model
				} else {
					
					Descriptor[] availablePluginDescriptors = provisionService.getAvailablePluginList(shortFeatureId, version);
						
					for (int j = 0; j < availablePluginDescriptors.length; j++) {
	
						// Descriptors of the includes type are nested features. Only these get
						// featureId and version keys, so the client can request their contents
						// next.
						boolean isSubfeature = availablePluginDescriptors[j].getType().equals(DescriptorType.includesDescriptorType);
						String type = isSubfeature ? SUB_FEATURE : BUNDLE;
						String icon = isSubfeature ? ICON_FEATURE_OBJ : ICON_BUNDLE;

						JSONObject bundleDescriptor = createItem(featureId + SEPARATOR + availablePluginDescriptors[j].getId() + '_' + availablePluginDescriptors[j].getVersion(),
							availablePluginDescriptors[j].getId() + " [" + availablePluginDescriptors[j].getVersion() + "]", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							type,
							icon);
						if (isSubfeature) {
							bundleDescriptor.put(FEATURE_ID, availablePluginDescriptors[j].getId());
							bundleDescriptor.put(VERSION, availablePluginDescriptors[j].getVersion());	
						}
						items.add(bundleDescriptor);
					}
				}
			}
			
			// Get the specified bundle's name, location, data root, services, packages and required bundles
			if ((statusLevel & BUNDLE_STATUS) != 0) {
				JSONObject bundleStatus = new JSONObject();
				status.put(STATUS, bundleStatus);
	
				try {
					// A non-numeric bundleId, or one that no installed bundle has, is caught below
					// and leaves the bundleStatus object empty in the response.
					long id = Long.valueOf(bundleId);
					// getBundle returns null for an id that no installed bundle has. Throwing here
					// sends that case to the same catch as a malformed number.
					Bundle bundle = bundleContext.getBundle(id);
					if (bundle == null) throw new IllegalArgumentException(bundleId);
					bundleStatus.put(NAME, bundle.getSymbolicName());
					bundleStatus.put(LOCATION, bundle.getLocation());

					// OSGi gives a bundle a context only while it is starting, active or stopping.
					// In any other state the data root is reported as an empty string.
					BundleContext bc = bundle.getBundleContext();
					if (bc != null) {
						// Asking for the empty file name gives the root of the bundle's persistent
						// data area. The framework returns null when it has no file system
						// support.
						File dataFile = bc.getDataFile(EMPTY_STRING);
						if (dataFile != null) {
							bundleStatus.put(DATAROOT, dataFile.getPath());
						} else {
							bundleStatus.put(DATAROOT, EMPTY_STRING);
						}
					} else {
						bundleStatus.put(DATAROOT, EMPTY_STRING);
					}

					// Get registered services
					JSONArray registeredServices = new JSONArray();
					// Returns null when the bundle has registered no services. In that case an
					// empty array is still put below.
					ServiceReference[] srs = bundle.getRegisteredServices();
					if (srs != null) {
						// The TreeSet removes duplicate class names and sorts them. A service
						// registered under several interfaces adds each of its names.
						Set set = new TreeSet();
						for (int i = 0; i < srs.length; i++) {
							// The objectClass property holds every class or interface name the
							// service was registered under.
							String[] objectClass = (String[]) srs[i].getProperty(Constants.OBJECTCLASS);
							for (int j = 0; j < objectClass.length; j++) {
								if (!set.contains(objectClass[j])) {
									set.add(objectClass[j]);
								}
							}
						}
						
						// Iterate over the class names
						Iterator itr = set.iterator();
						while (itr.hasNext()) {
							String service = (String) itr.next();
							JSONObject registeredService = new JSONObject();
							registeredService.put(SERVICE_NAME, service);
							registeredServices.add(registeredService);
						}
					}
						
					bundleStatus.put(REGISTERED_SERVICES, registeredServices);
			
					// Get services in use
					JSONArray servicesInUse = new JSONArray();
					// Services this bundle currently holds from the registry, again null when
					// there are none. They are reduced to sorted, unique class names as above.
					ServiceReference[] siu = bundle.getServicesInUse();
					if (siu != null) {
						Set set = new TreeSet();
						for (int i = 0; i < siu.length; i++) {
							String[] objectClass = (String[]) siu[i].getProperty(Constants.OBJECTCLASS);
							for (int j = 0; j < objectClass.length; j++) {
								if (!set.contains(objectClass[j])) {
									set.add(objectClass[j]);
								}
							}
						}
						
						// Iterate over the class names
						Iterator itr = set.iterator();
						while (itr.hasNext()) {
							String service = (String) itr.next();
							JSONObject serviceInUse = new JSONObject();
							serviceInUse.put(SERVICE_NAME, service);
							servicesInUse.add(serviceInUse);
						}
					}
					
					bundleStatus.put(SERVICES_IN_USE, servicesInUse);
			
					// Get exported packages
					JSONArray exportedPackages = new JSONArray();
					String eps = bundle.getHeaders().get(Constants.EXPORT_PACKAGE);
					if (eps != null) {
						// Each comma-separated token of the manifest header becomes one entry as
						// raw text, e.g. "org.foo;version=1.0". Any attributes or directives stay
						// inside the token.
						StringTokenizer st = new StringTokenizer(eps, COMMA);
						while (st.hasMoreTokens()) {
							String ep = st.nextToken();
							JSONObject exportedPackage = new JSONObject();
							exportedPackage.put(PACKAGE_NAME, ep);
							exportedPackages.add(exportedPackage);
						}
				   }
					
					bundleStatus.put(EXPORTED_PACKAGES, exportedPackages);
		
					// Get imported packages
					JSONArray importedPackages = new JSONArray();
					String ips = bundle.getHeaders().get(Constants.IMPORT_PACKAGE);
					if (ips != null) {
						StringTokenizer st = new StringTokenizer(ips, COMMA);
						while (st.hasMoreTokens()) {
							String ip = st.nextToken();
							JSONObject importedPackage = new JSONObject();
							importedPackage.put(PACKAGE_NAME, ip);
							importedPackages.add(importedPackage);
						}
					}
					
					bundleStatus.put(IMPORTED_PACKAGES, importedPackages);
		
					// Get required bundles
					JSONArray requiredBundles = new JSONArray();
					String rbs = bundle.getHeaders().get(Constants.REQUIRE_BUNDLE);
					if (rbs != null) {
						StringTokenizer st = new StringTokenizer(rbs, COMMA);
						while (st.hasMoreTokens()) {
							String rb = st.nextToken();
							JSONObject requiredBundle = new JSONObject();
							requiredBundle.put(BUNDLE_NAME, rb);
							requiredBundles.add(requiredBundle);
						}
					}
					
					bundleStatus.put(REQUIRED_BUNDLES, requiredBundles);
					
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			
			// Get the install log status
			if ((statusLevel & INSTALL_LOG_STATUS) != 0) {
				JSONObject installLogStatus = new JSONObject();
				status.put(LOG_STATUS, installLogStatus);
			
				// The install log is put as the provisioning service returns it, under "log".
				installLogStatus.put(LOG, provisionService.getInstallLog());
				
			}
		
		} catch (ProvisionException e) {
			// The stack trace only goes to standard error. The client still receives the sections
			// built before the failure and no error indication.
			e.printStackTrace();
		}
		status.serialize(w, true);
	}
	
	/**
	 * Convenience method to construct a JSON object with the specified properties.
	 * 
	 * @param id
	 * @param name
	 * @param type
	 * @param icon
	 * @return the JSON object
	 */
	private JSONObject createItem(String id, String name, String type, String icon) {
		// Every list entry shares these four keys. Callers add featureId and version only to
		// entries that the client can expand into a feature.
		JSONObject item = new JSONObject();
		item.put(ID, id);
		item.put(NAME, name);
		item.put(TYPE, type);
		item.put(ICON, icon);
		
		return item;
	}
	
	/**
	 * Convenience method to map a bundle state to an icon name.
	 * 
	 * @param state
	 * @return the icon name
	 */
	private String getBundleStateIcon(int state) {
		
		//Get bundle state and icon
		String icon = EMPTY_STRING;
		// UNINSTALLED and any unknown state both fall to the default here, because there is no
		// uninstalled icon.
		switch (state) {
			case Bundle.INSTALLED:
				icon = ICON_INSTALLED;
				break;
			case Bundle.RESOLVED:
				icon = ICON_RESOLVED;
				break;
			case Bundle.STARTING:
				icon = ICON_STARTING;
				break;
			case Bundle.STOPPING:
				icon = ICON_STOPPING;
				break;
			case Bundle.ACTIVE:
				icon = ICON_ACTIVE;
				break;
			default:
				icon = ICON_BUNDLE;
				break;
		}
		return icon;
	}

	/**
	 * Convenience method to map a bundle state to a value.
	 * 
	 * @param state
	 * @return the value
	 */
	private String getBundleStateAsString(int state) {
		// Maps the six OSGi states to labels, and any other code to "UNKNOWN".
		String stateAsString = EMPTY_STRING;
		switch (state) {
			case Bundle.UNINSTALLED:
				stateAsString = UNINSTALLED;
				break;
			case Bundle.INSTALLED:
				stateAsString = INSTALLED_STATE;
				break;
			case Bundle.RESOLVED:
				stateAsString = RESOLVED;
				break;
			case Bundle.STARTING:
				stateAsString = STARTING;
				break;
			case Bundle.STOPPING:
				stateAsString = STOPPING;
				break;
			case Bundle.ACTIVE:
				stateAsString = ACTIVE;
				break;
			default:
				stateAsString = UNKNOWN;
				break;
		}
		return stateAsString;
	}

}
