package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for optdef complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "optdef", propOrder = {
    "opttype",
    "optopv"
})
public class Optdef
    extends Opndef {

    // An operator node; its operands are held in optopv and may themselves be Optdef nodes, which
    // forms a tree.
    @XmlElement(required = true)
    protected Opttype opttype;
    // The shown code does not check the number of operands against the operator.
    protected List<Opndef> optopv;

    /**
     * Gets the value of the opttype property.
     * 
     * @return possible object is {@link Opttype }
     * 
     */
    public Opttype getOpttype() {
        return opttype;
    }

    /**
     * Sets the value of the opttype property.
     * 
     * @param value allowed object is {@link Opttype }
     * 
     */
    public void setOpttype(Opttype value) {
        this.opttype = value;
    }

    /**
     * Gets the value of the optopv property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the optopv property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getOptopv().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Opndef }
     * 
     * 
     */
    public List<Opndef> getOptopv() {
        // Lazy creation: an operator with no operands in the XML yields an empty list, not null.
        if (optopv == null) {
            optopv = new ArrayList<Opndef>();
        }
        return this.optopv;
    }

}
