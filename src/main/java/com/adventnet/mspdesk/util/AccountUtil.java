package com.adventnet.mspdesk.util;

public class AccountUtil {
}
