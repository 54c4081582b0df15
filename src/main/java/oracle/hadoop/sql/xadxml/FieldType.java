package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FieldType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldType", propOrder = {
    "name",
    "colName",
    "orderNum",
    "dataTypeName",
    "dataSize",
    "charSize",
    "charSetID",
    "charUsed",
    "frmtMask",
    "precision",
    "scale",
    "isNull",
    "isRecnum",
    "isPartKey",
    "isMetadata"
})
public class FieldType {

    // Elements must appear in the propOrder sequence, which is fixed by the XmlType annotation.
    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "ColName")
    protected String colName;
    // A primitive int, so a missing OrderNum reads as 0.
    @XmlElement(name = "OrderNum")
    protected int orderNum;
    @XmlElement(name = "DataTypeName", required = true)
    protected String dataTypeName;
    // The Integer fields below are optional: null means absent, which differs from 0.
    @XmlElement(name = "DataSize")
    protected Integer dataSize;
    @XmlElement(name = "CharSize")
    protected Integer charSize;
    // Unlike DBPropertiesType.charSetID, this one may be null.
    @XmlElement(name = "CharSetID")
    protected Integer charSetID;
    // A missing CharUsed reads as null, not false.
    @XmlElement(name = "CharUsed")
    protected Boolean charUsed;
    @XmlElement(name = "FrmtMask")
    protected String frmtMask;
    @XmlElement(name = "Precision")
    protected Integer precision;
    @XmlElement(name = "Scale")
    protected Integer scale;
    // No XmlElement annotation, so the element names default to the field names "isNull",
    // "isRecnum", "isPartKey" and "isMetadata" in lower camel case, unlike the capitalised names
    // above.
    protected Boolean isNull;
    protected Boolean isRecnum;
    protected Boolean isPartKey;
    protected Boolean isMetadata;

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the colName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getColName() {
        return colName;
    }

    /**
     * Sets the value of the colName property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setColName(String value) {
        this.colName = value;
    }

    /**
     * Gets the value of the orderNum property.
     * 
     */
    public int getOrderNum() {
        // Returns 0 when OrderNum was absent.
        return orderNum;
    }

    /**
     * Sets the value of the orderNum property.
     * 
     */
    public void setOrderNum(int value) {
        this.orderNum = value;
    }

    /**
     * Gets the value of the dataTypeName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDataTypeName() {
        return dataTypeName;
    }

    /**
     * Sets the value of the dataTypeName property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDataTypeName(String value) {
        this.dataTypeName = value;
    }

    /**
     * Gets the value of the dataSize property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getDataSize() {
        return dataSize;
    }

    /**
     * Sets the value of the dataSize property.
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setDataSize(Integer value) {
        this.dataSize = value;
    }

    /**
     * Gets the value of the charSize property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getCharSize() {
        return charSize;
    }

    /**
     * Sets the value of the charSize property.
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setCharSize(Integer value) {
        this.charSize = value;
    }

    /**
     * Gets the value of the charSetID property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getCharSetID() {
        return charSetID;
    }

    /**
     * Sets the value of the charSetID property.
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setCharSetID(Integer value) {
        this.charSetID = value;
    }

    /**
     * Gets the value of the charUsed property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isCharUsed() {
        // Returns null when absent; unboxing it without a check throws NullPointerException.
        return charUsed;
    }

    /**
     * Sets the value of the charUsed property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setCharUsed(Boolean value) {
        this.charUsed = value;
    }

    /**
     * Gets the value of the frmtMask property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFrmtMask() {
        return frmtMask;
    }

    /**
     * Sets the value of the frmtMask property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setFrmtMask(String value) {
        this.frmtMask = value;
    }

    /**
     * Gets the value of the precision property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getPrecision() {
        return precision;
    }

    /**
     * Sets the value of the precision property.
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setPrecision(Integer value) {
        this.precision = value;
    }

    /**
     * Gets the value of the scale property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getScale() {
        return scale;
    }

    /**
     * Sets the value of the scale property.
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setScale(Integer value) {
        this.scale = value;
    }

    /**
     * Gets the value of the isNull property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isIsNull() {
        // The doubled "is" comes from a Boolean property whose own name already starts with "is".
        return isNull;
    }

    /**
     * Sets the value of the isNull property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setIsNull(Boolean value) {
        this.isNull = value;
    }

    /**
     * Gets the value of the isRecnum property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isIsRecnum() {
        return isRecnum;
    }

    /**
     * Sets the value of the isRecnum property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setIsRecnum(Boolean value) {
        this.isRecnum = value;
    }

    /**
     * Gets the value of the isPartKey property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isIsPartKey() {
        return isPartKey;
    }

    /**
     * Sets the value of the isPartKey property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setIsPartKey(Boolean value) {
        this.isPartKey = value;
    }

    /**
     * Gets the value of the isMetadata property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isIsMetadata() {
        return isMetadata;
    }

    /**
     * Sets the value of the isMetadata property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setIsMetadata(Boolean value) {
        this.isMetadata = value;
    }

}
