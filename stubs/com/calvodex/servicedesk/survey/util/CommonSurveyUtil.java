// Stand-in for the service-desk platform's CommonSurveyUtil.
package com.calvodex.servicedesk.survey.util;

public class CommonSurveyUtil {
}
