package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ColType complex type.
 * One column of the external table as the database describes it.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ColType", propOrder = {
    "name",
    "dataType",
    "dataSize",
    "charSize",
    "charSetForm",
    "precision",
    "scale",
    "isNull"
})
public class ColType {

    // Name is the only element this type marks as required.
    @XmlElement(name = "Name", required = true)
    protected String name;
    // The database's type code, e.g. 1 VARCHAR2, 2 NUMBER, 12 DATE, 96 CHAR, 180 TIMESTAMP.
    @XmlElement(name = "DataType")
    protected int dataType;
    // Length in bytes; CharSize is the length in characters.
    @XmlElement(name = "DataSize")
    protected int dataSize;
    @XmlElement(name = "CharSize")
    protected int charSize;
    // 1 for the database character set (CHAR, VARCHAR2, CLOB), 2 for the national one (NCHAR,
    // NVARCHAR2, NCLOB).
    @XmlElement(name = "CharSetForm")
    protected int charSetForm;
    // Precision, Scale and the other int fields are primitives, so a missing element reads as 0,
    // never null. 0 cannot be told apart from an explicit 0.
    @XmlElement(name = "Precision")
    protected int precision;
    @XmlElement(name = "Scale")
    protected int scale;
    // No XmlElement annotation, so the element name is the field name "isNull", as in FieldType.
    protected boolean isNull;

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
     * Gets the value of the dataType property.
     * 
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * Gets the value of the dataSize property.
     * 
     */
    public int getDataSize() {
        return dataSize;
    }

    /**
     * Gets the value of the charSize property.
     * 
     */
    public int getCharSize() {
        return charSize;
    }

    /**
     * Gets the value of the charSetForm property.
     * 
     */
    public int getCharSetForm() {
        return charSetForm;
    }

    /**
     * Gets the value of the precision property.
     * 
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * Gets the value of the scale property.
     * 
     */
    public int getScale() {
        return scale;
    }

    /**
     * Gets the value of the isNull property.
     * 
     */
    public boolean isIsNull() {
        // False when the isNull element is absent, since the field is a primitive boolean.
        return isNull;
    }

}
