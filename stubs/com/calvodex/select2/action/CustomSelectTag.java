// Stand-in for the service-desk platform's CustomSelectTag.
package com.calvodex.select2.action;

public class CustomSelectTag {
}
