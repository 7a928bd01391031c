package com.ibm.team.repository.web.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Messages shown to clients of the REST API, read from the bundle's messages.properties in the
 * locale of the request.
 */
public class ClientMessages {

	private static final String BUNDLE_NAME = "com.ibm.team.repository.web.internal.messages"; //$NON-NLS-1$

	/**
	 * @param key the message key
	 * @param request the request whose locale selects the message
	 * @return the message, or the key between exclamation marks when it has none
	 */
	public static String getString(String key, HttpServletRequest request) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME, request.getLocale(), ClientMessages.class.getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
