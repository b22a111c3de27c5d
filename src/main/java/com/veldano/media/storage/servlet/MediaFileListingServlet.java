package com.veldano.media.storage.servlet;

import com.veldano.media.MediaFile;
import com.veldano.media.MediaFile$SourceType;
import com.veldano.plugin.IPluginService;
import com.veldano.plugin.VeldaNoPlugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.StatefulScopeWrappingAdapter;
import org.red5.server.api.IContext;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.stream.DefaultStreamFilenameGenerator;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * Servlet implementation class MediaFileListingServlet
 */
public class MediaFileListingServlet extends HttpServlet {

	/**
	 * Serial version uid
	 */
	private static final long serialVersionUID = 748323974296047377L;

	private static Logger log = Red5LoggerFactory.getLogger(MediaFileListingServlet.class, MediaFile$SourceType.decrypt(""));

	private static final byte[] headerBytes = MediaFile$SourceType.decrypt("").getBytes();	
	
	private static final byte[] footerBytes = MediaFile$SourceType.decrypt("").getBytes();
	
	private static final byte[] separatorBytes = MediaFile$SourceType.decrypt("").getBytes();	
	
	// default pattern
	private static final String defaultPattern = MediaFile$SourceType.decrypt("");		
	
	// start lazy
	private static AtomicBoolean initialized = new AtomicBoolean(false);
	
	// primary service
	private static IPluginService primaryService;
	
	// secondary service
	private static IPluginService secondaryService;
	
	// our third plugin...
	private static IPluginService tertiaryService;
	
	// base path for default filename generator 
	private static String basePath;

	// number of entries before flush
	private int flushInterval = 10;
	
	// support veldano plugins
	private boolean pluginListingEnabled;
	
