package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xadtableType", propOrder = {
    "schema",
    "name",
    "objNo",
    "numCols",
    "colList",
    "numRefCols",
    "refColList"
})
public class XadtableType {

    @XmlElement(name = "Schema", required = true)
    protected String schema;
    @XmlElement(name = "Name", required = true)
    protected String name;
    // ObjNo and NumCols are primitive ints and read as 0 when absent; NumRefCols is an Integer and
    // reads as null.
    @XmlElement(name = "ObjNo")
    protected int objNo;
    // NumCols is kept apart from ColList, so nothing here makes the count match the list length.
    @XmlElement(name = "NumCols")
    protected int numCols;
    @XmlElement(name = "ColList", required = true)
    protected ColListType colList;
    @XmlElement(name = "NumRefCols")
    protected Integer numRefCols;
    // RefColList is optional, and when it is absent this getter returns null rather than an empty
    // list.
    @XmlElement(name = "RefColList")
    protected RefColList refColList;

    /**
     * Gets the value of the schema property.
     */
    public String getSchema() {
        return schema;
    }

    /**
     * Sets the value of the schema property.
     */
    public void setSchema(String value) {
        this.schema = value;
    }

    /**
     * Gets the value of the name property.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the objNo property.
     */
    public int getObjNo() {
        return objNo;
    }

    /**
     * Sets the value of the objNo property.
     */
    public void setObjNo(int value) {
        this.objNo = value;
    }

    /**
     * Gets the value of the numCols property.
     */
    public int getNumCols() {
        return numCols;
    }

    /**
     * Sets the value of the numCols property.
     */
    public void setNumCols(int value) {
        this.numCols = value;
    }

    /**
     * Gets the value of the colList property.
     */
    public ColListType getColList() {
        return colList;
    }

    /**
     * Sets the value of the colList property.
     */
    public void setColList(ColListType value) {
        this.colList = value;
    }

    /**
     * Gets the value of the numRefCols property.
     */
    public Integer getNumRefCols() {
        return numRefCols;
    }

    /**
     * Sets the value of the numRefCols property.
     */
    public void setNumRefCols(Integer value) {
        this.numRefCols = value;
    }

    /**
     * Gets the value of the refColList property.
     */
    public RefColList getRefColList() {
        return refColList;
    }

    /**
     * Sets the value of the refColList property.
     */
    public void setRefColList(RefColList value) {
        this.refColList = value;
    }


    // An anonymous schema type, which is why it is nested here and has an empty type name.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "refCol"
    })
    public static class RefColList {

        @XmlElement(name = "RefCol", required = true)
        protected List<String> refCol;

        /**
         * Gets the value of the refCol property.
         */
        public List<String> getRefCol() {
            // The list is created on first access and is live, so any change to it goes straight
            // into this object.
            if (refCol == null) {
                refCol = new ArrayList<String>();
            }
            return this.refCol;
        }

    }

}
