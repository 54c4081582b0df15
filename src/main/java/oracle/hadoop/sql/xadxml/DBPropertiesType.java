package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DBPropertiesType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DBPropertiesType", propOrder = {

})
public class DBPropertiesType {

    // The propOrder list is empty, so these elements may appear in any order in the XML; the
    // element names below must match the document exactly.
    @XmlElement(name = "DBVersion", required = true)
    protected String dbVersion;
    @XmlElement(name = "DBTimezone", required = true)
    protected String dbTimezone;
    // A primitive int: a missing element reads as 0 and cannot be told apart from an explicit 0.
    @XmlElement(name = "DSTPriTTVersion")
    protected int dstPriTTVersion;
    // Also a primitive, so an absent value likewise reads as 0.
    @XmlElement(name = "DSTSecTTVersion")
    protected int dstSecTTVersion;
    @XmlElement(name = "NLSCalendar", required = true)
    protected String nlsCalendar;
    @XmlElement(name = "CharPad", required = true)
    protected String charPad;
    @XmlElement(name = "NCharPad", required = true)
    protected String nCharPad;
    // A primitive boolean, so an absent element reads as false.
    @XmlElement(name = "NLSNcharConvExcp")
    protected boolean nlsNcharConvExcp;
    @XmlElement(name = "SessionTimezone", required = true)
    protected String sessionTimezone;
    // A primitive int; a missing CharSetID reads as 0, unlike FieldType.charSetID, which can be
    // null.
    @XmlElement(name = "CharSetID")
    protected int charSetID;
    // A missing NCharSetID also reads as 0.
    @XmlElement(name = "NCharSetID")
    protected int nCharSetID;
    @XmlElement(name = "NLSLanguage", required = true)
    protected String nlsLanguage;
    @XmlElement(name = "NLSTerritory", required = true)
    protected String nlsTerritory;
    @XmlElement(name = "NLSDateFormat", required = true)
    protected String nlsDateFormat;
    @XmlElement(name = "NLSTimestampFormat", required = true)
    protected String nlsTimestampFormat;
    @XmlElement(name = "NLSTimestampTZFormat", required = true)
    protected String nlsTimestampTZFormat;
    @XmlElement(name = "NLSNumericCharacters", required = true)
    protected String nlsNumericCharacters;

    /**
     * Gets the value of the dbVersion property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDBVersion() {
        // String fields marked required can still be null if the object was filled by code rather
        // than unmarshalled from valid XML.
        return dbVersion;
    }

    /**
     * Sets the value of the dbVersion property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDBVersion(String value) {
        this.dbVersion = value;
    }

    /**
     * Gets the value of the dbTimezone property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDBTimezone() {
        return dbTimezone;
    }

    /**
     * Sets the value of the dbTimezone property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDBTimezone(String value) {
        this.dbTimezone = value;
    }

    /**
     * Gets the value of the dstPriTTVersion property.
     * 
     */
    public int getDSTPriTTVersion() {
        // Returns 0 when the element was absent, since the field is a primitive.
        return dstPriTTVersion;
    }

    /**
     * Sets the value of the dstPriTTVersion property.
     * 
     */
    public void setDSTPriTTVersion(int value) {
        this.dstPriTTVersion = value;
    }

    /**
     * Gets the value of the dstSecTTVersion property.
     * 
     */
    public int getDSTSecTTVersion() {
        return dstSecTTVersion;
    }

    /**
     * Sets the value of the dstSecTTVersion property.
     * 
     */
    public void setDSTSecTTVersion(int value) {
        this.dstSecTTVersion = value;
    }

    /**
     * Gets the value of the nlsCalendar property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getNLSCalendar() {
        return nlsCalendar;
    }

    /**
     * Sets the value of the nlsCalendar property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setNLSCalendar(String value) {
        this.nlsCalendar = value;
    }

    /**
     * Gets the value of the charPad property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCharPad() {
        return charPad;
    }

    /**
     * Sets the value of the charPad property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setCharPad(String value) {
        this.charPad = value;
    }

    /**
     * Gets the value of the nCharPad property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getNCharPad() {
        return nCharPad;
    }

    /**
     * Sets the value of the nCharPad property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setNCharPad(String value) {
        this.nCharPad = value;
    }

    /**
     * Gets the value of the nlsNcharConvExcp property.
     * 
     */
    public boolean isNLSNcharConvExcp() {
        // JAXB accessor naming gives this boolean getter an "is" prefix; it returns false when the
        // element was absent.
        return nlsNcharConvExcp;
    }

    /**
     * Sets the value of the nlsNcharConvExcp property.
     * 
     */
    public void setNLSNcharConvExcp(boolean value) {
        this.nlsNcharConvExcp = value;
    }

    /**
     * Gets the value of the sessionTimezone property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSessionTimezone() {
        return sessionTimezone;
    }

    /**
     * Sets the value of the sessionTimezone property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setSessionTimezone(String value) {
        this.sessionTimezone = value;
    }

    /**
     * Gets the value of the charSetID property.
     * 
     */
    public int getCharSetID() {
        // Returns 0 when unset; callers cannot tell a missing value from a real ID of 0.
        return charSetID;
    }

    /**
     * Sets the value of the charSetID property.
     * 
     */
    public void setCharSetID(int value) {
        this.charSetID = value;
    }

    /**
     * Gets the value of the nCharSetID property.
     * 
     */
    public int getNCharSetID() {
        return nCharSetID;
    }

    /**
     * Sets the value of the nCharSetID property.
     * 
     */
    public void setNCharSetID(int value) {
        this.nCharSetID = value;
    }

    /**
     * Gets the value of the nlsLanguage property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getNLSLanguage() {
        return nlsLanguage;
    }

    /**
     * Sets the value of the nlsLanguage property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setNLSLanguage(String value) {
        this.nlsLanguage = value;
    }

    /**
     * Gets the value of the nlsTerritory property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getNLSTerritory() {
        return nlsTerritory;
    }

    /**
     * Sets the value of the nlsTerritory property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setNLSTerritory(String value) {
        this.nlsTerritory = value;
    }

    /**
     * Gets the value of the nlsDateFormat property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getNLSDateFormat() {
        return nlsDateFormat;
    }

    /**
     * Sets the value of the nlsDateFormat property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setNLSDateFormat(String value) {
        this.nlsDateFormat = value;
    }

    /**
     * Gets the value of the nlsTimestampFormat property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getNLSTimestampFormat() {
        return nlsTimestampFormat;
    }

    /**
     * Sets the value of the nlsTimestampFormat property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setNLSTimestampFormat(String value) {
        this.nlsTimestampFormat = value;
    }

    /**
     * Gets the value of the nlsTimestampTZFormat property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getNLSTimestampTZFormat() {
        return nlsTimestampTZFormat;
    }

    /**
     * Sets the value of the nlsTimestampTZFormat property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setNLSTimestampTZFormat(String value) {
        this.nlsTimestampTZFormat = value;
    }

    /**
     * Gets the value of the nlsNumericCharacters property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getNLSNumericCharacters() {
        return nlsNumericCharacters;
    }

    /**
     * Sets the value of the nlsNumericCharacters property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setNLSNumericCharacters(String value) {
        this.nlsNumericCharacters = value;
    }

}
