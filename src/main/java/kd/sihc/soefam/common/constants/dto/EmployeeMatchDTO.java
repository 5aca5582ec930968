/*
 * A mutable holder, filled field by field through its setters, that collects one employee's match
 * data.
 */
package kd.sihc.soefam.common.constants.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One employee matched by the management-range rule task, with the records the match was made on
 * and, once a range accepts it, that range and the filing-person type it gives.
 */
public class EmployeeMatchDTO {
    private DynamicObject employee;
    private DynamicObject adminOrg;
    private DynamicObject cadreType;
    /**
     * Kept as a String, not a boolean.
     */
    private String isCadre;
    private DynamicObject job;
    private DynamicObject position;
    /**
     * The primary position relation that the match was based on.
     */
    private DynamicObject primaryEmpPosOrgRel;
    private DynamicObject jobLevel;
    private DynamicObject jobGrade;
    /**
     * Stays null until a range is set on the holder.
     */
    private DynamicObject manOrgRange;
    /**
     * The id of the filing-person type, not the type record.
     */
    private Long recPersonType;

    public DynamicObject getEmployee() {
        return employee;
    }

    public void setEmployee(DynamicObject employee) {
        this.employee = employee;
    }

    public DynamicObject getAdminOrg() {
        return adminOrg;
    }

    public void setAdminOrg(DynamicObject adminOrg) {
        this.adminOrg = adminOrg;
    }

    public DynamicObject getCadreType() {
        return cadreType;
    }

    public void setCadreType(DynamicObject cadreType) {
        this.cadreType = cadreType;
    }

    public String getIsCadre() {
        return isCadre;
    }

    public void setIsCadre(String isCadre) {
        this.isCadre = isCadre;
    }

    public DynamicObject getJob() {
        return job;
    }

    public void setJob(DynamicObject job) {
        this.job = job;
    }

    public DynamicObject getPosition() {
        return position;
    }

    public void setPosition(DynamicObject position) {
        this.position = position;
    }

    public DynamicObject getPrimaryEmpPosOrgRel() {
        return primaryEmpPosOrgRel;
    }

    public void setPrimaryEmpPosOrgRel(DynamicObject primaryEmpPosOrgRel) {
        this.primaryEmpPosOrgRel = primaryEmpPosOrgRel;
    }

    public DynamicObject getJobLevel() {
        return jobLevel;
    }

    public void setJobLevel(DynamicObject jobLevel) {
        this.jobLevel = jobLevel;
    }

    public DynamicObject getJobGrade() {
        return jobGrade;
    }

    public void setJobGrade(DynamicObject jobGrade) {
        this.jobGrade = jobGrade;
    }

    public DynamicObject getManOrgRange() {
        return manOrgRange;
    }

    public void setManOrgRange(DynamicObject manOrgRange) {
        this.manOrgRange = manOrgRange;
    }

    public Long getRecPersonType() {
        return recPersonType;
    }

    public void setRecPersonType(Long recPersonType) {
        this.recPersonType = recPersonType;
    }
}
