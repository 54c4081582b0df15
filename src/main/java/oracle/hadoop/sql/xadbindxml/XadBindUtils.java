/*
 * Parses an XML bind document into this package's JAXB types and returns the root XadBindDocType.
 * The Properties overload derives a validation flag and passes it to the stream overload. That
 * overload gets a per-thread JAXBContext, unmarshals through a StAX reader and closes the reader
 * before it returns.
 */
package oracle.hadoop.sql.xadbindxml;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.hadoop.sql.xadxml.XadUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class XadBindUtils {

    private static final Log LOG = LogFactory.getLog(XadBindUtils.class);

    ////////////////////////////////////////////////////
    ///// XADBINDDOC
    ////////////////////////////////////////////////////

    private static final String XADBINDDOC_SCHEMA = 
        "oracle/hadoop/sql/xadbindxml/xadbinddoc.xsd";

    public static XadBindDocType 
    getXadBindDoc(InputStream istm, Properties props)
    throws
        JAXBException,
        SAXException,
        XMLStreamException {
        // XadUtils.getJXADValidateXml turns the properties into the boolean validation flag.
        return getXadBindDoc(istm, XadUtils.getJXADValidateXml(props));
        }

    // one JAXBContext per thread

    private static ThreadLocal<JAXBContext> jaxbBindContextTL = 
        new ThreadLocal<JAXBContext>();

    /**
     * Each thread builds its context on first use and reuses it on later calls, so no context
     * instance is shared across threads.
     */
    private static JAXBContext getBindJAXBContext() throws JAXBException {

        JAXBContext jc = jaxbBindContextTL.get();

        if (null == jc) {

            LOG.debug("creating bind JAXBContext");

            // The context path is this class's package, whose ObjectFactory registers the element
            // declarations, and the system class loader is used to resolve it.
            jc = JAXBContext.newInstance(
                XadBindUtils.class.getPackage().getName(),
                ClassLoader.getSystemClassLoader()
                );
            jaxbBindContextTL.set(jc);
        }

        return jc;
    }
    
    // validate is currently not applied
    public static XadBindDocType
    getXadBindDoc(InputStream istm, boolean validate)
    throws
        JAXBException,
        SAXException,
        XMLStreamException {

        // A null stream fails at once, before any JAXB setup.
        if (null == istm) throw new NullPointerException();

        Unmarshaller unmarshaller = null;
        XMLStreamReader xmlsr = null;

        try {

            LOG.debug("creating the unmarshaller");

            // A new Unmarshaller is created on every call, because JAXB Unmarshaller instances are
            // not thread-safe.
            unmarshaller = getBindJAXBContext().createUnmarshaller();

            LOG.debug("unmarshalling bind doc");

            xmlsr = XadUtils.createXMLStreamReader(istm);

            // Unmarshalling against a declared type binds the root element's content to
            // XadBindDocType whatever the element's name.
            JAXBElement<XadBindDocType> jaxbe = 
                unmarshaller.unmarshal(xmlsr, XadBindDocType.class);

            return jaxbe.getValue();

        } finally {

            // Closing the XMLStreamReader leaves istm open for the caller to close, and close
            // errors are ignored so they cannot hide the result or an earlier exception.
            if (null != xmlsr) try { xmlsr.close(); } catch (XMLStreamException e) { ; }

        }
    }

}
