// Stand-in for the service-desk platform's TransformerContext.
package com.adventnet.client.components.web;

public class TransformerContext {
}
