package com.calvodex.mspdesk.mspapi.util;

public class MSPAPIXMLUtil {
}
