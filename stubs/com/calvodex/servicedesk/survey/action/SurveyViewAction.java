// Stand-in for the service-desk platform's SurveyViewAction.
package com.calvodex.servicedesk.survey.action;

public class SurveyViewAction {
}
