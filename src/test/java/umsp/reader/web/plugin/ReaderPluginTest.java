/*
 * Starts one in-process Jetty server under /ctx with three ReaderPlugin servlets, then drives it
 * with raw HTTP/1.0 text through a LocalConnector and parses each answer with Response. /reader
 * has no auth-filter-class parameter, while /open and /closed each take a semicolon-separated list
 * of filter classes. The server is started once before all tests and stopped after them, so
 * servlet state and the static Accept.made counter carry over from test to test.
 */
package umsp.reader.web.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import umsp.reader.web.plugin.resource.PluginResource;
import umsp.reader.web.plugin.tag.BaseTag;

/**
 * Runs ReaderPlugin in Jetty under the context path /ctx, with the project's own web.xml.
 */
public class ReaderPluginTest {
	private static Server server;
	private static LocalConnector connector;

	/**
	 * Counts its instances in a static field that is never reset, so authFilters can tell how many
	 * times the servlets built it.
	 */
	public static class Accept implements IAuthFilter {
		static int made = 0;

		public Accept() {
			made++;
		}//end constructor

		public boolean validate(HttpServletRequest request, ServletContext context) {
			return true;
		}//end method
	}//end class

	/**
	 * On /closed it comes after Accept, and authFilters expects the request to be refused anyway.
	 */
	public static class Refuse implements IAuthFilter {
		public boolean validate(HttpServletRequest request, ServletContext context) {
			return false;
		}//end method
	}//end class

	/**
	 * Exposes BaseTag's getMapperUri so the test can call it on a tag with a mocked page context.
	 */
	static class Tag extends BaseTag {
		private static final long serialVersionUID = 1L;

