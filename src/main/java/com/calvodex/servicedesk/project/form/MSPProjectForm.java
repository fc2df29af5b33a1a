package com.calvodex.servicedesk.project.form;

public class MSPProjectForm {
}
