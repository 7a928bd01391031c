/*
 * Drives RedirectStatusHandler.checkStatus with mocked requests and responses. When path info is
 * present, it returns true and answers 301 with a Location made of the context path, the servlet
 * path and the query string if there is one. Without path info it returns false and leaves the
 * response untouched.
 */
package com.ibm.team.repository.web.internal.resource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Job 14: the host asks the handler first; extra path info is redirected to the servlet path.
 */
public class RedirectStatusHandlerTest {

	/**
	 * Every mocked request has context path /ctx and servlet path /svc. Only the path info and the
	 * query vary.
	 */
	private static HttpServletRequest request(String pathInfo, String query) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getContextPath()).thenReturn("/ctx"); //$NON-NLS-1$
		when(request.getServletPath()).thenReturn("/svc"); //$NON-NLS-1$
		when(request.getPathInfo()).thenReturn(pathInfo);
		when(request.getQueryString()).thenReturn(query);
		return request;
	}

	@Test
	public void redirectsExtraPathInfoKeepingTheQuery() {
		HttpServletResponse response = mock(HttpServletResponse.class);
		assertTrue(new RedirectStatusHandler().checkStatus(request("/extra", "a=1"), response)); //$NON-NLS-1$ //$NON-NLS-2$
		verify(response).setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
		// The extra path info is dropped from the Location, while the query is kept after a
		// question mark.
		verify(response).setHeader("Location", "/ctx/svc?a=1"); //$NON-NLS-1$ //$NON-NLS-2$

		response = mock(HttpServletResponse.class);
		assertTrue(new RedirectStatusHandler().checkStatus(request("/extra", null), response)); //$NON-NLS-1$
		// With a null query the Location has no question mark.
		verify(response).setHeader("Location", "/ctx/svc"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void leavesRequestsWithoutPathInfoAlone() {
		HttpServletResponse response = mock(HttpServletResponse.class);
		assertFalse(new RedirectStatusHandler().checkStatus(request(null, "a=1"), response)); //$NON-NLS-1$
		// verifyNoInteractions proves that the handler set no status and no header at all.
		verifyNoInteractions(response);
	}
}
