/*
 * Each request gets a fresh servlet, initialised on a mock context, and calls doGet under the path
 * "/live/media" plus the path info. Without a root web application context in the context's
 * attributes, even a plain "/vod" gives 500. Once a root context is set, path info containing ".."
 * segments gives 400, whether they are separated by "/" or by "\".
 */
package com.veldano.media.storage.servlet;

import static org.junit.Assert.assertEquals;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

public class MediaFileListingServletTest {

    /**
     * A fresh servlet per call means each init sees the context's attributes as they are at that
     * moment.
     */
    private MockHttpServletResponse get(MockServletContext context, String pathInfo) throws Exception {
        MediaFileListingServlet servlet = new MediaFileListingServlet();
        servlet.init(new MockServletConfig(context));
        MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/live/media" + pathInfo);
        // The mock request does not work path info out from the URI, so it is set explicitly.
        request.setPathInfo(pathInfo);
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.doGet(request, response);
        return response;
    }

    @Test
    public void refusesParentSegmentsAndAMissingApplicationContext() throws Exception {
        MockServletContext context = new MockServletContext();
        assertEquals(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, get(context, "/vod").getStatus());
        // An empty, never-refreshed GenericWebApplicationContext is enough to get past the 500
        // check.
        context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, new GenericWebApplicationContext(context));
        assertEquals(HttpServletResponse.SC_BAD_REQUEST, get(context, "/vod/../../conf").getStatus());
        // A backslash separator counts as a path separator too, so "..\secret" is refused like
        // "../".
        assertEquals(HttpServletResponse.SC_BAD_REQUEST, get(context, "/..\\secret").getStatus());
    }
}
