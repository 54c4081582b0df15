package oracle.hadoop.sql.messages;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * HSqlMessage is for determining on a message to display.
 * <p/>
 * It handles locating the resource bundle and
 * calling MessageFormat giving a formatted message for display.
 * <p/>
 * Typical usage of HSqlMessage looks like:
 * <p/>
 * <br>msg = HSqlMessage.getString(HSqlMessage.MSG.IO_ERROR, path);
 */
public class HSqlMessage
{
    private static final String RSRC_BUNDLE_NAME = "oracle.hadoop.sql.messages.HSqlResourceBundle";

    public enum MSG
    {
        GENERIC_INVALID_VALUE,
        XADDOC_INVALID_VALUE,
        XADDOC_UNSUPPORTED,
        XADDOC_GENERAL,
        XADDOC_ACCESS_PARAMETER_PARSE,
        XADDOC_ACCESS_PARAMETER_PARSE_1,
        XADDOC_ACCESS_PARAMETER_PARSE_2,
        XADDOC_ACCESS_PARAMETER_PARSE_3,
        XADDOC_ACCESS_PARAMETER_PARSE_4,
        XADDOC_ACCESS_PARAMETER_COLS_NOT_FOUND,
        XADDOC_ACCESS_PARAMETER_FIELD_NOT_FOUND,
        XADDOC_ACCESS_PARAMETER_NOT_SUPPORTED_FOR_COLUMN,
        FEATURE_NOT_SUPPORTED,
        READER_VALIDATION_GENERAL,
        IO_ERROR,
        CLUSTER_PROPERTIES_ERROR,
        INTERNAL,

        SENTRY_TBL_PRIV,
        SENTRY_COL_PRIV,
        HIVE_SENTRY_PRIV,
        WRAPPED,
        GENERAL,
        ACCESS_DENIED

    }

    /**
     * Loaded once in the default locale when the class is loaded; a missing bundle fails class
     * initialization, not getString.
     */
    private static final ResourceBundle s_bundle =
        ResourceBundle.getBundle(RSRC_BUNDLE_NAME,
                                 Locale.getDefault());

    /**
     * With no arguments the text is returned unformatted, so quotes and braces in it stay literal.
     * Otherwise MessageFormat fills {0}, {1} and so on from args.
     */
    public static String getString(MSG id, Object... args)
    {
        try
        {
            if (args.length == 0)
                return s_bundle.getString(id.toString());
            else
                return MessageFormat.format(s_bundle.getString(id.toString()), args);
        } catch (MissingResourceException missingResourceException)
        {
            // An unknown key yields a fallback text instead of throwing, so building an error
            // message never itself fails.
            return "error message not found: " + id.toString();
        }
    }

}
