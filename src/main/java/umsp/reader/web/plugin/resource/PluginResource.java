/*
 * Reads a resource stored under this class's package on the classpath into memory and wraps its
 * bytes, timestamp, size and the given content type in a BytesCache. A missing resource or any
 * failure while reading returns a no-argument BytesCache instead.
 */
package umsp.reader.web.plugin.resource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import umsp.reader.web.plugin.BytesCache;

public class PluginResource {
	private static String baseuri;
	
	static {
		Package pkg = PluginResource.class.getPackage();
		if(pkg != null) {
			// Package umsp.reader.web.plugin.resource becomes /umsp/reader/web/plugin/resource/,
			// and the leading slash makes getResource resolve from the classpath root.
			baseuri = String.format("/%s/", pkg.getName().replace(".", "/"));
		}
		else {
			baseuri = "";
		}
	}
	
	public static BytesCache findResource(String resource, String contentType) {
		InputStream inStream = null;
		
		try {
			String path = String.format("%s%s", baseuri, resource);
			URL url = PluginResource.class.getResource(path);
			if(url == null) {
				return new BytesCache();
			}
			
			inStream = url.openStream();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] bytes = new byte[4096];
			int len = 0;
			// Copies in 4096-byte chunks until read reports no more bytes.
			while((len = inStream.read(bytes)) > 0) {
				baos.write(bytes, 0, len);
			}
			
			inStream.close();
			inStream = null;
			
			if("jar".equals(url.getProtocol())) {
				// resources inside a jar take their timestamp and size from the jar itself
				File codeSourceFile = new File(PluginResource.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
				return new BytesCache(baos.toByteArray(), codeSourceFile.lastModified(), codeSourceFile.length(), contentType);
			}
			else {
				// Outside a jar the URL is treated as a filesystem path, and that File goes to
				// BytesCache with the bytes.
				File file = new File(url.toURI().getPath());
				return new BytesCache(file, baos.toByteArray(), contentType);
			}
		}
		catch(Exception e) {
			// any read failure yields an empty cache below
		}
		finally {
			if(inStream != null) {
				try { inStream.close(); } catch (Exception e2) { }
				inStream = null;
			}
		}
		
		return new BytesCache();
	}
}
