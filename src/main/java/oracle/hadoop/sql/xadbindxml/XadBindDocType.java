package oracle.hadoop.sql.xadbindxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for xadBindDocType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="xadBindDocType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DisablePPD" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element ref="{}xadFilterBinds"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xadBindDocType", propOrder = {
    "disablePPD",
    "xadFilterBinds"
})
public class XadBindDocType {

    // Optional element, so null means it was absent, which is different from false.
    @XmlElement(name = "DisablePPD")
    protected Boolean disablePPD;
    // With no @XmlElement, the element name is the field name, matching the xadFilterBinds
    // reference in the schema.
    protected FilterBindsType xadFilterBinds;

    /**
     * Gets the value of the disablePPD property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDisablePPD() {
        // Returns a Boolean that may be null, so unboxing it directly can throw.
        return disablePPD;
    }

    /**
     * Sets the value of the disablePPD property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDisablePPD(Boolean value) {
        this.disablePPD = value;
    }

    /**
     * Gets the value of the xadFilterBinds property.
     * 
     * @return
     *     possible object is
     *     {@link FilterBindsType }
     *     
     */
    public FilterBindsType getXadFilterBinds() {
        // Required by the schema, but it can still be null when validation is not applied.
        return xadFilterBinds;
    }

    /**
     * Sets the value of the xadFilterBinds property.
     * 
     * @param value
     *     allowed object is
     *     {@link FilterBindsType }
     *     
     */
    public void setXadFilterBinds(FilterBindsType value) {
        this.xadFilterBinds = value;
    }

}
