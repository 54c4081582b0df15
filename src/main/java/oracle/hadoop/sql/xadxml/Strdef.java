package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for Strdef 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "strdef", propOrder = {
    "strtyp",
    "strcons",
    "b64Cons",
    "bindID",
    "deferred"
})
public class Strdef
    extends Opndef
{

    // Required in the schema, so a Strdef without a strtyp does not match "strdef", though the
    // unmarshaller leaves the field null rather than failing.
    @XmlElement(required = true)
    protected Strtyp strtyp;
    protected String strcons;
    // Maps to the element "b64cons"; JAXB writes a byte[] as base64 text and decodes it back to
    // raw bytes on read.
    @XmlElement(name = "b64cons")
    protected byte[] b64Cons;
    // Wrapper types here and below let an absent element stay null, so callers must check for null
    // before unboxing.
    @XmlElement(name = "BindID")
    protected Integer bindID;
    @XmlElement(name = "Deferred")
    protected Boolean deferred;

    /**
     * Gets the value of the strtyp property.
     */
    public Strtyp getStrtyp() {
        return strtyp;
    }

    /**
     * Sets the value of the strtyp property.
     */
    public void setStrtyp(Strtyp value) {
        this.strtyp = value;
    }

    /**
     * Gets the value of the strcons property.
     */
    public String getStrcons() {
        return strcons;
    }

    /**
     * Sets the value of the strcons property.
     */
    public void setStrcons(String value) {
        this.strcons = value;
    }

    /**
     * Gets the value of the b64Cons property.
     */
    public byte[] getB64Cons() {
        return b64Cons;
    }

    /**
     * Sets the value of the b64Cons property.
     */
    public void setB64Cons(byte[] value) {
        // The array is stored as given, not copied, so later changes by the caller show through
        // this object.
        this.b64Cons = ((byte[]) value);
    }

    /**
     * Gets the value of the bindID property.
     */
    public Integer getBindID() {
        return bindID;
    }

    /**
     * Sets the value of the bindID property.
     */
    public void setBindID(Integer value) {
        this.bindID = value;
    }

    /**
     * Gets the value of the deferred property.
     */
    public Boolean isDeferred() {
        return deferred;
    }

    /**
     * Sets the value of the deferred property.
     */
    public void setDeferred(Boolean value) {
        this.deferred = value;
    }

}
