/*
 * Supplies the message patterns behind HSqlMessage as a list bundle keyed by each MSG constant's
 * name. HSqlMessage.getString looks up a pattern by id.toString() and fills its numbered
 * placeholders with MessageFormat only when arguments are passed. With no arguments the pattern
 * comes back unformatted, so a placeholder such as {0} stays literal.
 */
package oracle.hadoop.sql.messages;

import java.util.ListResourceBundle;

public class HSqlResourceBundle extends ListResourceBundle
{

    /**
     * Each row pairs a key with a pattern whose {n} markers take the n-th argument; for example,
     * IO_ERROR with the path /data/in gives IO error processing "/data/in". A MSG constant without
     * a row makes getString return its "error message not found" text instead of throwing.
     */
    private static final Object[][] MESSAGES = {
      { HSqlMessage.MSG.IO_ERROR.toString(), "IO error processing \"{0}\""},
      { HSqlMessage.MSG.CLUSTER_PROPERTIES_ERROR.toString(), "error processing cluster properties"},
      { HSqlMessage.MSG.XADDOC_INVALID_VALUE.toString(), "xaddoc element \"{0}\" is invalid \"{1}\""},
      { HSqlMessage.MSG.XADDOC_UNSUPPORTED.toString(), "xaddoc feature \"{0}\" is not supported for value \"{1}\""},
      { HSqlMessage.MSG.XADDOC_GENERAL.toString(), "error configuring from xaddoc: \"{0}\""},
      { HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE.toString(), "error parsing \"{0}\" expecting \"{1}\" at location {2}"},
      { HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE_1.toString(), "error parsing \"{0}\" {1}"},
      { HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE_2.toString(), "error parsing \"{0}\", \"{1}\" is defined more than once without a column clause"},
      { HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE_3.toString(), "error parsing \"{0}\" duplicate \"col\" value was found"},
      { HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_PARSE_4.toString(), "error parsing \"{0}\" unexpected input found at location {1}"},
      { HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_FIELD_NOT_FOUND.toString(), "error parsing \"{0}\" field name \"{1}\" not found"},
      { HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_COLS_NOT_FOUND.toString(), "error parsing \"{0}\" column name(s) {1} not found"},
      { HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_NOT_SUPPORTED_FOR_COLUMN.toString(), "access parameter \"{0}\" is not supported for column \"{1}\""},
      { HSqlMessage.MSG.FEATURE_NOT_SUPPORTED.toString(), "{0} not supported"},
      { HSqlMessage.MSG.READER_VALIDATION_GENERAL.toString(), "Error validating reader: {0}"},
      { HSqlMessage.MSG.GENERIC_INVALID_VALUE.toString(), "property \"{0}\" has an invalid value \"{1}\""},
      { HSqlMessage.MSG.INTERNAL.toString(), "Internal error: {0}"},
      { HSqlMessage.MSG.WRAPPED.toString(), "Wrapped exception: {0}"},
      { HSqlMessage.MSG.GENERAL.toString(), "{0}"},
      { HSqlMessage.MSG.ACCESS_DENIED.toString(), "Access is denied"},
      { HSqlMessage.MSG.SENTRY_TBL_PRIV.toString(), "User {0} does not have SELECT privileges on oracle table {1} for Server={2}->Db={3}->Table={4}"},
      { HSqlMessage.MSG.SENTRY_COL_PRIV.toString(), "User {0} does not have SELECT privileges on oracle table {1} column {2} for Server={3}->Db={4}->Table={5}->Field={6}"}
    };

    @Override
    protected Object[][] getContents()
    {
        // The same array is returned on each call, and ListResourceBundle loads it into its lookup
        // table.
        return MESSAGES;
    }
}
