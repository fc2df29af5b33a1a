package com.calvodex.servicedesk.utils;

public class MSPServiceCatalogUtil {
}
