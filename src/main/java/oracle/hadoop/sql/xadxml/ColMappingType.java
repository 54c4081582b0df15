package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ColMappingType complex type.
 * Maps one column of the external table to the field, or the expression, that supplies it.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ColMappingType", propOrder = {
    "colName",
    "field",
    "expr"
})
public class ColMappingType {

    // The document's element names are capitalised (ColName, Field, Expr) and differ from the
    // field names; the annotations map one to the other.
    @XmlElement(name = "ColName", required = true)
    protected String colName;
    // Field and Expr are optional and read as null when absent.
    @XmlElement(name = "Field")
    protected String field;
    @XmlElement(name = "Expr")
    protected String expr;

}
