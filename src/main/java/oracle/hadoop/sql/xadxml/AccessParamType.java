package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AccessParamType complex type.
 * One access parameter of the external table: a property name and its value.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessParamType", propOrder = {
    "prop",
    "val"
})
public class AccessParamType {

    // Both are required; XadUtils.getAccessParameters puts them into a Properties object, which
    // rejects a null name or value.
    @XmlElement(name = "Prop", required = true)
    protected String prop;
    @XmlElement(name = "Val", required = true)
    protected String val;

    /**
     * Gets the value of the prop property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProp() {
        // Null if the document left out Prop; the required flag by itself does not make
        // unmarshalling fail.
        return prop;
    }

    /**
     * Gets the value of the val property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getVal() {
        return val;
    }

}
