package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ColListType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ColListType", propOrder = {
    "col"
})
public class ColListType {

    // The element is required in XML, but the Java field is null until unmarshalling or the first
    // call to getCol.
    @XmlElement(name = "Col", required = true)
    protected List<ColType> col;

    /**
     * Gets the value of the col property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the col property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getCol().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ColType }
     * 
     * 
     */
    public List<ColType> getCol() {
        // Lazy creation means callers get an empty list rather than null, and anything they add
        // stays in this object.
        if (col == null) {
            col = new ArrayList<ColType>();
        }
        return this.col;
    }

}
