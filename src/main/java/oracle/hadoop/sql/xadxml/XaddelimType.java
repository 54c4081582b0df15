package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xaddelimType", propOrder = {
    "oracleCharsetID",
    "serdeType",
    "collectionDelimiter",
    "fieldDelimiter",
    "lineDelimiter",
    "mapKeyDelimiter",
    "escapeChar",
    "nullChar",
    "nullString",
    "separatorCharacter",
    "quoteCharacter",
    "escapeCharacter"
})
public class XaddelimType {

    // A primitive int, so a missing element reads as 0 and cannot be told apart from an explicit
    // 0.
    @XmlElement(name = "OracleCharsetID")
    protected int oracleCharsetID;
    // The Byte fields hold one signed byte each, so values above 127 arrive negative, for example
    // 0xFF reads as -1.
    @XmlElement(name = "SerdeType")
    protected Integer serdeType;
    @XmlElement(name = "CollectionDelimiter")
    protected Byte collectionDelimiter;
    @XmlElement(name = "FieldDelimiter")
    protected Byte fieldDelimiter;
    @XmlElement(name = "LineDelimiter")
    protected Byte lineDelimiter;
    @XmlElement(name = "MapKeyDelimiter")
    protected Byte mapKeyDelimiter;
    @XmlElement(name = "EscapeChar")
    protected Byte escapeChar;
    @XmlElement(name = "NullChar")
    protected Byte nullChar;
    // These byte[] fields are base64 in XML and may hold several bytes, unlike the single-byte
    // fields above.
    @XmlElement(name = "NullString")
    protected byte[] nullString;
    @XmlElement(name = "SeparatorCharacter")
    protected byte[] separatorCharacter;
    @XmlElement(name = "QuoteCharacter")
    protected byte[] quoteCharacter;
    @XmlElement(name = "EscapeCharacter")
    protected byte[] escapeCharacter;

    /**
     * Gets the value of the oracleCharsetID property.
     */
    public int getOracleCharsetID() {
        return oracleCharsetID;
    }

    /**
     * Sets the value of the oracleCharsetID property.
     */
    public void setOracleCharsetID(int value) {
        this.oracleCharsetID = value;
    }

    /**
     * Gets the value of the serdeType property.
     */
    public Integer getSerdeType() {
        return serdeType;
    }

    /**
     * Sets the value of the serdeType property.
     */
    public void setSerdeType(Integer value) {
        this.serdeType = value;
    }

    /**
     * Gets the value of the collectionDelimiter property.
     */
    public Byte getCollectionDelimiter() {
        return collectionDelimiter;
    }

    /**
     * Sets the value of the collectionDelimiter property.
     */
    public void setCollectionDelimiter(Byte value) {
        this.collectionDelimiter = value;
    }

    /**
     * Gets the value of the fieldDelimiter property.
     */
    public Byte getFieldDelimiter() {
        return fieldDelimiter;
    }

    /**
     * Sets the value of the fieldDelimiter property.
     */
    public void setFieldDelimiter(Byte value) {
        this.fieldDelimiter = value;
    }

    /**
     * Gets the value of the lineDelimiter property.
     */
    public Byte getLineDelimiter() {
        return lineDelimiter;
    }

    /**
     * Sets the value of the lineDelimiter property.
     */
    public void setLineDelimiter(Byte value) {
        this.lineDelimiter = value;
    }

    /**
     * Gets the value of the mapKeyDelimiter property.
     */
    public Byte getMapKeyDelimiter() {
        return mapKeyDelimiter;
    }

    /**
     * Sets the value of the mapKeyDelimiter property.
     */
    public void setMapKeyDelimiter(Byte value) {
        this.mapKeyDelimiter = value;
    }

    /**
     * Gets the value of the escapeChar property.
     */
    public Byte getEscapeChar() {
        return escapeChar;
    }

    /**
     * Sets the value of the escapeChar property.
     */
    public void setEscapeChar(Byte value) {
        this.escapeChar = value;
    }

    /**
     * Gets the value of the nullChar property.
     */
    public Byte getNullChar() {
        return nullChar;
    }

    /**
     * Sets the value of the nullChar property.
     */
    public void setNullChar(Byte value) {
        this.nullChar = value;
    }

    /**
     * Gets the value of the nullString property.
     */
    public byte[] getNullString() {
        return nullString;
    }

    /**
     * Sets the value of the nullString property.
     */
    public void setNullString(byte[] value) {
        // Stores the caller's array without copying; the other byte[] setters in this class do the
        // same.
        this.nullString = ((byte[]) value);
    }

    /**
     * Gets the value of the separatorCharacter property.
     */
    public byte[] getSeparatorCharacter() {
        return separatorCharacter;
    }

    /**
     * Sets the value of the separatorCharacter property.
     */
    public void setSeparatorCharacter(byte[] value) {
        this.separatorCharacter = ((byte[]) value);
    }

    /**
     * Gets the value of the quoteCharacter property.
     */
    public byte[] getQuoteCharacter() {
        return quoteCharacter;
    }

    /**
     * Sets the value of the quoteCharacter property.
     */
    public void setQuoteCharacter(byte[] value) {
        this.quoteCharacter = ((byte[]) value);
    }

    /**
     * Gets the value of the escapeCharacter property.
     */
    public byte[] getEscapeCharacter() {
        return escapeCharacter;
    }

    /**
     * Sets the value of the escapeCharacter property.
     */
    public void setEscapeCharacter(byte[] value) {
        this.escapeCharacter = ((byte[]) value);
    }

}
