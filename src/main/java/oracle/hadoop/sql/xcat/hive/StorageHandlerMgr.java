package oracle.hadoop.sql.xcat.hive;

import java.util.Properties;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * single place to manage the Storage Handler
 * only reflection related methods can throw
 *
 */
public class StorageHandlerMgr
{
  private static final Log LOG = LogFactory.getLog( StorageHandlerMgr.class );

  private final String name;
  private final HiveStorageHandler storageHandler;

  /**
   * create a storage handler manager
   * @param name storage handler name
   * @param conf hadoop configuration (probably hive client)
   * @throws XCatException could not load the class
   */
  public StorageHandlerMgr( String name, Configuration conf)
    throws XCatException
  {
    if ( null == name )
      throw new IllegalArgumentException( "null name" );
    if ( null == conf )
      throw new IllegalArgumentException( "null conf" );

    this.name = name;
    // The handler is instantiated eagerly, so a class that cannot be found fails construction with
    // an XCatException.
    this.storageHandler = getStorageHandler( name, conf );

    // The debug line calls into the storage handler, which must return non-null SerDe and format
    // classes.
    if ( LOG.isDebugEnabled() )
    {
      LOG.debug( "storage handler: name=" + getName() +
                " deser=" + getDeserializerClassName() +
                " infm=" + getInputFormatClassName() +
                " outfm=" + getOutputFormatClassName() );
    }
  }

  public String getName() { return this.name; }

  public HiveStorageHandler getStorageHandler()
  {
    return this.storageHandler;
  }

  public String getDeserializerClassName()
  {
    return storageHandler.getSerDeClass().getName();
  }

  public String getInputFormatClassName()
  {
    return storageHandler.getInputFormatClass().getName();
  }

  public String getOutputFormatClassName()
  {
    return storageHandler.getOutputFormatClass().getName();
  }

  public HiveStoragePredicateHandler getPredicateHandler()
  {
    // Callers should check isPredicateHandler first; otherwise this throws IllegalStateException.
    if ( !isPredicateHandler() )
      throw new IllegalStateException( "does not support predicates" );

    return (HiveStoragePredicateHandler) storageHandler;
  }

  /**
   * associate with the storage handler in hive
   * @param name name of storage handler
   * @param conf hadoop/hive configuration
   * @return new storage handler
   * @throws XCatException could not find the storage handler
   */
  private HiveStorageHandler getStorageHandler( String name,
                                              Configuration conf )
  throws XCatException
  {
    try
    {
      Class c = conf.getClassByName( name );
      // ReflectionUtils.newInstance also applies conf to a Configurable handler. A class that does
      // not implement HiveStorageHandler fails this cast with ClassCastException, which is not
      // wrapped.
      return ( HiveStorageHandler ) ReflectionUtils.newInstance( c, conf );
    }
    catch ( ClassNotFoundException e )
    {
      // Only ClassNotFoundException is turned into an XCatException; other reflection failures
      // propagate unchecked.
      if ( LOG.isDebugEnabled() )
        LOG.debug( "storage handler not found: ", e );

      throw new XCatException( ErrorType.ERROR_INTERNAL_EXCEPTION, e );
    }
  }

  private Deserializer getDeserializer( Configuration conf )
  {
    return ReflectionUtils.newInstance(
                                            storageHandler.getSerDeClass(), conf );
  }

  /**
   * load the deserializer class and initialize it with the conf and props
   * @param conf
   * @param props
   * @return
   * @throws JXADException
   */
  public Deserializer getInitializedDeserializer( Configuration conf, Properties props )
    throws JXADException
  {
    // A new deserializer instance is created on each call, so callers do not share state.
    Deserializer deser = getDeserializer( conf );

    try
    {
      deser.initialize( conf, props );
    }
    catch ( SerDeException e )
    {
      // An initialization failure is reported as an internal JXADException, with the
      // SerDeException as its cause.
      throw new JXADException( JXADException.CODE.INTERNAL, e,
                               HSqlMessage.MSG.GENERAL );
    }

    return deser;
  }

  /**
   * support predicates
   * @return
   */
  public boolean isPredicateHandler()
  {
    return ( storageHandler instanceof HiveStoragePredicateHandler );
  }
} // end StorageHandlerMgr
