package com.calvodex.servicedesk.sdpapi.util;

public class MSPAPIAuthenticationUtil {
}
