package com.adventnet.servicedesk.cmdb.util;

public class MSPCMDBUtil {
}
