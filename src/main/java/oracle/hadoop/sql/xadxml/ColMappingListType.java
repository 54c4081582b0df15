package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ColMappingListType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ColMappingListType", propOrder = {
    "colMapping"
})
public class ColMappingListType {

    // Required by the schema, but the field is only created on demand, so access it through
    // getColMapping instead of reading the field.
    @XmlElement(name = "ColMapping", required = true)
    protected List<ColMappingType> colMapping;

    /**
     * Gets the value of the colMapping property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the colMapping property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getColMapping().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ColMappingType }
     * 
     * 
     */
    public List<ColMappingType> getColMapping() {
        // The first call creates the list; every later call hands back that same live instance.
        if (colMapping == null) {
            colMapping = new ArrayList<ColMappingType>();
        }
        return this.colMapping;
    }

}
