package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for coldef complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "coldef", propOrder = {
    "column"
})
public class Coldef
    extends Opndef {

    // Holds the column name text for an operand whose kind is given by the inherited opntyp field.
    @XmlElement(name = "Column", required = true)
    protected String column;

    /**
     * Gets the value of the column property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getColumn() {
        // May return null when the Column element was missing and the object was built by hand or
        // without validation.
        return column;
    }

    /**
     * Sets the value of the column property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setColumn(String value) {
        this.column = value;
    }

}
