package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/* 
 * Java class for xadsessionType complex type.
 * The xadsessionType complex type encapsulates the driver type and access
 * parameters.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xadsessionType", propOrder = {
    "accessParamList",
    "opcode",
    "driver",
    "isPartitioned",
    "dbProperties",
    "uriList",
    "javaClass",
    "logFileTmpl",
    "sampleType",
    "samplePercent",
    "dataMode",
    "rejectRowsRepChr",
    "dcacheSize",
    "isExternal"
})
public class XadsessionType {

    // The order in propOrder fixes the element order on output and must match the schema sequence.
    @XmlElement(name = "AccessParamList")
    protected AccessParamListType accessParamList;
    // Opcode, Driver, DBProperties and DataMode are required; everything else may be null after
    // unmarshalling.
    @XmlElement(name = "Opcode", required = true)
    protected String opcode;
    @XmlElement(name = "Driver", required = true)
    protected DriverType driver;
    // The schema default "false" applies only to an element that is present but empty; when it is
    // missing the field stays null.
    @XmlElement(defaultValue = "false")
    protected Boolean isPartitioned;
    @XmlElement(name = "DBProperties", required = true)
    protected DBPropertiesType dbProperties;
    @XmlElement(name = "UriList")
    protected UriListType uriList;
    @XmlElement(name = "JavaClass")
    protected String javaClass;
    @XmlElement(name = "LogFileTmpl")
    protected String logFileTmpl;
    // SampleType, SamplePercent and DcacheSize are kept as strings, so any numeric parsing is left
    // to the caller.
    @XmlElement(name = "SampleType")
    protected String sampleType;
    @XmlElement(name = "SamplePercent")
    protected String samplePercent;
    @XmlElement(name = "DataMode", required = true)
    protected String dataMode;
    @XmlElement(name = "RejectRowsRepChr")
    protected String rejectRowsRepChr;
    @XmlElement(name = "DcacheSize")
    protected String dcacheSize;
    // Defaults to "true" only for an empty element; an absent one leaves null, and this class has
    // no accessor for the field.
    @XmlElement(name = "isExternal", defaultValue = "true")
    protected Boolean isExternal;

    /**
     * Gets the value of the accessParamList property.
     */
    public AccessParamListType getAccessParamList() {
        return accessParamList;
    }

    /**
     * Sets the value of the accessParamList property.
     */
    public void setAccessParamList(AccessParamListType value) {
        this.accessParamList = value;
    }

    /**
     * Gets the value of the opcode property.
     */
    public String getOpcode() {
        return opcode;
    }

    /**
     * Sets the value of the opcode property.
     */
    public void setOpcode(String value) {
        this.opcode = value;
    }

    /**
     * Gets the value of the driver property.
     */
    public DriverType getDriver() {
        return driver;
    }

    /**
     * Sets the value of the driver property.
     */
    public void setDriver(DriverType value) {
        this.driver = value;
    }

    /**
     * Gets the value of the isPartitioned property.
     */
    public Boolean isIsPartitioned() {
        return isPartitioned;
    }

    /**
     * Sets the value of the isPartitioned property.
     */
    public void setIsPartitioned(Boolean value) {
        this.isPartitioned = value;
    }

    /**
     * Gets the value of the dbProperties property.
     */
    public DBPropertiesType getDBProperties() {
        return dbProperties;
    }

    /**
     * Sets the value of the dbProperties property.
     */
    public void setDBProperties(DBPropertiesType value) {
        this.dbProperties = value;
    }

    /**
     * Gets the value of the uriList property.
     */
    public UriListType getUriList() {
        return uriList;
    }

    /**
     * Sets the value of the uriList property.
     */
    public void setUriList(UriListType value) {
        this.uriList = value;
    }

    /**
     * Gets the value of the javaClass property.
     */
    public String getJavaClass() {
        return javaClass;
    }

    /**
     * Sets the value of the javaClass property.
     */
    public void setJavaClass(String value) {
        this.javaClass = value;
    }

    /**
     * Gets the value of the logFileTmpl property.
     */
    public String getLogFileTmpl() {
        return logFileTmpl;
    }

    /**
     * Sets the value of the logFileTmpl property.
     */
    public void setLogFileTmpl(String value) {
        this.logFileTmpl = value;
    }

    /**
     * Gets the value of the sampleType property.
     */
    public String getSampleType() {
        return sampleType;
    }

    /**
     * Sets the value of the sampleType property.
     */
    public void setSampleType(String value) {
        this.sampleType = value;
    }

    /**
     * Gets the value of the samplePercent property.
     */
    public String getSamplePercent() {
        return samplePercent;
    }

    /**
     * Sets the value of the samplePercent property.
     */
    public void setSamplePercent(String value) {
        this.samplePercent = value;
    }

    /**
     * Gets the value of the dataMode property.
     */
    public String getDataMode() {
        return dataMode;
    }

    /**
     * Sets the value of the dataMode property.
     */
    public void setDataMode(String value) {
        this.dataMode = value;
    }

    /**
     * Gets the value of the rejectRowsRepChr property.
     */
    public String getRejectRowsRepChr() {
        return rejectRowsRepChr;
    }

    /**
     * Sets the value of the rejectRowsRepChr property.
     */
    public void setRejectRowsRepChr(String value) {
        this.rejectRowsRepChr = value;
    }

    /**
     * Gets the value of the dcacheSize property.
     */
    public String getDcacheSize() {
        return dcacheSize;
    }

    /**
     * Sets the value of the dcacheSize property.
     */
    public void setDcacheSize(String value) {
        this.dcacheSize = value;
    }

}
