// Stand-in for the service-desk platform's ViewContext.
package com.adventnet.client.view.web;

public class ViewContext {
}
