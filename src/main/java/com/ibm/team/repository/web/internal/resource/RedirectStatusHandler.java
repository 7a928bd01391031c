package com.ibm.team.repository.web.internal.resource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

/**
 * A {@link IResourceLoaderStatusHandler} that permanently redirects requests
 * carrying extra path info to the servlet path itself, keeping the query string.
 */
public class RedirectStatusHandler implements IResourceLoaderStatusHandler {

	private static final char QUESTION_MARK = '?';

	public boolean checkStatus(HttpServletRequest request, HttpServletResponse response) {
		if (request.getPathInfo() != null) {
			response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
			// Extra path info is dropped but the context path is kept, so /ctx/svc/extra?a=1
			// redirects to /ctx/svc?a=1.
			String redirectedURL = request.getContextPath() + request.getServletPath();
			if (request.getQueryString() != null) {
				redirectedURL += QUESTION_MARK + request.getQueryString();
			}
			// The Location value is a server-relative path with no scheme or host.
			response.setHeader("Location", redirectedURL); //$NON-NLS-1$
			return true;
		}
		// Without path info the response is left untouched.
		return false;
	}

}
