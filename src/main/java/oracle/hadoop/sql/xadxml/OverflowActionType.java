package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for OverflowActionType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OverflowActionType", propOrder = {
    "actionOnOverflow",
    "allCol",
    "colName"
})
public class OverflowActionType {

    // Required; it holds either Truncate or Error.
    @XmlElement(name = "ActionOnOverflow", required = true)
    protected ActionOnOverflowType actionOnOverflow;
    // Typed as Object, unlike ErrorActionType.allCol, so the content is not bound to Boolean here
    // and callers must check its runtime type.
    @XmlElement(name = "AllCol")
    protected Object allCol;
    // The entries are untyped Objects, not Strings as in ErrorActionType, so cast them with care.
    @XmlElement(name = "ColName")
    protected List<Object> colName;

    /**
     * Gets the value of the actionOnOverflow property.
     * 
     * @return possible object is {@link ActionOnOverflowType }
     * 
     */
    public ActionOnOverflowType getActionOnOverflow() {
        return actionOnOverflow;
    }

    /**
     * Sets the value of the actionOnOverflow property.
     * 
     * @param value allowed object is {@link ActionOnOverflowType }
     * 
     */
    public void setActionOnOverflow(ActionOnOverflowType value) {
        this.actionOnOverflow = value;
    }

    /**
     * Gets the value of the allCol property.
     * 
     * @return possible object is {@link Object }
     * 
     */
    public Object getAllCol() {
        // May be null when AllCol was absent; otherwise its runtime type is up to the JAXB
        // binding.
        return allCol;
    }

    /**
     * Sets the value of the allCol property.
     * 
     * @param value allowed object is {@link Object }
     * 
     */
    public void setAllCol(Object value) {
        this.allCol = value;
    }

    /**
     * Gets the value of the colName property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the colName property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getColName().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Object }
     * 
     * 
     */
    public List<Object> getColName() {
        // Lazy creation means callers get an empty list rather than null.
        if (colName == null) {
            colName = new ArrayList<Object>();
        }
        return this.colName;
    }

}
