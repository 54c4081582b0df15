package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for xaddocType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xaddocType", propOrder = {
    "xadsession",
    "xadtable",
    "xadfields",
    "xaddelim",
    "xadFilterPredicates"
})
public class XaddocType {

    // xadsession and xadtable are required by the schema; the other three children may be absent
    // and then read as null.
    @XmlElement(required = true)
    protected XadsessionType xadsession;
    @XmlElement(required = true)
    protected XadtableType xadtable;
    protected XadfieldsType xadfields;
    protected XaddelimType xaddelim;
    // With no name given, the element name is the field name "xadFilterPredicates" exactly.
    protected FilterPredicateType xadFilterPredicates;

    /**
     * Gets the value of the xadsession property.
     */
    public XadsessionType getXadsession() {
        return xadsession;
    }

    /**
     * Sets the value of the xadsession property.
     */
    public void setXadsession(XadsessionType value) {
        this.xadsession = value;
    }

    /**
     * Gets the value of the xadtable property.
     */
    public XadtableType getXadtable() {
        return xadtable;
    }

    /**
     * Sets the value of the xadtable property.
     */
    public void setXadtable(XadtableType value) {
        this.xadtable = value;
    }

    /**
     * Gets the value of the xadfields property.
     */
    public XadfieldsType getXadfields() {
        return xadfields;
    }

    /**
     * Sets the value of the xadfields property.
     */
    public void setXadfields(XadfieldsType value) {
        this.xadfields = value;
    }

    /**
     * Gets the value of the xaddelim property.
     */
    public XaddelimType getXaddelim() {
        return xaddelim;
    }

    /**
     * Sets the value of the xaddelim property.
     */
    public void setXaddelim(XaddelimType value) {
        this.xaddelim = value;
    }

    /**
     * Gets the value of the xadFilterPredicates property.
     */
    public FilterPredicateType getXadFilterPredicates() {
        return xadFilterPredicates;
    }

    /**
     * Sets the value of the xadFilterPredicates property.
     */
    public void setXadFilterPredicates(FilterPredicateType value) {
        this.xadFilterPredicates = value;
    }

}
