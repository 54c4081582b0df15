/*
 * Stand-in for the loader library's oracle.hadoop.loader.database.IColumn (no registry serves it):
 * one column of a database table. getDataType gives the database's type code (1 VARCHAR2,
 * 2 NUMBER, 12 DATE, 23 RAW, 96 CHAR, 100 BINARY_FLOAT, 101 BINARY_DOUBLE, 112 CLOB, 113 BLOB,
 * 180 TIMESTAMP, 181 TIMESTAMP WITH TIME ZONE, 182 INTERVAL YEAR TO MONTH, 183 INTERVAL DAY TO
 * SECOND, 231 TIMESTAMP WITH LOCAL TIME ZONE).
 */
package oracle.hadoop.loader.database;

public interface IColumn
{
  String getName();

  int getDataType();

  int getPrecision();

  int getScale();

  boolean isCharacterType();

  boolean isBinaryType();

  boolean isLobType();
}
