/*
 * Base JSP tag giving subclasses the plugin mapper URI behind the context path.
 */
package umsp.reader.web.plugin.tag;

import javax.servlet.jsp.tagext.TagSupport;

import umsp.reader.web.plugin.ReaderPlugin;

public class BaseTag extends TagSupport {
	private static final long serialVersionUID = 8754311598312504411L;
	
	private static String contextPath = null;
	
	protected String getMapperUri() {
		// Cached in a static on first call and shared by every tag instance.
		if(contextPath == null) {
			contextPath = pageContext.getServletContext().getContextPath();
		}
		return String.format("%s%s", contextPath, ReaderPlugin.getMapperUri());
	}
}
