// Stand-in for the service-desk platform's Xml2DoConverter.
package com.adventnet.persistence.xml;

public class Xml2DoConverter {
}
