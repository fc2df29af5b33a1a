package com.adventnet.mspdesk.util;

public class CostDetails {
}
