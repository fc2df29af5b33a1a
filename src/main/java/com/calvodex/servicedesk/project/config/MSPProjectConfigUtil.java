package com.calvodex.servicedesk.project.config;

public class MSPProjectConfigUtil {
}
