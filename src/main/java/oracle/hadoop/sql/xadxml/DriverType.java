/*
 * Binds the DriverType schema strings to constants, with value() and fromValue() converting
 * between the XML spelling and the constant.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DriverType.
 * 
 */
@XmlType(name = "DriverType")
@XmlEnum
public enum DriverType {

    @XmlEnumValue("Hive")
    HIVE("Hive"),
    /**
     * With no XmlEnumValue here, JAXB falls back to the constant name, which equals the stored
     * "HDFS" string.
     */
    HDFS("HDFS"),
    @XmlEnumValue("BigSQL")
    BIG_SQL("BigSQL");
    private final String value;

    DriverType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static DriverType fromValue(String v) {
        for (DriverType c: DriverType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
