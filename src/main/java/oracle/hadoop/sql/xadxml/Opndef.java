package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for opndef complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "opndef", propOrder = {
    "opntyp",
    "dataType"
})
@XmlSeeAlso({
    // Registers the subclasses with JAXB so polymorphic operands in the XML can be bound to them.
    Optdef.class,
    Strdef.class,
    Coldef.class
})
public class Opndef {

    // Opntyp should agree with the concrete subclass, but nothing in the shown code enforces that.
    @XmlElement(required = true)
    protected Opntyp opntyp;
    // Optional; null means the DataType element was absent.
    @XmlElement(name = "DataType")
    protected Integer dataType;

    /**
     * Gets the value of the opntyp property.
     * 
     * @return possible object is {@link Opntyp }
     * 
     */
    public Opntyp getOpntyp() {
        return opntyp;
    }

    /**
     * Sets the value of the opntyp property.
     * 
     * @param value allowed object is {@link Opntyp }
     * 
     */
    public void setOpntyp(Opntyp value) {
        this.opntyp = value;
    }

    /**
     * Gets the value of the dataType property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getDataType() {
        return dataType;
    }

    /**
     * Sets the value of the dataType property.
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setDataType(Integer value) {
        this.dataType = value;
    }

}
