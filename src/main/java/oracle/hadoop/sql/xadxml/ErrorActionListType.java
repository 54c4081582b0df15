package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ErrorActionListType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorActionListType", propOrder = {
    "errorAction"
})
public class ErrorActionListType {

    // Required in XML, but held null until unmarshalling or the first getter call.
    @XmlElement(name = "ErrorAction", required = true)
    protected List<ErrorActionType> errorAction;

    /**
     * Gets the value of the errorAction property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the errorAction property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getErrorAction().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ErrorActionType }
     * 
     * 
     */
    public List<ErrorActionType> getErrorAction() {
        // Lazy creation guarantees a non-null, mutable list that is shared with this object.
        if (errorAction == null) {
            errorAction = new ArrayList<ErrorActionType>();
        }
        return this.errorAction;
    }

}
