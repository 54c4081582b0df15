package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FilterPredicateType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FilterPredicateType", propOrder = {
    "optopv"
})
public class FilterPredicateType {

    // Typed as the base class; during unmarshalling the xsi:type in the XML selects Optdef, Strdef
    // or Coldef.
    protected Opndef optopv;

    /**
     * Gets the value of the optopv property.
     * 
     * @return possible object is {@link Opndef }
     * 
     */
    public Opndef getOptopv() {
        // The result may be a subclass, so check its type or opntyp before casting.
        return optopv;
    }

    /**
     * Sets the value of the optopv property.
     * 
     * @param value allowed object is {@link Opndef }
     * 
     */
    public void setOptopv(Opndef value) {
        this.optopv = value;
    }

}
