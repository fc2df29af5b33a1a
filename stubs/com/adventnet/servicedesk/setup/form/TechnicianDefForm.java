// Stand-in for the service-desk platform's TechnicianDefForm: the form of a technician.
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

public class TechnicianDefForm extends AddCIForm {

    private String firstName;

    private String middleName;

    private String lastName;

    private String fullName;

    private String email;

    private String employeeID;

    private String jobTitle;

    private String phone;

    private String mobile;

    private String smsID;

    private String reportingToid;

    private String cost;

    private String deptName;

    private boolean dataFromCSVFile;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String employeeID) {
        this.employeeID = employeeID;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSmsID() {
        return smsID;
    }

    public void setSmsID(String smsID) {
        this.smsID = smsID;
    }

    public String getReportingToid() {
        return reportingToid;
    }

    public void setReportingToid(String reportingToid) {
        this.reportingToid = reportingToid;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public boolean getDataFromCSVFile() {
        return dataFromCSVFile;
    }

    public void setDataFromCSVFile(boolean dataFromCSVFile) {
        this.dataFromCSVFile = dataFromCSVFile;
    }
}
