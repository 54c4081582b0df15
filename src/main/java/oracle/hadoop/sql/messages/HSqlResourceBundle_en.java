/*
 * English-locale variant that reuses the base message table without changes.
 */
package oracle.hadoop.sql.messages;

public class HSqlResourceBundle_en extends HSqlResourceBundle
{
}