		String uri() {
			return getMapperUri();
		}//end method
	}//end class

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		connector = new LocalConnector(server);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/ctx");
		context.setResourceBase("src/main/webapp");
		// An init order of zero or more makes Jetty initialize /reader at server start; /open and
		// /closed are initialized on their first request.
		context.addServlet(ReaderPlugin.class, "/reader").setInitOrder(1);
		String name = ReaderPluginTest.class.getName();
		ServletHolder open = context.addServlet(ReaderPlugin.class, "/open");
		// The list mixes a missing class and two classes that are not filters with Accept, plus
		// spaces after the semicolons. Because authFilters expects /open to serve normally, none
		// of these entries may stop the servlet.
		open.setInitParameter("auth-filter-class", "no.such.Filter; java.lang.String; java.lang.Integer;" + name + "$Accept");
		ServletHolder closed = context.addServlet(ReaderPlugin.class, "/closed");
		closed.setInitParameter("auth-filter-class", name + "$Accept;" + name + "$Refuse");
		server.setHandler(context);
		server.start();
	}//end method

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}//end method

	/**
	 * A raw HTTP/1.0 response, split into status, headers and body.
	 */
	private static class Response {
		final int status;
		final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		final String content;

		Response(String raw) {
			// The head ends at the first blank line; without one, indexOf gives -1 and substring
			// throws. For "HTTP/1.1 304 Not Modified" the second token gives status 304. The
			// case-insensitive map lets "ETag" match any casing, and a repeated header keeps its
			// last value.
			int end = raw.indexOf("\r\n\r\n");
			String[] lines = raw.substring(0, end).split("\r\n");
			status = Integer.parseInt(lines[0].split(" ")[1]);
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1).trim());
			}//end for
			content = raw.substring(end + 4);
		}//end constructor
	}//end class

	private static Response send(String method, String uri, String headers) throws Exception {
		// The caller's headers must each end with CRLF; the final CRLF closes the head, and
		// Content-Length 0 means no body is sent.
		return new Response(connector.getResponse(method + " " + uri
				+ " HTTP/1.0\r\nHost: test\r\nContent-Length: 0\r\n" + headers + "\r\n"));
	}//end method

	private static Response get(String query) throws Exception {
		return send("GET", "/ctx/reader" + query, "");
	}//end method

	private static Response assertServed(String query, String contentType, String part) throws Exception {
		Response response = get(query);
		assertEquals(200, response.status);
		// Spaces are dropped so that "text/xml; charset=utf-8" matches the expected
		// "text/xml;charset=utf-8".
		assertEquals(contentType, response.headers.get("Content-Type").replace(" ", ""));
		assertNotNull(response.headers.get("ETag"));
		assertTrue(response.content, response.content.contains(part));
		return response;
	}//end method

	@Test
	public void languageFile() throws Exception {
		assertServed("?lang", "text/xml;charset=utf-8", "<language>");
	}//end method

	@Test
	public void styleFile() throws Exception {
		assertServed("?style", "text/xml;charset=utf-8", "<style>");
	}//end method

	@Test
	public void samplePageGetsReaderUriAndSession() throws Exception {
		Response response = assertServed("?sample", "text/html;charset=utf-8",
				"<script src=\"/ctx/reader?js\"></script>");
		// The ${readerjs} placeholder in the page is replaced with the servlet's own URI, here
		// /ctx/reader.
		assertFalse(response.content.contains("${readerjs}"));
		assertTrue(response.headers.get("Set-Cookie").startsWith("JSESSIONID="));
	}//end method

	@Test
	public void playerScriptStartsWithBaseUri() throws Exception {
		// The script must open with a line that sets the base URI, ending in CRLF.
		String js = assertServed("?js", "application/javascript;charset=utf-8", "function umspReaderPlayer").content;
		assertTrue(js.startsWith("window._umsp_reader_baseuri = \"/ctx/reader\";\r\n"));
	}//end method

	@Test
	public void flashMovies() throws Exception {
		for (String query : new String[] { "?media", "?blank", "?doc" }) {
			// "FWS" is the signature at the start of an uncompressed SWF file.
			assertServed(query, "application/x-shockwave-flash", "FWS");
		}//end for
	}//end method

	@Test
	public void conditionalGetAndReloadAfterChange() throws Exception {
		String etag = get("?sample").headers.get("ETag");
		// Sending back the ETag just received must give 304 with the same ETag, a Content-Type and
		// an empty body.
		Response notModified = send("GET", "/ctx/reader?sample", "If-None-Match: " + etag + "\r\n");
		assertEquals(304, notModified.status);
		assertEquals(etag, notModified.headers.get("ETag"));
		assertNotNull(notModified.headers.get("Content-Type"));
		assertEquals("", notModified.content);

		// a newer modify time on disk makes the servlet reread the file and replace the placeholder again
		File sample = new File(PluginResource.class.getResource("SamplePlayer.html").toURI());
		long modified = sample.lastModified();
		assertTrue(sample.setLastModified(modified + 2000));
		try {
			Response changed = send("GET", "/ctx/reader?sample", "If-None-Match: " + etag + "\r\n");
			assertEquals(200, changed.status);
			assertNotEquals(etag, changed.headers.get("ETag"));
			assertTrue(changed.content.contains("/ctx/reader?js"));
			assertFalse(changed.content.contains("${readerjs}"));
		} finally {
			// The old time is put back so other tests see the file as it was.
			sample.setLastModified(modified);
		}//end finally
	}//end method

	@Test
	public void refusals() throws Exception {
		// An empty query, an unknown keyword and a keyword with a value are all refused.
		for (String query : new String[] { "", "?nothing", "?js=1" }) {
			assertEquals("bad request", get(query).content.trim());
		}//end for
		// Only GET is served; POST with a valid keyword is refused.
		assertEquals("bad request", send("POST", "/ctx/reader?js", "").content.trim());
		// keywords ignore case
		assertTrue(get("?LANG").content.contains("<language>"));
		// an absent resource gives the empty cache that the servlet answers with 404
		assertTrue(PluginResource.findResource("absent.xml", "text/xml").isEmpty());
	}//end method

	@Test
	public void authFilters() throws Exception {
		assertTrue(send("GET", "/ctx/open?lang", "").content.contains("<language>"));
		assertEquals("bad request", send("GET", "/ctx/closed?lang", "").content.trim());
		send("GET", "/ctx/open?style", "");
		// made once for each of the two servlets at init, not for each request
		assertEquals(2, Accept.made);
	}//end method

	@Test
	public void mappingReadFromWebXml() {
		// The mapping is read statically, without a running servlet.
		assertEquals("/reader", ReaderPlugin.getMapperUri());
	}//end method

	@Test
	public void baseTagGivesContextPathAndMapping() {
		ServletContext servletContext = mock(ServletContext.class);
		when(servletContext.getContextPath()).thenReturn("/ctx");
		PageContext pageContext = mock(PageContext.class);
		when(pageContext.getServletContext()).thenReturn(servletContext);
		Tag tag = new Tag();
		tag.setPageContext(pageContext);
		// The tag joins the mocked context path /ctx with the mapping /reader.
		assertEquals("/ctx/reader", tag.uri());
	}//end method
}//end class
