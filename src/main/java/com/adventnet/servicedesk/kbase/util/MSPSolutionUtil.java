package com.adventnet.servicedesk.kbase.util;

public class MSPSolutionUtil {
}
