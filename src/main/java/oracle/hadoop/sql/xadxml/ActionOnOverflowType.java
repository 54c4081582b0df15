/*
 * Binds the two strings of the ActionOnOverflowType schema enumeration, "Truncate" and "Error", to
 * constants. value() returns the XML spelling and fromValue() maps it back.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ActionOnOverflowType.
 * 
 */
@XmlType(name = "ActionOnOverflowType")
@XmlEnum
public enum ActionOnOverflowType {

    @XmlEnumValue("Truncate")
    TRUNCATE("Truncate"),
    @XmlEnumValue("Error")
    ERROR("Error");
    private final String value;

    ActionOnOverflowType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares exactly, so "truncate" fails, and any unmatched or null input throws
     * IllegalArgumentException.
     */
    public static ActionOnOverflowType fromValue(String v) {
        for (ActionOnOverflowType c: ActionOnOverflowType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
