package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xadfieldsType", propOrder = {
    "numFlds",
    "fieldList",
    "overflowActionList",
    "colMappingList",
    "errorActionList"
})
public class XadfieldsType {

    // A primitive int, so an absent NumFlds unmarshals as 0.
    @XmlElement(name = "NumFlds")
    protected int numFlds;
    // FieldList is the only required child here; the three action and mapping lists may be null.
    @XmlElement(name = "FieldList", required = true)
    protected FieldListType fieldList;
    @XmlElement(name = "OverflowActionList")
    protected OverflowActionListType overflowActionList;
    @XmlElement(name = "ColMappingList")
    protected ColMappingListType colMappingList;
    @XmlElement(name = "ErrorActionList")
    protected ErrorActionListType errorActionList;

    /**
     * Gets the value of the numFlds property.
     */
    public int getNumFlds() {
        return numFlds;
    }

    /**
     * Sets the value of the numFlds property.
     */
    public void setNumFlds(int value) {
        this.numFlds = value;
    }

    /**
     * Gets the value of the fieldList property.
     */
    public FieldListType getFieldList() {
        return fieldList;
    }

    /**
     * Sets the value of the fieldList property.
     */
    public void setFieldList(FieldListType value) {
        this.fieldList = value;
    }

    /**
     * Gets the value of the overflowActionList property.
     */
    public OverflowActionListType getOverflowActionList() {
        return overflowActionList;
    }

    /**
     * Sets the value of the overflowActionList property.
     */
    public void setOverflowActionList(OverflowActionListType value) {
        this.overflowActionList = value;
    }

    /**
     * Gets the value of the colMappingList property.
     */
    public ColMappingListType getColMappingList() {
        return colMappingList;
    }

    /**
     * Sets the value of the colMappingList property.
     */
    public void setColMappingList(ColMappingListType value) {
        this.colMappingList = value;
    }

    /**
     * Gets the value of the errorActionList property.
     */
    public ErrorActionListType getErrorActionList() {
        return errorActionList;
    }

    /**
     * Sets the value of the errorActionList property.
     */
    public void setErrorActionList(ErrorActionListType value) {
        this.errorActionList = value;
    }

}
