package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for OverflowActionListType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OverflowActionListType", propOrder = {
    "overflowAction"
})
public class OverflowActionListType {

    // Required in XML, yet null until unmarshalling or the first getter call.
    @XmlElement(name = "OverflowAction", required = true)
    protected List<OverflowActionType> overflowAction;

    /**
     * Gets the value of the overflowAction property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the overflowAction property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getOverflowAction().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link OverflowActionType }
     * 
     * 
     */
    public List<OverflowActionType> getOverflowAction() {
        // Every call returns the same live list, created empty on first use.
        if (overflowAction == null) {
            overflowAction = new ArrayList<OverflowActionType>();
        }
        return this.overflowAction;
    }

}
