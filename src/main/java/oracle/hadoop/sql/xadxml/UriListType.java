/*
 * Binds a list of Uri elements; the getter creates the list on first use and returns it live, so
 * callers add entries through it.
 */
package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UriListType", propOrder = {
    "uri"
})
public class UriListType {

    @XmlElement(name = "Uri", required = true)
    protected List<Uri> uri;

    /**
     * Gets the value of the uri property.
     */
    public List<Uri> getUri() {
        // The field stays null until first access, so callers never receive null.
        if (uri == null) {
            uri = new ArrayList<Uri>();
        }
        return this.uri;
    }

}
