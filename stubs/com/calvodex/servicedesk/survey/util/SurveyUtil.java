// Stand-in for the service-desk platform's SurveyUtil.
package com.calvodex.servicedesk.survey.util;

public class SurveyUtil {
}
