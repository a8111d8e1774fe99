package umsp.reader.web.plugin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import umsp.reader.web.plugin.resource.PluginResource;

/**
 * reader static js and swf resources plugin
 * 
 */
public class ReaderPlugin extends HttpServlet {
	private static final long serialVersionUID = 5777580676618535443L;
	private static final String errmsg = "bad request";

	/**
	 * Each pattern matches only a whole query string equal to the keyword, ignoring case, so "?JS"
	 * is served but "?js=1" is not.
	 */
	private static final Pattern reg_lang = Pattern.compile("^lang$",
			Pattern.CASE_INSENSITIVE), reg_style = Pattern.compile("^style$",
			Pattern.CASE_INSENSITIVE), reg_sample = Pattern.compile("^sample$",
			Pattern.CASE_INSENSITIVE)
	, reg_js = Pattern.compile("^js$", Pattern.CASE_INSENSITIVE)	 	
	, reg_media = Pattern.compile("^media$",Pattern.CASE_INSENSITIVE), 
	reg_blank = Pattern.compile("^blank$", Pattern.CASE_INSENSITIVE),
	reg_doc = Pattern.compile("^doc$", Pattern.CASE_INSENSITIVE);

	/**
	 * Stays null when no filter is configured or none could be built, and doGet then skips
	 * authorization.
	 */
	private List<IAuthFilter> aflist = null;

	/**
	 * Static and set from web.xml during init; it stays null when no mapping for this servlet is
	 * found.
	 */
	private static String mapperUri = null;

	public static String getMapperUri() {
		return mapperUri;
	}// end method

	private ServletContext application;

	private volatile BytesCache sampleCache = null;
    private BytesCache langCache = null;
    private BytesCache styleCache = null;
    private BytesCache mediaCache = null;
    private BytesCache blankCache = null;
    private BytesCache docCache = null;
    private volatile BytesCache jsCache = null;

    /**
     * Each resource is loaded on first request and afterwards only reloaded when its file changes.
     */
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

		if (aflist != null) {
			for (IAuthFilter af : aflist) {
				if (!af.validate(request, application)) {
					response.getWriter().println(errmsg);
					return;
				}//end if 
			}//end for
		}//end if 

		String queryString = request.getQueryString();

