/*
 * Lists the opntyp operand kinds. The XML text is the constant name itself, so no mapping table is
 * kept.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for opntyp.
 * 
 */
@XmlType(name = "opntyp")
@XmlEnum
public enum Opntyp {

    OPNTOPT,
    OPNTCOL,
    OPNTSTR;

    public String value() {
        return name();
    }

    public static Opntyp fromValue(String v) {
        return valueOf(v);
    }

}
