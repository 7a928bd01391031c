package com.ibm.team.repository.web.internal.provision.restcmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IRestCommand {

	/**
	 * Processes a command request passed into the ProvisionRestServlet.
	 */
	public abstract void processRestCmd(String command, HttpServletRequest request, HttpServletResponse response) throws IOException;

}
