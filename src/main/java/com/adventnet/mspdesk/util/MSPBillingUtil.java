package com.adventnet.mspdesk.util;

public class MSPBillingUtil {
}
