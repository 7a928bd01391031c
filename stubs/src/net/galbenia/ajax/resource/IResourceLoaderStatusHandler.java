/*
 * Stand-in for the host's interface of a resource loader's status handler.
 */
package net.galbenia.ajax.resource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IResourceLoaderStatusHandler {

	/**
	 * @return true when the handler has answered the request itself
	 */
	boolean checkStatus(HttpServletRequest request, HttpServletResponse response);
}
