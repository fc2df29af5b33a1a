package com.adventnet.servicedesk.asset.util;

public class MSPAssetUtil {
}
