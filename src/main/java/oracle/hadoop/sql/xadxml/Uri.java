package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "Uri")
public class Uri {

    // Element text content; with @XmlValue the class may hold only attributes besides this field.
    @XmlValue
    protected String value;
    // These attributes are optional; each stays null when it is missing from the element.
    @XmlAttribute(name = "RFN")
    protected Integer rfn;
    @XmlAttribute(name = "AFN")
    protected Integer afn;
    @XmlAttribute(name = "TSN")
    protected Integer tsn;
    // The attribute keeps the name "partNum" while the Java field follows it directly.
    @XmlAttribute(name = "partNum")
    protected Integer partNum;

    /**
     * Gets the value of the value property.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the partNum property.
     */
    public Integer getPartNum() {
        return partNum;
    }

    /**
     * Sets the value of the partNum property.
     */
    public void setPartNum(Integer value) {
        this.partNum = value;
    }

    /**
     * Gets the value of the RFN property.
     */
    public Integer getRFN() {
        return rfn;
    }

    /**
     * Gets the value of the AFN property.
     */
    public Integer getAFN() {
        return afn;
    }

    /**
     * Gets the value of the TSN property.
     */
    public Integer getTSN() {
        return tsn;
    }

    /**
     * Sets the value of the RFN property.
     */
    public void setRFN(Integer value) {
        this.rfn = value;
    }

    /**
     * Sets the value of the AFN property.
     */
    public void setAFN(Integer value) {
        this.afn = value;
    }

    /**
     * Sets the value of the TSN property.
     */
    public void setTSN(Integer value) {
        this.tsn = value;
    }

}