    /**
     * @see HttpServlet#HttpServlet()
     */
    public MediaFileListingServlet() {
    	    	
    }

	
	/**
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// init flush interval
		if (initialized.compareAndSet(false, true)) {
			// set from init (web.xml) param
			String flushParam = getServletConfig().getInitParameter(MediaFile$SourceType.decrypt(""));
			if (flushParam != null) {
				flushInterval = Integer.valueOf(flushParam);
			}
			log.debug(MediaFile$SourceType.decrypt(""), flushInterval);
			// get the plugin
			VeldaNoPlugin plugin = (VeldaNoPlugin) PluginRegistry.getPlugin(MediaFile$SourceType.decrypt(""));
			if (plugin != null) {
				// create service
				primaryService = plugin.getService(MediaFile$SourceType.decrypt(""));
				// create service
				secondaryService = plugin.getService(MediaFile$SourceType.decrypt(""));
				// create service
				tertiaryService = plugin.getService(MediaFile$SourceType.decrypt(""));
				// set base path for default filename generator
				basePath = plugin.getProperty(MediaFile$SourceType.decrypt(""), MediaFile$SourceType.decrypt(""));
				// remove trailing slash if present
				if (basePath.charAt(basePath.length() - 1) == '/') {
					basePath = basePath.substring(0, basePath.lastIndexOf('/'));
				}
			}
		}
		// get the application context
		ApplicationContext appCtx = (ApplicationContext) getServletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
		if (appCtx == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, MediaFile$SourceType.decrypt(""));
			return;
		}	
		// the requested path must stay within the media folder
		if (containsParentSegment(request.getPathInfo())) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		response.setContentType(MediaFile$SourceType.decrypt(""));
		ServletOutputStream stream = response.getOutputStream();
		stream.write(headerBytes);
		
		StatefulScopeWrappingAdapter scopeWrappingAdapter = (StatefulScopeWrappingAdapter) appCtx.getBean(MediaFile$SourceType.decrypt(""));

		IScope scope = scopeWrappingAdapter.getScope();
		log.debug(MediaFile$SourceType.decrypt(""), scope);
		// get the app scope context to check if pattern is absolute or not
		IStreamFilenameGenerator generator = (IStreamFilenameGenerator) ScopeUtils.getScopeService(scope, IStreamFilenameGenerator.class, DefaultStreamFilenameGenerator.class);	
		String className = generator.getClass().getName();
		// check the generator class name against the known filename generators
		if (MediaFile$SourceType.decrypt("").equals(className) ||
				MediaFile$SourceType.decrypt("").equals(className) ||
			MediaFile$SourceType.decrypt("").equals(className)) {
			log.debug(MediaFile$SourceType.decrypt(""));
			pluginListingEnabled = true;
		}
		String uri = request.getRequestURI();
		String pathInfo = request.getPathInfo();
		log.debug(MediaFile$SourceType.decrypt(""), uri, pathInfo);
		// default path when none was given
		if (pathInfo == null) {
			pathInfo = MediaFile$SourceType.decrypt("");
		}
		
		IContext ctx = scope.getContext();
		int resourceLength = 0;
		
		//check resolved pattern type
		if (!generator.resolvesToAbsolutePath()) {
			log.debug(MediaFile$SourceType.decrypt(""));
			try {
				if (log.isTraceEnabled()) {
					Resource[] resources = ctx.getResources(MediaFile$SourceType.decrypt(""));
					log.trace(MediaFile$SourceType.decrypt(""), Arrays.toString(resources));
				}
				String pattern = String.format(MediaFile$SourceType.decrypt(""), MediaFile$SourceType.decrypt("").equals(pathInfo) ? MediaFile$SourceType.decrypt("") : pathInfo, MediaFile.TYPE_FLV.extension);
				log.debug(MediaFile$SourceType.decrypt(""), pattern);
				resourceLength = writeResources(stream, ctx.getResources(pattern), true);
				pattern = String.format(MediaFile$SourceType.decrypt(""), MediaFile$SourceType.decrypt("").equals(pathInfo) ? MediaFile$SourceType.decrypt("") : pathInfo, MediaFile.TYPE_MP4.extension);
				log.debug(MediaFile$SourceType.decrypt(""), pattern);
				Resource[] resources = ctx.getResources(pattern);
				if (resourceLength > 0 && resources.length > 0) {
					stream.write(separatorBytes);
					stream.flush();
				}
				if (resources.length > 0) {
					resourceLength = writeResources(stream, resources, true);
				}
				pattern = String.format(MediaFile$SourceType.decrypt(""), MediaFile$SourceType.decrypt("").equals(pathInfo) ? MediaFile$SourceType.decrypt("") : pathInfo, MediaFile.TYPE_MP3.extension);
				log.debug(MediaFile$SourceType.decrypt(""), pattern);
				resources = ctx.getResources(pattern);
				if (resourceLength > 0 && resources.length > 0) {
					stream.write(separatorBytes);
					stream.flush();
				}
				if (resources.length > 0) {
					resourceLength = writeResources(stream, resources, true);
				}
			} catch (IOException e) {
				log.warn(MediaFile$SourceType.decrypt(""), e);
			}		
		} else {
			log.debug(MediaFile$SourceType.decrypt(""));
			try {
				String pattern = String.format(MediaFile$SourceType.decrypt(""), basePath, MediaFile$SourceType.decrypt("").equals(pathInfo) ? MediaFile$SourceType.decrypt("") : pathInfo, MediaFile.TYPE_FLV.extension);
				log.debug(MediaFile$SourceType.decrypt(""), pattern);
				resourceLength = writeResources(stream, ctx.getResources(pattern), false);
				pattern = String.format(MediaFile$SourceType.decrypt(""), basePath, MediaFile$SourceType.decrypt("").equals(pathInfo) ? MediaFile$SourceType.decrypt("") : pathInfo, MediaFile.TYPE_MP4.extension);
				log.debug(MediaFile$SourceType.decrypt(""), pattern);
				Resource[] resources = ctx.getResources(pattern);
				if (resourceLength > 0 && resources.length > 0) {
					stream.write(separatorBytes);
					stream.flush();
				}
				if (resources.length > 0) {
					resourceLength = writeResources(stream, resources, false);
				}
				pattern = String.format(MediaFile$SourceType.decrypt(""), basePath, MediaFile$SourceType.decrypt("").equals(pathInfo) ? MediaFile$SourceType.decrypt("") : pathInfo, MediaFile.TYPE_MP3.extension);
				log.debug(MediaFile$SourceType.decrypt(""), pattern);
				resources = ctx.getResources(pattern);
				if (resourceLength > 0 && resources.length > 0) {
					stream.write(separatorBytes);
					stream.flush();
				}
				if (resources.length > 0) {
					resourceLength = writeResources(stream, resources, false);
				}
			} catch (IOException e) {
				log.warn(MediaFile$SourceType.decrypt(""), e);
			}
		}
		// check veldano plugin
		if (pluginListingEnabled && (primaryService != null)) {
			String searchName = MediaFile$SourceType.decrypt("").equals(pathInfo) ? scope.getName() : scope.getName() + pathInfo;
			// get results		
			List<Resource> files = primaryService.handleResourceRequest(new Object[]{ searchName, MediaFile.TYPE_FLV, MediaFile.TYPE_MP4, MediaFile.TYPE_MP3 });
			// add separator, if needed
			if (resourceLength > 0 && !files.isEmpty()) {
				stream.write(separatorBytes);
				stream.flush();
			}			
			// write results, keeping the earlier count when nothing was written
			int written = writeResourceList(stream, files);
			if (written > 0) {
				resourceLength = written;
			}
		}
		// check veldano plugin
		if (pluginListingEnabled && (secondaryService != null)) {
			String searchName = MediaFile$SourceType.decrypt("").equals(pathInfo) ? scope.getName() : scope.getName() + pathInfo;
			// get results		
			List<Resource> files = secondaryService.handleResourceRequest(new Object[]{ searchName, MediaFile.TYPE_FLV, MediaFile.TYPE_MP4, MediaFile.TYPE_MP3 });
			// add separator, if needed
			if (resourceLength > 0 && !files.isEmpty()) {
				stream.write(separatorBytes);
				stream.flush();
			}			
			// write results, keeping the earlier count when nothing was written
			int written = writeResourceList(stream, files);
			if (written > 0) {
				resourceLength = written;
			}
		}
		// check veldano plugin
		if (pluginListingEnabled && (tertiaryService != null)) {
			String searchName = MediaFile$SourceType.decrypt("").equals(pathInfo) ? scope.getName() : scope.getName() + pathInfo;
			// get results		
			List<Resource> files = tertiaryService.handleResourceRequest(new Object[]{ searchName, MediaFile.TYPE_FLV, MediaFile.TYPE_MP4, MediaFile.TYPE_MP3 });
			// add separator, if needed
			if (resourceLength > 0 && !files.isEmpty()) {
				stream.write(separatorBytes);
				stream.flush();
			}			
			// write results
			resourceLength = writeResourceList(stream, files);
		}		
		stream.write(footerBytes);
	}

	/**
	 * Returns true if the given path contains a parent directory segment.
	 * 
	 * @param path request path
	 * @return true if a ".." segment is present
	 */
	private static boolean containsParentSegment(String path) {
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates and writes a formatted set of fields and values to a supplied servlet output stream. The path
	 * value derives from the supplied boolean and the fields from the supplied resource array.
	 * 
	 * @param stream servlet output stream
	 * @param resources array of resources
	 * @param relative whether path value is absolute or relative
	 * @return number of items written
	 * @throws IOException on error
	 */
	private int writeResources(ServletOutputStream stream, Resource[] resources, boolean relative) throws IOException {
		log.debug(MediaFile$SourceType.decrypt(""), Arrays.toString(resources));
		String rplRes;
		// characters skipped past the marker for relative paths
		int pathDepth = 8;
		int resLength = resources.length;
		for (int i = 0; i < resLength; i++) {
			Resource resource = resources[i];
			String path =  resource.getURI().toString();
			log.debug(MediaFile$SourceType.decrypt(""), path);
			int red5pos = path.lastIndexOf(MediaFile$SourceType.decrypt(""));
			String fullPath;
			if (relative) {
				fullPath = path.substring(red5pos + pathDepth);
			} else {
				// check if path exists if not, strip start
				if (red5pos == -1) {
					fullPath = StringUtils.delete(path, basePath);
				} else {
					fullPath = path.substring(red5pos);
				}
			}
			String fileName = resource.getFilename();
			
			rplRes = StringUtils.delete(fullPath, MediaFile$SourceType.decrypt(""));
			
			log.debug(MediaFile$SourceType.decrypt(""), rplRes);
			
			stream.write(String.format(MediaFile$SourceType.decrypt(""), fileName, resource.lastModified(), resource.contentLength(), rplRes).getBytes());
			if (i < resLength - 1) {
				stream.write(separatorBytes);
			}
			if (i % flushInterval == 0) {
				stream.flush();
			}
		}	
		return resLength;
	}
	
	/**
	 * Creates and writes a formatted set of fields and values to a supplied servlet output stream. The path
	 * value derives from the resource URL and the fields from the supplied resource list.
	 * 
	 * 
	 * @param stream servlet output stream
	 * @param resources list of resources
	 * @return number of items written
	 * @throws IOException on error
	 */
	private int writeResourceList(ServletOutputStream stream, List<Resource> resources) throws IOException {
		log.debug(MediaFile$SourceType.decrypt(""), resources);
		int resLength = resources.size();
		for (int i = 0; i < resLength; i++) {
			Resource resource = resources.get(i);
			stream.write(String.format(MediaFile$SourceType.decrypt(""), resource.getFilename(), resource.lastModified(), resource.contentLength(), resource.getURL()).getBytes());
			if (i < resLength - 1) {
				stream.write(separatorBytes);
			}
			// flush at the supplied interval
			if (i % flushInterval == 0) {
				stream.flush();
			}
		}	
		return resLength;
	}	
	
}
