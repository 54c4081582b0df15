package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ErrorActionType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorActionType", propOrder = {
    "actionOnError",
    "replVal",
    "allCol",
    "colName"
})
public class ErrorActionType {

    // Selects one of Reject, SetNull or Replace; an element text outside those three cannot be
    // mapped to a constant.
    @XmlElement(name = "ActionOnError", required = true)
    protected ActionOnErrorType actionOnError;
    // Optional. The shown code does not tie it to REPLACE; any such pairing is not checked here.
    @XmlElement(name = "ReplVal")
    protected String replVal;
    // A Boolean wrapper, so absent means null, which is distinct from false.
    @XmlElement(name = "AllCol")
    protected Boolean allCol;
    // ColName may repeat, and every occurrence becomes one entry in this list in document order.
    @XmlElement(name = "ColName")
    protected List<String> colName;

    /**
     * Gets the value of the actionOnError property.
     * 
     * @return possible object is {@link ActionOnErrorType }
     * 
     */
    public ActionOnErrorType getActionOnError() {
        return actionOnError;
    }

    /**
     * Sets the value of the actionOnError property.
     * 
     * @param value allowed object is {@link ActionOnErrorType }
     * 
     */
    public void setActionOnError(ActionOnErrorType value) {
        this.actionOnError = value;
    }

    /**
     * Gets the value of the replVal property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getReplVal() {
        return replVal;
    }

    /**
     * Sets the value of the replVal property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setReplVal(String value) {
        this.replVal = value;
    }

    /**
     * Gets the value of the allCol property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isAllCol() {
        // Returns null when AllCol was absent, so unboxing the result without a null check throws
        // NullPointerException.
        return allCol;
    }

    /**
     * Sets the value of the allCol property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setAllCol(Boolean value) {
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
     * Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getColName() {
        // Callers get an empty list when no ColName elements were present, never null.
        if (colName == null) {
            colName = new ArrayList<String>();
        }
        return this.colName;
    }

}
