/*
 * Holds one entity record for a user: ten values set together by the constructor and read or
 * replaced field by field, with no validation or conversion.
 */
package com.solnobex.edigitalid;

/**
 * The getters and the constructor are package-private while the setters are public, so only code
 * in this package can create an instance or read its values.
 */
public class entityDetails {

    /**
     * rowNumber is a separate value stored alongside entityId; nothing here derives one from the
     * other.
     */
    private Integer rowNumber;
    private Integer entityId;
    /**
     * userEntityId is stored as text while entityId is an Integer; the two fields are independent.
     */
    private String userEntityId;
    private String entityName;
    private String entityType;
    private String entityCity;
    private String entityState;
    private String entityCountry;
    private String entityZipcode;
    /**
     * The join date is kept as the string it was given, with no parsing, so its format is whatever
     * the caller supplies.
     */
    private String userEntityJoinDate;

    /**
     * Arguments are stored in order without null checks; a null Integer stays null, and the
     * matching getter returns it unchanged.
     */
    entityDetails(Integer rowNumber, Integer entityId, String userEntityId, String entityName, String entityType, String entityCity, String entityState, String entityCountry, String entityZipcode, String userEntityJoinDate) {

        this.rowNumber = rowNumber;
        this.entityId = entityId;
        this.userEntityId = userEntityId;
        this.entityName = entityName;
        this.entityType = entityType;
        this.entityCity = entityCity;
        this.entityState = entityState;
        this.entityCountry = entityCountry;
        this.entityZipcode = entityZipcode;
        this.userEntityJoinDate = userEntityJoinDate;
    }

    Integer getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(Integer rowNumber) {
        this.rowNumber = rowNumber;
    }

    Integer getEntityId() {
        return entityId;
    }

    public void setEntityId(Integer entityId) {
        this.entityId = entityId;
    }

    String getUserEntityId() {
        return userEntityId;
    }

    public void setUserEntityId(String userEntityId) {
        this.userEntityId = userEntityId;
    }

    String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    String getEntityCity() {
        return entityCity;
    }

    public void setEntityCity(String entityCity) {
        this.entityCity = entityCity;
    }

    String getEntityState() {
        return entityState;
    }

    public void setEntityState(String entityState) {
        this.entityState = entityState;
    }

    String getEntityCountry() {
        return entityCountry;
    }

    public void setEntityCountry(String entityCountry) {
        this.entityCountry = entityCountry;
    }

    String getEntityZipcode() {
        return entityZipcode;
    }

    public void setEntityZipcode(String entityZipcode) {
        this.entityZipcode = entityZipcode;
    }

    String getUserEntityJoinDate() {
        return userEntityJoinDate;
    }

    public void setUserEntityJoinDate(String userEntityJoinDate) {
        this.userEntityJoinDate = userEntityJoinDate;
    }
}
