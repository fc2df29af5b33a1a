package com.adventnet.mspdesk.setup.util;

public class JobSheetUtil {
}
