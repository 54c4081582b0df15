package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FieldListType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldListType", propOrder = {
    "field"
})
public class FieldListType {

    // Each Field element becomes one entry, kept in document order.
    @XmlElement(name = "Field", required = true)
    protected List<FieldType> field;
    // An XML attribute, not an element; because it is a primitive int, an unset value reads as 0.
    @XmlAttribute(required = true)
    protected int numPartKeys;

    /**
     * Gets the value of the field property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the field property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getField().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link FieldType }
     * 
     * 
     */
    public List<FieldType> getField() {
        // Lazy creation means no Field elements gives an empty list, never null.
        if (field == null) {
            field = new ArrayList<FieldType>();
        }
        return this.field;
    }

    /**
     * Gets the value of the numPartKeys property.
     * 
     */
    public int getNumPartKeys() {
        // Nothing here checks this count against the Field entries marked isPartKey.
        return numPartKeys;
    }

    /**
     * Sets the value of the numPartKeys property.
     * 
     */
    public void setNumPartKeys(int value) {
        this.numPartKeys = value;
    }

}
