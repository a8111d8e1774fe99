/*
 * Pluggable check that a request must pass before a resource is served.
 */
package umsp.reader.web.plugin;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * filter for authorize request 
 * 
 */
public interface IAuthFilter {	
	/**
	 * Returning false rejects the request.
	 */
	boolean validate(HttpServletRequest request,ServletContext context)
			throws ServletException, IOException;

	
}// end class
