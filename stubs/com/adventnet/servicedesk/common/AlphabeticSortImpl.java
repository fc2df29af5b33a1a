// Stand-in for the service-desk platform's AlphabeticSortImpl.
package com.adventnet.servicedesk.common;

public class AlphabeticSortImpl {
}
