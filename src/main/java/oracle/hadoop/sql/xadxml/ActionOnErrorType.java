/*
 * Maps the three XML strings of the ActionOnErrorType schema enumeration to Java constants. JAXB
 * binds them through the XmlEnumValue annotations, while value() and fromValue() convert by hand
 * in both directions.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ActionOnErrorType.
 * 
 */
@XmlType(name = "ActionOnErrorType")
@XmlEnum
public enum ActionOnErrorType {

    @XmlEnumValue("Reject")
    REJECT("Reject"),
    @XmlEnumValue("SetNull")
    SET_NULL("SetNull"),
    @XmlEnumValue("Replace")
    REPLACE("Replace");
    private final String value;

    ActionOnErrorType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans values() and matches exactly and case-sensitively, so "reject" or null throws
     * IllegalArgumentException carrying the input.
     */
    public static ActionOnErrorType fromValue(String v) {
        for (ActionOnErrorType c: ActionOnErrorType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
