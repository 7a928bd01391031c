package com.ibm.team.repository.web.internal.provision.restcmd;

import com.ibm.team.repository.provision.IProvisionService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * The REST commands of the ProvisionRestServlet, each created once and named after its class less
 * RestCommand, first letter lower case.
 */
public class RestCommandRegistry {

	private Map<String, IRestCommand> commands = new HashMap<String, IRestCommand>();

	public RestCommandRegistry(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
		commands.put("checkConnection", new CheckConnectionRestCommand(provisionService, bundleContext, packageAdmin, servlet)); //$NON-NLS-1$
		commands.put("checkForRepository", new CheckForRepositoryRestCommand(provisionService, bundleContext, packageAdmin, servlet)); //$NON-NLS-1$
		commands.put("connect", new ConnectRestCommand(provisionService, bundleContext, packageAdmin, servlet)); //$NON-NLS-1$
		commands.put("disconnect", new DisconnectRestCommand(provisionService, bundleContext, packageAdmin, servlet)); //$NON-NLS-1$
		commands.put("installFeature", new InstallFeatureRestCommand(provisionService, bundleContext, packageAdmin, servlet)); //$NON-NLS-1$
		commands.put("provStatus", new ProvStatusRestCommand(provisionService, bundleContext, packageAdmin, servlet)); //$NON-NLS-1$
		commands.put("reloadLogSettings", new ReloadLogSettingsRestCommand(provisionService, bundleContext, packageAdmin, servlet)); //$NON-NLS-1$
		commands.put("removeAll", new RemoveAllRestCommand(provisionService, bundleContext, packageAdmin, servlet)); //$NON-NLS-1$
		commands.put("updateFeature", new UpdateFeatureRestCommand(provisionService, bundleContext, packageAdmin, servlet)); //$NON-NLS-1$
	}

	/**
	 * @param command the command name, the servlet's path info without its leading slash
	 * @return the command's processor, or null when there is no such command
	 */
	public IRestCommand lookupCmd(String command) {
		return commands.get(command);
	}
}
