/*
 * Strips a leading account login segment from the request URI and servlet path, so code reading
 * them sees the path without that segment. Both getters pass their parent's value through one
 * shared trimming method.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.servicedesk.utils.MSPFactory;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

class MSPHttpRequestWrapper extends HttpServletRequestWrapper{


	private String uri = null;
	
	public MSPHttpRequestWrapper(HttpServletRequest request) {
		super(request);
		
	}
	
	@Override
	public String getRequestURI(){
		String servletName = super.getRequestURI();
		return trimmedURI(servletName);
	}
	
	@Override
	public String getServletPath(){
		String servletName = super.getServletPath();
		return trimmedURI(servletName);
		
	}
	
	/**
	 * Removes the first path segment only when the account lookup finds an account for it. For
	 * example, "/acme/WorkOrder.do" splits into "", "acme" and "WorkOrder.do"; if "acme" matches
	 * an account, the second "/" is at index 5 and "/WorkOrder.do" is returned. A bare "/acme"
	 * becomes "". Any exception, including one from a null input, is printed and the input is
	 * returned unchanged.
	 */
	private String trimmedURI(String servletName){
		try{
			LoginCookiesValveBase.logger.log(Level.FINE, "URL 123123: {0}", servletName);
			String [] servletn = servletName.split("/");
			if(servletn.length > 1){
				if(MSPFactory.getAccountUtil().getAccountForLoginUrl(servletn[1]) != null){
					if(servletName.indexOf("/", 1) != -1){
						servletName = servletName.substring(servletName.indexOf("/", 1));
					}else{
						servletName  ="";
					}
					LoginCookiesValveBase.logger.log(Level.FINE, "Trimmed servletname: {0}", servletName);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return servletName;
	}
	

}
