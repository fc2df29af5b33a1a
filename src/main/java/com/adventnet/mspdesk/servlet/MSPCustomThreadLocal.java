package com.adventnet.mspdesk.servlet;

public class MSPCustomThreadLocal {
}
