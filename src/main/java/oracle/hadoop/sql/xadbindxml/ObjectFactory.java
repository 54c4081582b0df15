package oracle.hadoop.sql.xadbindxml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the oracle.hadoop.sql.xadbindxml package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Every name lives in the empty namespace; each must match the schema's element names exactly,
     * including case.
     */
    private final static QName _BindID_QNAME =
            new QName("", "BindID");
    private final static QName _Strcons_QNAME =
            new QName("", "strcons");
    private final static QName _XadFilterBinds_QNAME =
            new QName("", "xadFilterBinds");
    private final static QName _B64Cons_QNAME =
            new QName("", "b64cons");
    /**
     * DisablePPD and BindID are capitalised while the other element names are lowercase; the XML
     * is case-sensitive.
     */
    private final static QName _DisablePPD_QNAME =
            new QName("", "DisablePPD");
    private final static QName _Xadbinddoc_QNAME =
            new QName("", "xadbinddoc");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: oracle.hadoop.sql.xadbindxml
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link FilterBindsType }
     * 
     */
    public FilterBindsType createFilterBindsType() {
        return new FilterBindsType();
    }

    /**
     * Create an instance of {@link XadBindDocType }
     * 
     */
    public XadBindDocType createXadBindDocType() {
        return new XadBindDocType();
    }

    /**
     * Create an instance of {@link Binddef }
     * 
     */
    public Binddef createBinddef() {
        return new Binddef();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link Integer } {@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "BindID")
    public JAXBElement<Integer> createBindID(Integer value) {
        // Passing null as the scope declares these as global elements, not elements local to one
        // type.
        return new JAXBElement<Integer>(_BindID_QNAME, Integer.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "strcons")
    public JAXBElement<String> createStrcons(String value) {
        return new JAXBElement<String>(_Strcons_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link FilterBindsType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "xadFilterBinds")
    public JAXBElement<FilterBindsType> createXadFilterBinds(
        FilterBindsType value) {
        // xadFilterBinds is a global element that XadBindDocType uses by reference, so it needs
        // this declaration.
        return new JAXBElement<FilterBindsType>(
                _XadFilterBinds_QNAME,
                FilterBindsType.class,
                null,
                value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link byte[] }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "b64cons")
    public JAXBElement<byte[]> createB64Cons(byte[] value) {
        // The cast is redundant; the array is wrapped as given and is not copied.
        return new JAXBElement<byte[]>(_B64Cons_QNAME, byte[].class, null, ((byte[]) value));
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link Boolean }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "DisablePPD")
    public JAXBElement<Boolean> createDisablePPD(Boolean value) {
        return new JAXBElement<Boolean>(_DisablePPD_QNAME, Boolean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link XadBindDocType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "xadbinddoc")
    public JAXBElement<XadBindDocType> createXadbinddoc(XadBindDocType value) {
        // Wraps the root document element for marshalling; unmarshalling reads it by type in
        // XadBindUtils.
        return new JAXBElement<XadBindDocType>(_Xadbinddoc_QNAME,
                XadBindDocType.class, null, value);
    }

}
