/*
 * Lists the opttype operator codes, which are spelled in XML exactly as the constant names.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for opttype.
 * 
 */
@XmlType(name = "opttype")
@XmlEnum
public enum Opttype {

    OPTTEQ,
    OPTTNE,
    OPTTGT,
    OPTTGE,
    OPTTLT,
    OPTTLE,
    OPTAND,
    OPTOR,
    OPTTINLO,
    OPTTINLA,
    OPTTNU,
    OPTTNN;

    public String value() {
        return name();
    }

    /**
     * valueOf is case-sensitive and throws IllegalArgumentException on an unknown name, and
     * NullPointerException on null.
     */
    public static Opttype fromValue(String v) {
        return valueOf(v);
    }

}
