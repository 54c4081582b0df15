/*
 * Lists the three string operand kinds; each maps to an XML enumeration value equal to its
 * constant name.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for Strtyp 
 */
@XmlType(name = "strtyp")
@XmlEnum
public enum Strtyp {
    STRTCONS,
    STRTNULL,
    STRTBIND;

    public String value() {
        return name();
    }

    public static Strtyp fromValue(String v) {
        // valueOf throws IllegalArgumentException for any string that does not exactly match a
        // constant name.
        return valueOf(v);
    }

}
