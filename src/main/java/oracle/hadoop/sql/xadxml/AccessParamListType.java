package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AccessParamListType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessParamListType", propOrder = {
    "accessParam"
})
public class AccessParamListType {

    // Marked required in the schema, yet the field stays null until JAXB fills it or
    // getAccessParam is first called, so read it only through that getter.
    @XmlElement(name = "AccessParam", required = true)
    protected List<AccessParamType> accessParam;

    /**
     * Gets the value of the accessParam property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the accessParam property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getAccessParam().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link AccessParamType }
     * 
     * 
     */
    public List<AccessParamType> getAccessParam() {
        // Lazy creation means a caller never sees null here, and an object that was never
        // unmarshalled still gets an empty, writable list.
        if (accessParam == null) {
            accessParam = new ArrayList<AccessParamType>();
        }
        // Returns the same list instance on every call, so changes made by callers go straight
        // into this object.
        return this.accessParam;
    }

}
