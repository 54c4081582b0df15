package oracle.hadoop.sql.xadbindxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for binddef complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "binddef", propOrder = {
    "strcons",
    "b64Cons",
    "bindID"
})
public class Binddef {

    // Field names and the propOrder above fix the XML element order as strcons, b64cons, then
    // BindID.
    protected String strcons;
    // Mapped to a lowercase element name, unlike the Java field; JAXB carries byte[] as base64
    // text.
    @XmlElement(name = "b64cons")
    protected byte[] b64Cons;
    // The element name is BindID with a capital B; a null Integer means the element is absent.
    @XmlElement(name = "BindID")
    protected Integer bindID;

    /**
     * Gets the value of the strcons property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStrcons() {
        return strcons;
    }

    /**
     * Sets the value of the strcons property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStrcons(String value) {
        this.strcons = value;
    }

    /**
     * Gets the value of the b64Cons property.
     * 
     * @return
     *     possible object is
     *     {@link byte[] }
     *     
     */
    public byte[] getB64Cons() {
        return b64Cons;
    }

    /**
     * Sets the value of the b64Cons property.
     * 
     * @param value
     *     allowed object is
     *     {@link byte[] }
     *     
     */
    public void setB64Cons(byte[] value) {
        // The value is stored as the same array, without a copy, so later changes to it show
        // through.
        this.b64Cons = (byte[]) value;
    }

    /**
     * Gets the value of the bindID property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getBindID() {
        return bindID;
    }

    /**
     * Sets the value of the bindID property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setBindID(Integer value) {
        this.bindID = value;
    }

}