		if (queryString == null) {
			response.getWriter().println(errmsg);
			return;
		}//end if 
		BytesCache bytesCache = null;
		if (reg_lang.matcher(queryString).find()) {
			if (langCache == null) {
				langCache = PluginResource.findResource("language.xml",
						"text/xml; charset=utf-8");
			}//end if 
			bytesCache = langCache;
			bytesCache.updateETag();
		} else if (reg_style.matcher(queryString).find()) {
			if (styleCache == null) {
				styleCache = PluginResource.findResource("style.xml",
						"text/xml; charset=utf-8");
			}//end if
			bytesCache = styleCache;
			bytesCache.updateETag();
		} else if (reg_sample.matcher(queryString).find()) {
			if (sampleCache == null) {
				BytesCache loaded = PluginResource.findResource("SamplePlayer.html",
						"text/html; charset=utf-8");
				// The placeholder is replaced once on first load, before other requests see the
				// cache, because the cached bytes hold the substituted text afterwards.
				if (!loaded.isEmpty()) {
					String html = new String(loaded.getBytes(), "utf-8");
					html = html.replace("${readerjs}", getResourceUri());
					loaded.updateBytes(html.getBytes("utf-8"));
				}//end if 
				sampleCache = loaded;
			}//end if 
			// Creates a session for the sample page if none exists yet.
			request.getSession();
			bytesCache = sampleCache;
			// After a reload the bytes hold the raw file again, so the placeholder has to be
			// replaced again, under the cache's lock, which getBytes waits for.
			synchronized (bytesCache) {
				if (bytesCache.updateETag()) {
					String html = new String(sampleCache.getBytes(), "utf-8");
					sampleCache.updateBytes(html.replace(
							"${readerjs}", getResourceUri()).getBytes("utf-8"));
				}//end if 
			}//end synchronized
		} else if (reg_js.matcher(queryString).find()) {
			if (jsCache == null) {
				BytesCache loaded = PluginResource.findResource("umsp-player.js",
						"application/javascript; charset=utf-8");
				
				// The prefix is computed only on first load, before other requests see the cache,
				// and stays as it is after later reloads.
				if (!loaded.isEmpty()) {
					// The prefix uses the platform default charset.
					loaded.setPreBytes(String.format(
							"window._umsp_reader_baseuri = \"%s\";\r\n", getResourceUri()).getBytes());
				}//end if 
				jsCache = loaded;
			}//end if 
			bytesCache =  jsCache;
			bytesCache.updateETag();
		} else if (reg_media.matcher(queryString).find()) {
			if (mediaCache == null) {
				mediaCache = PluginResource.findResource("MediaPlayer.swf",
						"application/x-shockwave-flash");
			}//end if  
			bytesCache = mediaCache;
			bytesCache.updateETag();
		} else if (reg_blank.matcher(queryString).find()) {
			if (blankCache == null) {
				blankCache = PluginResource.findResource("BlankCover.swf",
						"application/x-shockwave-flash");
			}//end if
			bytesCache = blankCache;
			bytesCache.updateETag();
		} else if (reg_doc.matcher(queryString).find()) {
			if (docCache == null) {
				docCache = PluginResource.findResource("DReader.swf",
						"application/x-shockwave-flash");
			}//end if			 
			bytesCache = docCache;
			bytesCache.updateETag();
		}//end if 
		// No keyword matched the query string.
		if (bytesCache == null) {
			response.getWriter().println(errmsg);
			return;
		}//end if 
		// Resource found nothing to serve; answered with status 404.
		if (bytesCache.isEmpty()) {
			response404(response);
			return;
		}//end if
		String ifNoneMatch = request.getHeader("If-None-Match");
		// A null header never matches, so clients without a cached copy get the full content.
		if (bytesCache.getETag().equalsIgnoreCase(ifNoneMatch)) {
			response304(bytesCache, response);
			return;
		}//end if 
		responseContent(bytesCache, response);
	}// end method

	/**
	 * The context path and mapping are joined directly; with no mapping found the result ends in
	 * "null".
	 */
	private String getResourceUri(){
    	return String.format( "%s%s", application.getContextPath(), getMapperUri() );
    }//end method 
    
	private void responseContent(BytesCache bytesCache,
			HttpServletResponse response) throws ServletException, IOException {
		response.setHeader("ETag", bytesCache.getETag());
		response.setHeader("Content-Type", bytesCache.getContentType());
		OutputStream ous = response.getOutputStream();
		// The prefix is written before the file bytes and is not counted in the ETag.
		if(bytesCache.hasPreBytes()){
			ous.write(bytesCache.getPreBytes());			
			ous.write(bytesCache.getBytes());
		}else{			
			ous.write(bytesCache.getBytes());		
		}//end if 
	}// end method

	/**
	 * Sends no body, only the status and the headers the client compares against.
	 */
	private void response304(BytesCache bytesCache,
			HttpServletResponse response) throws ServletException, IOException {
		response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		response.setHeader("ETag", bytesCache.getETag());
		response.setHeader("Content-Type", bytesCache.getContentType());
	}// end method

	private void response404(HttpServletResponse response)
			throws ServletException, IOException {
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	}// end method

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		response.getWriter().println(errmsg);
	}// doPost

	public void init(ServletConfig config) throws ServletException {
		application = config.getServletContext();
		String afcs = config.getInitParameter("auth-filter-class");

		if (afcs != null) {
			afcs = afcs.trim();
			if (afcs.length() > 0) {
				// Class names are separated by semicolons; blank entries and classes that fail to
				// load are skipped.
				String[] arr = afcs.split(";");
				for (String afc : arr) {
					if (afc != null) {
						afc = afc.trim();
						if (afc.length() >= 1) {
							IAuthFilter af = makeInstance(afc);
							if (af != null) {
								if (aflist == null) {
									aflist = new ArrayList<IAuthFilter>();
								}//end if 
								aflist.add(af);
							}//end if 
						}//end if
					}//end if
				}// end for
			}//end if 
		}//end if 

		// getRealPath can return null, for example when the application is not unpacked; the
		// mapping is then not read.
		String webxml = application.getRealPath("/WEB-INF/web.xml");
		if (webxml != null) {
			File xmlfile = new File(webxml);
			if (xmlfile.isFile() && xmlfile.canRead()) {
				parseWebxml(xmlfile);
			}//end if 
		}//end if 
	}// end init

	private void parseWebxml(File xmlfile) {
		String pluginClassName = getClass().getName();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			// no external entities or DTDs are loaded
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = dbf.newDocumentBuilder().parse(xmlfile);
			Element root = document.getDocumentElement();
			// Looks for a servlet-class equal to this class's name and takes the servlet-name
			// element just before it.
			NodeList sclist = root.getElementsByTagName("servlet-class");
			if (sclist == null) {
				return;
			}//end if 
			int i = 0, count = sclist.getLength();
			if (count < 1) {
				return;
			}//end if
			String servletClassName, pluginServletName = null;
			Node servletNameNode = null, parentNode = null, servletClassNode = null;
			for (; i < count; i++) {
				servletClassNode = sclist.item(i);
				servletClassName = servletClassNode.getTextContent();
				if (servletClassName == null) {
					continue;
				}//end if 
				servletClassName = servletClassName.trim();		
				if (!pluginClassName.equals(servletClassName)) {
					continue;
				}//end if
				parentNode = servletClassNode.getParentNode();				
				if (!"servlet".equals(parentNode.getNodeName())) {
					continue;
				}//end if 
				servletNameNode = findPreviousSiblingElement(servletClassNode);
				if (servletNameNode == null) {
					continue;
				}//end if
				String svrname = servletNameNode.getTextContent();
				if (svrname == null) {
					continue;
				}//end if 
				svrname = svrname.trim();
				if(svrname.length() >= 1){
					pluginServletName = svrname;
					break;
				}//end if 			 
			}//end for
			if (pluginServletName == null) {
				return;
			}//end if 
			// Stops at the first servlet-mapping whose name matches and whose pattern is not
			// blank.
			NodeList smlist = root.getElementsByTagName("servlet-mapping");
			if (smlist == null) {
				return;
			}//end if 
			count = smlist.getLength();
			for (i =0; i < count; i++) {
				if(matchPluginMapping(smlist.item(i), pluginServletName)){
					break;
				}//end if
			}//end for 
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}// end catch
	}// end method

	/**
	 * Expects servlet-name to be the first element in the mapping and the url-pattern to be the
	 * element right after it.
	 */
	private boolean matchPluginMapping(Node servletMapNode, String pluginServletName){
		Node firstChild = servletMapNode.getFirstChild();
		if(firstChild == null){
			return false;
		}//end if 
		Node nameNode = null;
		if(firstChild.getNodeType() == Node.ELEMENT_NODE){
			nameNode = firstChild;
		}else{
			nameNode = findNextSiblingElement(firstChild);
		}//end if 
		if(nameNode == null){
			return false;
		}//end if 
		String servletName = nameNode.getTextContent();
		if(servletName == null){
			return false;
		}//end if 
		if(!pluginServletName.equals(servletName.trim())){
			return false;
		}//end if
		
		Node mappingNode = findNextSiblingElement(nameNode);
		if(mappingNode == null){
			return false;
		}//end if
		String mapping = mappingNode.getTextContent();
		if(mapping == null){
			return false;
		}//end if
		mapping = mapping.trim();
		if(mapping.length() > 0){
			mapperUri = mapping;
			return true;
		}//end if 
		return false;
	}//end method 
	
	/**
	 * Skips at most one non-element node, such as whitespace text; two in a row give back a
	 * non-element node.
	 */
	private Node findPreviousSiblingElement(Node thisN) {
		if (thisN == null) {
			return null;
		}//end if 
		Node node = thisN.getPreviousSibling();
		if (node != null) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				node = node.getPreviousSibling();
			}//end if 
			return node;
		}//end if 
		return null;
	}//end method

	/**
	 * Same single-step skip as findPreviousSiblingElement, in the forward direction.
	 */
	private Node findNextSiblingElement(Node thisN) {
		if (thisN == null) {
			return null;
		}//end if 
		Node node = thisN.getNextSibling();
		if (node != null) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				node = node.getNextSibling();
			}//end if
			return node;
		}//end if 
		return null;		
	}//end method
	
	/**
	 * Needs a public no-argument constructor; every failure is reported on standard error and
	 * gives null.
	 */
	private IAuthFilter makeInstance(String className) {
		try {
			Class<?> clazz = Class.forName(className);
			Object o = clazz.getConstructor().newInstance();
			if (o instanceof IAuthFilter) {
				return (IAuthFilter) o;
			} else {
				System.err.println(String.format(
						"auth filter class [%s] is not typeof [%s]",
						className, IAuthFilter.class.getName()));
			}//end if 

		} catch (ClassNotFoundException cnfe) {
			System.err.println(String.format(
					"auth filter class [%s] is not found", className));
		} catch (NoSuchMethodException nsme) {
			System.err.println(String.format(
					"constructor for [%s()] is not accessible", className));
		} catch (Exception e) {
			System.err.println(String.format("invalidate auth filter class [%s]",
					className));
		}//end catch
		return null;
	}// end method

}// end class
