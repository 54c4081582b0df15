package oracle.hadoop.sql;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.bind.DatatypeConverter;

import oracle.hadoop.sql.ColumnAttribute.ColumnMap;
import oracle.hadoop.sql.ColumnAttribute.ErrorOption;
import oracle.hadoop.sql.ColumnAttribute.ErrorOption.ErrorAction;
import oracle.hadoop.sql.ColumnAttribute.OverflowOption;
import oracle.hadoop.sql.ColumnAttribute.OverflowOption.OverflowAction;
import oracle.hadoop.sql.JXADException.CODE;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.nio.ByteBufferInputStream;
import oracle.hadoop.sql.xadbindxml.Binddef;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.Coldef;
import oracle.hadoop.sql.xadxml.Opndef;
import oracle.hadoop.sql.xadxml.Opntyp;
import oracle.hadoop.sql.xadxml.Optdef;
import oracle.hadoop.sql.xadxml.Opttype;
import oracle.hadoop.sql.xadxml.Strdef;
import oracle.hadoop.sql.xadxml.Strtyp;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema.XCatFieldType;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.hbase.ColumnMappings.ColumnMapping;
import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.hbase.HBaseSerDeParameters;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler.DecomposedPredicate;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFIn;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPAnd;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqual;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrGreaterThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrLessThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPGreaterThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPLessThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNot;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNotEqual;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNotNull;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNull;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPOr;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapred.JobConf;

/**
Some common methods/classes for predicate processing.
 */
public final class PredUtils
{
  private static final Log LOG = LogFactory.getLog(PredUtils.class);
  // Constants
  private static final long LONG_INT_MAX_VALUE = Integer.MAX_VALUE;
  /**
   * Java primitive bounds held as long so a literal's long value can be range-checked without
   * casts; getIntegerValue and typeCheckNumLiteral use them to pick the narrowest type that holds
   * a value, e.g. 200 exceeds the byte maximum 127 but fits a short.
   */
  private static final long LONG_INT_MIN_VALUE = Integer.MIN_VALUE;
  private static final long LONG_SHORT_MAX_VALUE = Short.MAX_VALUE;
  private static final long LONG_SHORT_MIN_VALUE = Short.MIN_VALUE;
  private static final long LONG_BYTE_MAX_VALUE = Byte.MAX_VALUE;
  private static final long LONG_BYTE_MIN_VALUE = Byte.MIN_VALUE;
  // Characteristic precisions
  private static final int BIGINT_PRECISION = 19;
  /**
   * Decimal digit counts of the largest value each Hive integer type can hold (BIGINT is 19
   * above); getIntPrec returns them so typeCheck can compare them with the digit count derived
   * from an Oracle float column's binary precision.
   */
  private static final int INT_PRECISION = 10;
  private static final int SMALLINT_PRECISION = 5;
  private static final int TINYINT_PRECISION = 3;
  //
  private static final EnumSet<Opttype> RELOPS = EnumSet
    .of(Opttype.OPTTEQ, Opttype.OPTTNE, Opttype.OPTTGT, Opttype.OPTTGE,
        Opttype.OPTTLT, Opttype.OPTTLE, Opttype.OPTTINLO, Opttype.OPTTINLA,
        Opttype.OPTTNU, Opttype.OPTTNN);
  // OPTTNU, OPTTNN are unary operators
  private static final EnumSet<Opttype> UNARY_RELOPS = EnumSet
    .of(Opttype.OPTTNU, Opttype.OPTTNN);
  // below do not contain unary IS [NOT] NULL or IN relops
  private static final EnumSet<Opttype> FLIP_RELOPS = EnumSet
    .of(Opttype.OPTTEQ, Opttype.OPTTNE, Opttype.OPTTGT, Opttype.OPTTGE,
        Opttype.OPTTLT, Opttype.OPTTLE);
  /**
   * Logical connectives; isANDOR uses this set to decide where buildFilterStringFromOpndef places
   * separators and which operators with one child are tolerated by the pruning and conversion
   * clients.
   */
  private static final EnumSet<Opttype> ANDOR = EnumSet
    .of(Opttype.OPTAND, Opttype.OPTOR);
  /**
   * Text for each operator in getOpnFilterString output; the BAD and NULL variants stand in for an
   * unknown or missing operator type so that rendering a filter string never throws on an odd
   * tree.
   */
  private static final String RELOP_EQUAL = " = ";
  private static final String RELOP_NOTEQUAL = " != ";
  private static final String RELOP_LE = " <= ";
  private static final String RELOP_LT = " < ";
  private static final String RELOP_GT = " > ";
  private static final String RELOP_GE = " >= ";
  private static final String RELOP_IN = " in ";
  private static final String RELOP_AND = " and ";
  private static final String RELOP_OR = " or ";
  private static final String RELOP_BAD = " BAD RELOP ";
  private static final String RELOP_NULL = " NULL RELOP ";
  private static final String BAD_OPN = "BAD OPN";
  private static final String NULL_OPN = "NULL OPN";
  private static final String NULL_OPTTYPE = "NULL OPTTYPE";
  // Oracle number scale marking a float column
  private static final int MAXSB1MINVAL = -127;
  // The maximum precision an Oracle binary float or double will have.
  private static final int MAXBINARYPREC = 126;

  /**
   * Common base of the visitor clients, holding a modification flag that callers can read through
   * isModified.
   */
  private static class OpnClientBase
  {
    protected boolean isModified = false;

    public boolean isModified()
    {
      return isModified;
    }
  }

  /**
   * Provide a client to convert a filter to a base64 string (for predicate
   * pushdown) for backwards compatibility.
   */
  private static class OpnToSerializedOpn extends OpnClientBase implements
    VisitApplyOpn
  {
    /**
     * OpnVisitor calls postApply in post-order, so this stream receives each node only after all
     * of its children, which is the order SerializedOpnToOpn.getOpn rebuilds from with a stack.
     */
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;

    public OpnToSerializedOpn()
    {
      super();
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
    }

    /**
     * Header written for every node: its Opntyp enum followed by its data type as a VInt; getOpn
     * reads these two fields back before it dispatches on the Opntyp.
     */
    private void writeOpndef(Opndef op) throws IOException
    {
      WritableUtils.writeEnum(dos, op.getOpntyp());
      WritableUtils.writeVInt(dos, op.getDataType());
    }

    /**
     * A column carries only its name after the header.
     */
    private Object writeColdef(Coldef coldef) throws IOException
    {
      WritableUtils.writeString(dos, coldef.getColumn());
      return null;
    }

    /**
     * Only the Strtyp and bind ID are written, never the literal text or base64 bytes, so a
     * deserialized constant has no value of its own and must be resolved through its bind ID;
     * binds also write a deferred flag and STRTNULL writes nothing more.
     */
    private Object writeStrdef(Strdef strdef) throws IOException
    {
      Strtyp sty = strdef.getStrtyp();
      WritableUtils.writeEnum(dos, sty);
      switch (sty)
      {
      case STRTBIND:
        WritableUtils.writeVInt(dos, strdef.getBindID());
        // Encoded as 1 or 0 so getStrdef can restore Boolean.TRUE for a deferred bind.
        int deferred = (isDeferredBind(strdef)) ? 1 : 0;
        WritableUtils.writeVInt(dos, deferred);
        break;
      case STRTNULL:
        break;
      default:
        WritableUtils.writeVInt(dos, strdef.getBindID());
        break;
      }
      return null;
    }

    /**
     * An operator writes its type and child count but not its children, which earlier postApply
     * calls already wrote; the count tells getOpn how many entries to pop off its stack.
     */
    private Object writeOptdef(Optdef optdef) throws IOException
    {
      Opttype opt = optdef.getOpttype();
      WritableUtils.writeEnum(dos, opt);
      List<Opndef> opvec = optdef.getOptopv();
      WritableUtils.writeVInt(dos, opvec.size());
      return null;
    }

    /**
     * The return value is null for every node type; getSerializedOpnFilter takes its result from
     * the stream, not from the visitor. Changing the order of writes here breaks getOpn, which
     * reads fields in exactly this sequence, and a node that is none of the three subtypes fails
     * with 'bad opn'.
     */
    @Override
    public Object postApply(Opndef opn, Stack<Optdef> optStack,
      List<Object> childVec) throws JXADException
    {
      // XXX: ordering of the writes cannot be tampered with due to
      // deserialize code
      try
      {
        writeOpndef(opn);
        if (opn instanceof Coldef)
        {
          return writeColdef((Coldef) opn);
        }
        if (opn instanceof Strdef)
        {
          return writeStrdef((Strdef) opn);
        }
        if (opn instanceof Optdef)
        {
          return writeOptdef((Optdef) opn);
        }
      }
      catch (IOException ioex)
      {
        throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                "error writing opn", ioex);
      }
      throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                              "bad opn");
    }

    /**
     * Closes both streams, ignoring IOExceptions, and drops baos so a later getBase64String
     * returns null; getBase64String has to be called before close.
     */
    public void close()
    {
      if (null != baos)
      {
        try
        {
          baos.close();
        }
        catch (IOException ignore)
        {
        }
      }
      if (null != dos)
      {
        try
        {
          dos.close();
        }
        catch (IOException ignore)
        {
        }
      }
      baos = null;
    }

    /**
     * Encodes every byte written so far as base64; returns null once close has run.
     */
    public String getBase64String()
    {
      if (null != baos)
      {
        try
        {
          baos.flush();
        }
        catch (IOException ignore)
        {
        }
        return (DatatypeConverter.printBase64Binary(baos.toByteArray()));
      }
      return null;
    }
  }

  /**
   * Rebuilds an Opndef tree from the post-order stream OpnToSerializedOpn writes: columns and
   * constants are pushed on a stack, and each operator pops the number of children it recorded, so
   * the last remaining entry is the root.
   */
  private static class SerializedOpnToOpn
  {
    /**
     * Opened afresh by each getOpn call; getColdef and getStrdef read from whichever stream the
     * current call set up.
     */
    private DataInputStream dis;

    private Opndef getColdef() throws IOException
    {
      Coldef coldef = new Coldef();
      coldef.setColumn(WritableUtils.readString(dis));
      return coldef;
    }

    /**
     * Mirrors writeStrdef field for field: Strtyp, then bind ID unless the constant is STRTNULL,
     * then the deferred flag for binds.
     */
    private Opndef getStrdef() throws IOException
    {
      Strdef strdef = new Strdef();
      Strtyp sty = WritableUtils.readEnum(dis, Strtyp.class);
      strdef.setStrtyp(sty);
      switch (sty)
      {
      case STRTBIND:
        strdef.setBindID(WritableUtils.readVInt(dis));
        // Any value other than 1 means not deferred, and not deferred is stored as null rather
        // than FALSE; isDeferredBind treats null as false, so both behave the same.
        final boolean deferred = ((1 == WritableUtils.readVInt(dis)) ? true
          : false);
        strdef.setDeferred(deferred ? Boolean.TRUE : null);
        break;
      case STRTNULL:
        break;
      default:
        strdef.setBindID(WritableUtils.readVInt(dis));
        break;
      }
      return strdef;
    }

    /**
     * The base64 text is decoded fully into a byte array and read through a DataInputStream over
     * it.
     */
    public Opndef getOpn(String base64String) throws JXADException
    {
      byte[] decoded = DatatypeConverter.parseBase64Binary(base64String);
      dis = new DataInputStream(new ByteBufferInputStream(ByteBuffer
        .wrap(decoded)));
      Stack<Opndef> stack = new Stack<Opndef>();
      // The loop has no count of nodes to read; it ends when a read at the start of a node hits
      // EOFException.
      while (true)
      {
        Opndef pushOpn = null;
        int optChildren = 0;
        Optdef optDef = null;
        try
        {
          // the order of reads must match the write in
          // OpnToSerializedOpn::postApply
          Opntyp opntyp = WritableUtils.readEnum(dis, Opntyp.class);
          int dataType = WritableUtils.readVInt(dis);
          switch (opntyp)
          {
          case OPNTCOL:
            pushOpn = getColdef();
            break;
          case OPNTSTR:
            pushOpn = getStrdef();
            break;
          case OPNTOPT:
            optDef = new Optdef();
            optDef.setOpttype(WritableUtils.readEnum(dis, Opttype.class));
            optChildren = WritableUtils.readVInt(dis);
            pushOpn = optDef;
            break;
          default:
            throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                    "malformed serialize opn");
          }
          if (null == pushOpn)
          {
            throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                    "malformed serialize opn");
          }
          // The header read above is applied to whichever subtype was built, so opntyp and data
          // type survive the round trip for all three node kinds.
          pushOpn.setOpntyp(opntyp);
          pushOpn.setDataType(dataType);
          if (null == optDef)
          {
            stack.push(pushOpn);
          }
          else
          {
            // Children were pushed left to right, so popping returns them reversed; temp collects
            // them last first and the second loop restores operand order. For AND(a,b,c) the pops
            // give c,b,a and optopv becomes a,b,c. Stack.pop throws EmptyStackException when fewer
            // entries remain than the recorded count.
            List<Opndef> optopv = optDef.getOptopv();
            List<Opndef> temp = new ArrayList<Opndef>(optChildren);
            for (int i = 0; i < optChildren; i++)
            {
              temp.add(stack.pop());
            }
            // put them in order, back to front
            for (int i = optChildren - 1; i >= 0; i--)
            {
              optopv.add(temp.get(i));
            }
            stack.push(optDef);

          }
        }
        catch (EOFException broke)
        {
          break;
        }
        catch (IOException ioex)
        {
          throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                  "malformed serialize opn" + ioex.getMessage());
        }
      }
      // A complete stream leaves exactly one entry, the root; leftovers mean several disconnected
      // trees and are rejected. With empty input the loop stops at once and this pop throws
      // EmptyStackException.
      Opndef retVal = stack.pop();
      if (!stack.isEmpty())
      {
        throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                "opn stack must be empty");
      }
      return retVal;
    }
  }

  /**
   * Read-only client that tallies constants, binds, deferred binds, null-valued constants and
   * columns, and tracks the highest bind ID; operators add nothing to any count.
   */
  static class OpnGetStats extends OpnClientBase implements VisitApplyOpn
  {
    protected int numStrdefs = 0;
    protected int numBinds = 0;
    protected int numDeferredBinds = 0;
    protected int numNullValues = 0;
    protected int maxBid = 0;
    protected int numCols = 0;

    OpnGetStats()
    {
      super();
    }

    public int getNumBinds()
    {
      return numBinds;
    }

    public int getNumDeferredBinds()
    {
      return numDeferredBinds;
    }

    public int getMaxBindId()
    {
      return maxBid;
    }

    public int getNumStrdefs()
    {
      return numStrdefs;
    }

    public int getNumCols()
    {
      return numCols;
    }

    @Override
    public Object postApply(Opndef opn, Stack<Optdef> optStack,
      List<Object> childVec) throws JXADException
    {
      // isConstant matches every Strdef, including STRTNULL and pruned markers, so numStrdefs
      // counts those too; a constant with neither strcons nor b64Cons counts as a null value,
      // which also covers binds whose value is not set.
      if (isConstant(opn))
      {
        ++numStrdefs;
        Strdef strdef = (Strdef) opn;
        // Check for null value
        final boolean isNull = !isVal(strdef);
        if (isNull)
        {
          ++numNullValues;
        }
        if (isBind(strdef.getStrtyp()))
        {
          numBinds++;
          // maxBid starts at 0, so it stays 0 when there are no binds with an ID or every ID is
          // zero or negative.
          final Integer bindID = strdef.getBindID();
          if (null != bindID)
          {
            final int bid = bindID.intValue();
            if (bid > maxBid)
            {
              maxBid = bid;
            }
          }
          if (isDeferredBind(strdef))
          {
            numDeferredBinds++;
          }
        }
      }
      else if (isColumn(opn))
      {
        ++numCols;
      }

      return null;
    }
  }

  /**
   * Builds the baseline filter: a column survives only if its overflow and error options allow it
   * and typeCheck accepts its Oracle type against its Hive field, each surviving predicate is
   * normalized to column relop constant, and gatherLiterals types its literals into strInfoMap.
   * Failing nodes become pruned markers; AND and OR with several children are copied with every
   * child result, markers included, so pruning collapses only when it reaches a relop or the root.
   */
  private static class OpnToBaseLineOpn extends OpnClientBase implements
    VisitApplyOpn
  {
    private final XCatTableInfo tInfo;
    private final Map<String, ColType> colNameMap;
    /**
     * Filled by gatherLiterals as predicates are rebuilt; getBaseLineFilter then stores it on the
     * table info so later passes can look literal values up by bind ID.
     */
    private final Map<Integer, TypeCheckStrInfo> strInfoMap;
    private final ColumnMap colMap;
    private final OverflowOption overflowOption;
    private final ErrorOption errorOption;

    public OpnToBaseLineOpn(XCatTableInfo ti,
                            Map<String, ColType> cnameMap, ColumnMap colMap,
                            OverflowOption overflowOption,
                            ErrorOption errorOption,
                            int initialCapacity)
    {
      super();
      tInfo = ti;
      colNameMap = cnameMap;
      this.colMap = colMap;
      this.overflowOption = overflowOption;
      this.errorOption = errorOption;
      // initialCapacity only sizes this HashMap; entries beyond it still fit.
      strInfoMap = new HashMap<Integer, TypeCheckStrInfo>(
                                                          initialCapacity);
    }

    public Map<Integer, TypeCheckStrInfo> getStrInfoMap()
    {
      return strInfoMap;
    }

    /**
     * A predicate passes only with exactly one column operand; IS NULL and IS NOT NULL need no
     * constant, every other relop needs at least one. E.g. c1 = c2 fails with two columns, 5 = 5
     * fails with none, c1 IS NULL passes. It inspects the original operands rather than the
     * visitor results, so a column that applyColumn already replaced still counts; gatherLiterals
     * catches that marker later.
     */
    private boolean semCheckPred(Optdef pred)
    {
      int columns = 0;
      int constants = 0;
      // do basic sem check
      for (Opndef oper : pred.getOptopv())
      {
        if (isColumn(oper))
        {
          columns++;
          if (columns > 1)
          {
            return false;
          }
        }
        else if (isConstant(oper))
        {
          constants++;
        }
      }

      if (0 == columns)
      {
        return false;
      }
      // a non-unary predicate without constants is pruned
      if (isUnaryPredicate(pred))
      {
        return true;
      }
      if (0 == constants)
      {
        return false;
      }
      return true;
    }

    /**
     * Opn0 is column name. None of the other children contain column names
     * @param coldef Col def
     * @return coldef or strnull
     */
    private Object applyColumn(final Coldef coldef)
    {
      // The Oracle column type comes from colNameMap and the Hive field from the column map; both
      // are looked up by the column's name as it appears in the filter.
      final String colName = coldef.getColumn();
      final ColType colType = colNameMap.get(colName);
      final String fldName = colMap.getField(colName);
      XCatFieldSchema tfSchema = tInfo.getField(fldName);

      final OverflowAction overflowAction = overflowOption
        .getAction(colName);
      final ErrorAction eAction = errorOption.getAction(colName)
        .getAction();
      if (LOG.isDebugEnabled())
      {
        LOG.debug("field=" + fldName + " OverflowAction=" + overflowAction
            + " ErrorAction=" + eAction);
      }
      // For example, an overflow action of error with an error action of setnull goes on to the
      // type check, while any other overflow action prunes the column at once.
      if (OverflowAction.error == overflowAction &&
          (ErrorAction.reject == eAction || ErrorAction.setnull == eAction))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("field=" + fldName + " passes OverflowAction/ErrorAction");
        }
        // check Oracle datatype can convert to Hive datatype
        boolean passTypeCheck = typeCheck(colType, tfSchema);
        if (!passTypeCheck)
        {
          return new Strdef();
        }
        return coldef;
      }
      if (LOG.isDebugEnabled())
      {
        LOG.debug("field=" + fldName + " fails OverflowAction/ErrorAction");
      }
      return new Strdef();
    }

    /**
     * Constants are passed through unchanged
     * @param strdef
     * @return strdef
     */
    private Object applyConstant(final Strdef strdef)
    {
      // Constants are returned unchanged whether or not they are pruned markers; their typing
      // happens in gatherLiterals once the enclosing predicate is rebuilt.
      if (isPruned(strdef))
      {
        return strdef;
      }
      return strdef;
    }

    /**
     * Pass back opn
     */
    @Override
    public Object postApply(Opndef opn, Stack<Optdef> optStack,
      List<Object> childVec) throws JXADException
    {
      // Dispatches on node kind; every Strdef, STRTNULL included, satisfies isConstant and takes
      // the second branch.
      if (isColumn(opn))
      {
        return applyColumn((Coldef) opn);
      }
      else if (isConstant(opn))
      {
        return applyConstant((Strdef) opn);
      }
      else if (isStrNull(opn))
      {
        // promote strnull towards root
        return new Strdef();
      }
      else if (isOpt(opn))
      {
        Optdef pred = (Optdef) opn;
        // apply semantic checks on predicates
        if (isPredicate(pred))
        {
          // A failing predicate becomes a pruned marker, which its parent AND or OR receives as
          // that child's result.
          if (!semCheckPred(pred))
          {
            // note opt will still have a pointer pointing to the pred but it
            // will not
            // have a reference by a parent optdef, hence
            // gatherLiterals() will not gather it
            return new Strdef();
          }
        }

        // logical operator case
        int size = pred.getOptopv().size();
        // normal case
        if (size > 1)
        {
          // create a new optdef with the operators
          Opndef retDef = (Opndef) getOptObjCopy(pred, childVec);
          // apply semantic checks on predicates
          if (isPredicate(retDef))
          {
            // Rewrites 5 < col as col > 5 before gatherLiterals, which requires operand 0 to be a
            // column; a predicate whose column became a pruned marker is not flipped because
            // flipPredicate swaps only when operand 1 is a Coldef, and gatherLiterals then rejects
            // it.
            flipPredicate((Optdef) retDef);
            // On failure the predicate is pruned; TypeCheckStrInfo entries already stored for its
            // earlier operands stay in strInfoMap.
            if (!gatherLiterals(tInfo, (Optdef) retDef, colNameMap, colMap,
                                strInfoMap, null, false))
            {
              return new Strdef();
            }
          }
          return retDef;
        }
        // degenerent cases
        else if (1 == size)
        {
          // IS NULL and IS NOT NULL keep their single operand; they are copied without
          // gatherLiterals since they carry no literal.
          if (isUnaryPredicate(pred))
          {
            return getOptObjCopy(pred, childVec);
          }
          // these two cases should-n't happen
          else if (!isANDOR(opn))
          {
            throw new JXADException(
                                    CODE.XADDOC,
                                    HSqlMessage.MSG.GENERAL,
                                    "filters: unsupported operator of size one="
                                        + pred.getOpttype());
          }
          // just get moved up the recursion tree
          else if (isOR(opn))
          {
            throw new JXADException(CODE.XADDOC,
                                    HSqlMessage.MSG.GENERAL,
                                    "filters: OR with single child not supported");
          }
          else if (isAND(opn))
          {
            // An AND with one child is replaced by that child's result, so the extra level
            // disappears from the baseline tree.
            return childVec.get(0);
          }
        }

        throw new JXADException(
                                CODE.XADDOC,
                                HSqlMessage.MSG.GENERAL,
                                "filters: unsupported operator of size zero="
                                    + pred.getOpttype());
      }
      throw new JXADException(CODE.XADDOC, HSqlMessage.MSG.GENERAL,
                              "filters: unsupported operand=" + opn.getOpntyp());
    }
  }

  /**
   * Mirror image of each relop so that swapping operands keeps the meaning: 5 > c becomes c < 5, 5
   * >= c becomes c <= 5, and = and != map to themselves. IN and the null tests cannot be mirrored
   * and throw.
   */
  private static Opttype flipRelop(final Opttype relop) throws JXADException
  {
    switch (relop)
    {
    case OPTTGT:
      return Opttype.OPTTLT;
    case OPTTLT:
      return Opttype.OPTTGT;
    case OPTTGE:
      return Opttype.OPTTLE;
    case OPTTLE:
      return Opttype.OPTTGE;
    case OPTTEQ:
      return Opttype.OPTTEQ;
    case OPTTNE:
      return Opttype.OPTTNE;
    }
    throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                            "flipRelop: unsupported relop=" + relop);
  }

  /**
   * For a binary predicate of the form constant relop column, swaps the
   * operands so the column comes first and flips the relop.
   * @param opn predicate
   */
  private static void flipPredicate(Opndef opn) throws JXADException
  {
    if (!isBinaryPredicate(opn))
    {
      return;
    }
    Optdef pred = (Optdef) opn;
    Opttype optType = pred.getOpttype();
    // Weed out predicates without relops that can be flipped
    if (!FLIP_RELOPS.contains(optType))
    {
      return;
    }
    List<Opndef> opv = pred.getOptopv();
    Opndef op1 = opv.get(1);
    // The swap happens only for constant relop column; column relop column and constant relop
    // constant are left as they are.
    if (isColumn(op1))
    {
      // is the LHS a constant?
      Opndef op0 = opv.get(0);
      if (isConstant(op0))
      {
        /* LHS is a constant so swap operands and flip predicate */
        Coldef C0 = (Coldef) op1;
        Strdef S0 = (Strdef) op0;
        opv.set(0, C0);
        opv.set(1, S0);
        pred.setOpttype(flipRelop(optType));
      }
    }
  }

  /**
   * Builds the partition pruning filter: keeps only predicates on partition-key columns whose type
   * is not boolean, timestamp or binary, prunes deferred binds, and strips trailing blanks from
   * CHAR literal values held in the table's type-check map. Outside any OR, pruned children of an
   * AND are dropped, since fewer conjuncts can only widen the set of partitions selected.
   */
  private static class OpnToPpr extends OpnClientBase implements
    VisitApplyOpn
  {
    private final XCatTableInfo tInfo;
    private final Map<Integer, TypeCheckStrInfo> strInfoMap;
    private final ColumnMap colMap;

    public OpnToPpr(XCatTableInfo tInfo, ColumnMap colMap)
    {
      super();
      this.tInfo = tInfo;
      this.colMap = colMap;
      // Values trimmed in semCheckPred are set on the TypeCheckStrInfo objects fetched through
      // this map.
      strInfoMap = tInfo.getTypeCheckStrInfo();
    }

    /**
     * Any column that is unknown, not a partition key, or of boolean, timestamp or binary type is
     * replaced by a pruned marker.
     */
    private Object applyColumn(final Coldef def)
    {
      String colName = def.getColumn();
      XCatFieldSchema tfSchema = tInfo.getField(colMap.getField(colName));
      if (null == tfSchema)
      {
        return new Strdef();
      }
      if (!tfSchema.isPartKey())
      {
        return new Strdef();
      }
      if (tfSchema.isBooleanType())
      {
        return new Strdef();
      }
      if (tfSchema.isTimestampType())
      {
        return new Strdef();
      }
      if (tfSchema.isBinaryType())
      {
        return new Strdef();
      }
      return def;
    }

    /**
     * Binds marked deferred have no value at partition-pruning time, so they are pruned; other
     * constants pass unchanged.
     */
    private Object applyConstant(final Strdef strdef)
    {
      // already processed
      if (isPruned(strdef))
      {
        return strdef;
      }
      // deferred binds not supported
      if (isDeferredBind(strdef))
      {
        return new Strdef();
      }
      return strdef;
    }

    // semantic checks prune to strdef
    private boolean semCheckPred(Optdef pred)
    {
      // must trim trailing blanks for CHAR literals
      final Coldef coldef = getColdefFromPred(pred);
      // Operand 0 must be a column, else getColdefFromPred throws IllegalArgumentException; the
      // field type decides whether the CHAR trimming below applies. The method always returns
      // true, so its effect is the trimming alone.
      final XCatFieldSchema.XCatFieldType ftype = tInfo
        .getField(colMap.getField(coldef.getColumn())).getType();
      if (XCatFieldType.CHAR == ftype)
      {
        for (Opndef opn : pred.getOptopv())
        {
          if (isConstant(opn))
          {
            final Strdef strdef = (Strdef) opn;
            final TypeCheckStrInfo strdefInfo 
            = strInfoMap.get(strdef.getBindID());
            final String val = (String) strdefInfo.getValue();
            if (null != val && hasTrailingSpace(val))
            {
              // Only trailing blanks go; leading ones are part of the value. For example, ' ab '
              // becomes ' ab'.
              final String trimmed = StringUtils.stripEnd(val, " ");
              strdefInfo.setValue(trimmed);
              if (LOG.isDebugEnabled())
              {
                LOG.debug("ppr predicate CHAR literal trimmed value="
                    + trimmed);
              }
            }
          }
        }
      }
      return true;
    }

    /**
     * Leaves are handled first; operator results then combine child results, with pruned markers
     * deciding whether the operator survives.
     */
    @Override
    public Object postApply(Opndef opn, Stack<Optdef> optStack,
      List<Object> childVec) throws JXADException
    {
      if (isColumn(opn))
      {
        return applyColumn((Coldef) opn);
      }
      if (isConstant(opn))
      {
        return applyConstant((Strdef) opn);
      }
      if (isOpt(opn))
      {
        Optdef pred = (Optdef) opn;
        if (isPredicate(opn))
        {
          // Any pruned operand prunes the whole predicate, and that same marker object is returned
          // as the predicate's result.
          Object stop = getPruned(childVec);
          if (null != stop)
          {
            return stop;
          }
          if (!semCheckPred(pred))
          {
            return new Strdef();
          }
          return getOptObjCopy(pred, childVec);
        }
        else if (isAND(opn))
        {
          // if all opns are pruned then tree is pruned
          if (allPruned(childVec))
          {
            return new Strdef();
          }
          // optStack holds the current node and its operator ancestors, so this tests whether any
          // enclosing operator is an OR; there the AND is copied with its markers kept instead of
          // dropping them.
          if (!isORContext(optStack))
          {
            // promote up pruning
            return getPrunedAND(pred, childVec);
          }
          return getOptObjCopy(pred, childVec);
        }
        else if (isOR(opn))

        {
          // An OR is pruned only when every child is pruned or it has none; otherwise it is copied
          // with all child results.
          if (allPruned(childVec))
          {
            return new Strdef();
          }
          return getOptObjCopy(pred, childVec);
        }
      }

      throw new JXADException(CODE.XADDOC, HSqlMessage.MSG.GENERAL,
                              "filters: unsupported operand=" + opn.getOpntyp());
    }
  }

  /**
   * Builds the predicate pushdown filter for a table or one partition: it prunes partition-key
   * columns, columns absent from the partition and, for Parquet, DATE, TIMESTAMP, DECIMAL and
   * BOOLEAN columns, and resolves binds from bindMap when one is given. An AND keeps its surviving
   * children while an OR is pruned if any child is, because a disjunction missing a branch would
   * exclude rows that branch could match. With fetchInit set, bound literals are re-typed into the
   * shared map.
   */
  private static class OpnToPpd extends OpnClientBase implements
    VisitApplyOpn
  {
    private final XCatTableInfo tInfo;
    private final XCatPartInfo pInfo;
    private final Map<String, ColType> colNameMap;
    private final Map<Integer, TypeCheckStrInfo> strInfoMap;
    private final ColumnMap colMap;
    private final Map<Integer, Binddef> bindMap;
    private final boolean pruneDeferredBinds;
    private final boolean fetchInit;
    private final boolean pruneStringLiteralWithTrailingSpaces;
    private final boolean searchArgumentTypes;

    public OpnToPpd(XCatTableInfo tInfo,
                    XCatPartInfo pInfo,
                    Map<String, ColType> cnameMap,
                    ColumnMap colMap,
                    boolean pruneDeferredBinds,
                    Map<Integer, Binddef> bindMap,
                    boolean fetchInit)
    {
      super();
      this.tInfo = tInfo;
      this.pInfo = pInfo;
      this.colMap = colMap;
      this.colNameMap = cnameMap;
      this.bindMap = bindMap;
      this.pruneDeferredBinds = pruneDeferredBinds;
      this.fetchInit = fetchInit;
      this.strInfoMap = tInfo.getTypeCheckStrInfo();
      // Parquet is decided from the partition when one is given, else from the table; the
      // trailing-space rule and the search-argument type limit both follow that one answer.
      final boolean isParquet = hasParquet(tInfo, pInfo);
      this.pruneStringLiteralWithTrailingSpaces = isParquet;
      this.searchArgumentTypes = isParquet;
    }

    public Map<Integer, TypeCheckStrInfo> getStrInfoMap()
    {
      return strInfoMap;
    }

    private Object applyColumn(final Coldef def)
    {
      final String colName = def.getColumn();
      XCatFieldSchema tfSchema = tInfo.getField(colMap.getField(colName));
      // A field whose ID is not present in this partition is treated like a missing field and
      // pruned.
      if (null != tfSchema && null != pInfo
          && !pInfo.isFldPresent(tfSchema.getID()))
      {
        tfSchema = null;
      }
      if (null == tfSchema)
      {
        // column is missing from the table or from this partition,
        // so prune it
        return new Strdef();
      }
      if (tfSchema.isPartKey())
      {
        return new Strdef();
      }
      if (searchArgumentTypes && !isSearchArgumentTypeSupported(tfSchema
        .getType()))
      {
        return new Strdef();
      }
      return def;
    }

    /**
     * For Parquet, DATE, TIMESTAMP, DECIMAL and BOOLEAN fields are rejected as search-argument
     * types; every other field type passes.
     */
    private static boolean isSearchArgumentTypeSupported(XCatFieldType fieldType)
    {
      switch (fieldType)
      {
      case DATE:
      case TIMESTAMP:
      case DECIMAL:
      case BOOLEAN:
        if (LOG.isDebugEnabled())
        {
          LOG.debug("ppd sarg field type not supported=" + fieldType.toString());
        }
        return false;
      }
      return true;
    }

    /**
     * Only character literals, data type 1 or 96, are checked; all other types pass. A character
     * literal with no text in either form is rejected, and so is a Parquet literal for a CHAR
     * field that ends in a space.
     */
    private boolean typeCheckStrdef(final Strdef strdef)
    {
      final int dataType = strdef.getDataType();
      switch (dataType)
      {
      case 1:
      case 96:
        final String strcons = getStrConstant(strdef);
        if (null == strcons)
        {
          return false;
        }
        final TypeCheckStrInfo ch = strInfoMap.get(strdef.getBindID());
        // Only Parquet pruning sets this flag. The literal is dropped when its stored field type
        // is CHAR and it ends in a space. For example, 'ab ' is pruned and 'ab' is kept.
        if (pruneStringLiteralWithTrailingSpaces
            && XCatFieldType.CHAR.getTypeValue() == ch.getFieldTypeValue())
        {
          if (hasTrailingSpace(strcons))
          {
            if (LOG.isDebugEnabled())
            {
              LOG.debug("string literal '" + strcons + "'"
                  + " with trailing spaces not supported");
            }
            return false;
          }
        }
      }
      return true;
    }

    /**
     * Takes the bind's value from bindMap, clearing both value forms first so that only what
     * bindMap holds remains on the Strdef; a missing bind ID, or one absent from bindMap, prunes
     * the bind.
     */
    private Object applyBind(final Strdef strdef)
    {
      Integer bid = strdef.getBindID();
      Binddef bind = null;
      if (null != bid)
      {
        bind = bindMap.get(bid);
        if (null != bind)
        {
          strdef.setB64Cons(null);
          strdef.setStrcons(null);
          byte[] b64Cons = bind.getB64Cons();
          if (null != b64Cons)
          {
            strdef.setB64Cons(b64Cons);
          }
          String strcons = bind.getStrcons();
          if (null != strcons)
          {
            strdef.setStrcons(strcons);
          }
          final boolean okay = typeCheckStrdef(strdef);
          if (!okay)
          {
            return new Strdef();
          }
          return strdef;
        }
      }
      return new Strdef();
    }

    /**
     * Binds never reach here because postApply handles them first; with fetchInit set the
     * character check is skipped for plain constants.
     */
    private Object applyConstant(final Strdef strdef)
    {
      // already processed
      if (isPruned(strdef))
      {
        return strdef;
      }
      if (!this.fetchInit)
      {
        final boolean okay = typeCheckStrdef(strdef);
        if (!okay)
        {
          return new Strdef();
        }
      }
      return strdef;
    }

    @Override
    public Object postApply(Opndef opn, Stack<Optdef> optStack,
      List<Object> childVec) throws JXADException
    {
      // Binds are resolved before anything else: with a bindMap they take its values; without one,
      // deferred binds are pruned only when pruneDeferredBinds is set and other binds pass
      // unchanged.
      if (isBind(opn))
      {
        if (null != bindMap)
        {
          return applyBind((Strdef) opn);
        }
        else
        {
          if (pruneDeferredBinds && isDeferredBind((Strdef) opn))
          {
            return new Strdef();
          }
          return opn;
        }
      }
      if (isColumn(opn))
      {
        return applyColumn((Coldef) opn);
      }
      if (isConstant(opn))
      {
        return applyConstant((Strdef) opn);
      }
      if (isOpt(opn))
      {
        Optdef pred = (Optdef) opn;
        if (isPredicate(opn))
        {
          Object stop = getPruned(childVec);
          if (null != stop)
          {
            return stop;
          }
          // extract literal info for pushed down predicates
          Opndef child = (Opndef) getOptObjCopy(pred, childVec);
          // Only in the fetchInit pass are the copied predicate's literals typed into strInfoMap;
          // gatherLiterals then reads the bind values that applyBind just copied in, and a literal
          // that fails typing prunes the predicate.
          if (fetchInit)
          {
            if (!gatherLiterals(tInfo, (Optdef) child, colNameMap,
                                colMap, strInfoMap, bindMap, fetchInit))
            {
              return new Strdef();
            }
          }
          return child;
        }
        else if (isAND(opn))
        {
          // pruned children are dropped; the AND is pruned only when
          // all children are pruned
          return getPrunedAND(pred, childVec);
        }
        else if (isOR(opn))

        {
          // anyPruned treats an OR with no children as pruned too.
          if (anyPruned(childVec))
          {
            return new Strdef();
          }
          return getOptObjCopy(pred, childVec);
        }
      }

      throw new JXADException(CODE.XADDOC, HSqlMessage.MSG.GENERAL,
                              "filters: unsupported operand=" + opn.getOpntyp());
    }
  }

  /**
   * Convert Opn Tree to Hive Expr Node Tree
   */
  public static class OpnToExprNode implements VisitApplyOpn
  {
    /**
     * Converts a pruned Opn tree into a Hive ExprNodeDesc tree: columns become typed column
     * descriptors, constants take their typed value from the table's TypeCheckStrInfo map by bind
     * ID, relops become GenericUDF calls, and AND and OR with many children fold into nested
     * binary calls.
     */
    private final XCatTableInfo tInfo;
    private final XCatPartInfo pInfo;
    private final ColumnMap colMap;
    private final boolean isPPD;
    private final boolean useFloatLiteral;

    public OpnToExprNode(XCatTableInfo tInfo, XCatPartInfo pInfo, ColumnMap colMap, boolean isPPD)
    {
      super();
      this.tInfo = tInfo;
      this.pInfo = pInfo;
      this.colMap = colMap;
      this.isPPD = isPPD;
      final boolean isParquet = hasParquet(tInfo, pInfo);
      // True only for Parquet pushdown on a table that is not a storage handler; it keeps binary
      // float literals, data type 100, as string constants instead of parsing them to Float in
      // getExprNodeConstantDesc.
      if (this.isPPD && isParquet && !tInfo.isStorageHandler())
      {
        useFloatLiteral = true;
      }
      else
      {
        useFloatLiteral = false;
      }
    }

    /**
     * The column's Hive type is parsed from the field's type string, and the descriptor records
     * the field name, the table name and whether the field is a partition key.
     */
    private ExprNodeDesc getExprNodeColumnDesc(final Opndef opn)
      throws JXADException
    {
      if (!isColumn(opn))
      {
        throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                "not a column");
      }
      final Coldef coldef = (Coldef) opn;
      final String colName = coldef.getColumn();
      XCatFieldSchema tfSchema = tInfo.getField(colMap.getField(colName));
      final TypeInfo ti = TypeInfoUtils.
        getTypeInfoFromTypeString(tfSchema.getTypeString());
      return new ExprNodeColumnDesc(ti, tfSchema.getName(),
                                    tInfo.getName(),
                                    tfSchema.isPartKey());
    }

    /**
     * Both IN forms map to GenericUDFIn; each call creates a new UDF instance, so no two
     * expression nodes share one.
     */
    private static GenericUDF getUDF(final Opttype opttype)
      throws JXADException
    {
      if (null == opttype)
      {
        throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                "getUDF: Opttype=null");
      }
      switch (opttype)
      {
      case OPTTGT:
        return new GenericUDFOPGreaterThan();
      case OPTTLT:
        return new GenericUDFOPLessThan();
      case OPTTGE:
        return new GenericUDFOPEqualOrGreaterThan();
      case OPTTLE:
        return new GenericUDFOPEqualOrLessThan();
      case OPTTEQ:
        return new GenericUDFOPEqual();
      case OPTTNE:
        return new GenericUDFOPNotEqual();
      case OPTTINLO:
      case OPTTINLA:
        return new GenericUDFIn();
      case OPTAND:
        return new GenericUDFOPAnd();
      case OPTOR:
        return new GenericUDFOPOr();
      case OPTTNU:
        return new GenericUDFOPNull();
      case OPTTNN:
        return new GenericUDFOPNotNull();
      default:
        throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                "getUDF: unsupported Opttype=" + opttype);
      }
    }

    private ExprNodeDesc getExprNodeConstantDesc(final Opndef def,
                                                 final Stack<Optdef> optStack)
      throws JXADException
    {
      Strdef strdef = (Strdef) def;
      // A pruned marker becomes a boolean-typed null constant; getExprNodeFromOpn treats a root of
      // that form as no filter.
      if (isPruned(def))
      {
        TypeInfo ti = TypeInfoFactory.booleanTypeInfo;
        return new ExprNodeConstantDesc(ti, null);
      }
      // Every unpruned constant needs a bind ID with a stored, non-null typed value, set by
      // gatherLiterals in a baseline or fetchInit pass; otherwise conversion throws and
      // getExprNodeFromOpn drops the whole filter.
      final TypeCheckStrInfo tcsi = tInfo.getTypeCheckStrInfo().get(strdef.getBindID());
      if (null == tcsi)
      {
        throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                "TypeCheckStrInfo not found");
      }
      Object value = tcsi.getValue();
      if (LOG.isDebugEnabled())
      {
        LOG.debug("getExprNodeConstantDesc: value=" + value);
      }
      if (null == value)
      {
        throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                "TypeCheckStrInfo no value found");
      }
      if (value instanceof Boolean)
      {
        TypeInfo ti = TypeInfoFactory.booleanTypeInfo;
        return new ExprNodeConstantDesc(ti, value);
      }
      else if (value instanceof BigDecimal)
      {
        // The decimal type takes the literal's own precision and scale, e.g. 123.45 gives
        // decimal(5,2).
        final HiveDecimal hd = HiveDecimal.create((BigDecimal) value);
        final DecimalTypeInfo dti = new DecimalTypeInfo(hd.precision(), hd
          .scale());
        return new ExprNodeConstantDesc(dti, hd);
      }
      else if (value instanceof Number)
      {
        // Other Numbers, such as the Byte, Short, Integer, Long or Double values
        // typeCheckNumLiteral produces, let ExprNodeConstantDesc derive the type from the value.
        return new ExprNodeConstantDesc(value);
      }
      else if (value instanceof Timestamp || value instanceof Date)
      {
        return new ExprNodeConstantDesc(value);
      }
      else if (value instanceof String)
      {
        String charVal = (String) value;
        // binary float literal
        if (100 == strdef.getDataType()
            && !this.useFloatLiteral)
        {
          // typeCheckNumLiteral stores data type 100 literals as their text; outside Parquet
          // pushdown they are parsed to Float here, and text that does not parse throws.
          Object num = getFloatFromLiteral(charVal);
          return new ExprNodeConstantDesc(num);
        }
        else
        {
          TypeInfo ti = TypeInfoFactory.stringTypeInfo;
          return new ExprNodeConstantDesc(ti, value);
        }

      }
      else if (value instanceof byte[])
      {
        TypeInfo ti = TypeInfoFactory.binaryTypeInfo;
        return new ExprNodeConstantDesc(ti, value);
      }
      TypeInfo ti = TypeInfoFactory.booleanTypeInfo;

      // placeholder for unsupported literal datatypes
      return new ExprNodeConstantDesc(ti, null);
    }

    /**
     * Leaves are converted directly; operators are built from the ExprNodeDesc results of their
     * children, which the visitor supplies in operand order.
     */
    @Override
    public Object postApply(Opndef opn, Stack<Optdef> optStack,
      List<Object> childVec) throws JXADException
    {
      if (isColumn(opn))
      {
        return getExprNodeColumnDesc(opn);
      }
      if (isConstant(opn))
      {
        return getExprNodeConstantDesc(opn, optStack);
      }
      if (isOpt(opn))
      {
        Optdef pred = (Optdef) opn;
        Opttype opttype = pred.getOpttype();
        int size = pred.getOptopv().size();
        // normal case
        if (size > 1)
        {
          ExprNodeDesc currentExpr = null;
          // A relop becomes one UDF call over all its converted operands; operand 0 must be a
          // column, the form flipPredicate produces.
          if (isPredicate(opn))
          {
            // expectation that column name will come first
            if (!isColumn(((Optdef) opn).getOptopv().get(0)))
            {
              throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                      "lhs not column");
            }
            List<ExprNodeDesc> opv = new ArrayList<ExprNodeDesc>(childVec
              .size());
            for (Object en : childVec)
            {
              opv.add((ExprNodeDesc) en);
            }
            TypeInfo ti = TypeInfoFactory.booleanTypeInfo;
            return new ExprNodeGenericFuncDesc(ti, getUDF(opttype), opv);
          }
          else
          // isANDOR(opn) == true
          {
            // Left fold over the children: AND(a,b,c) becomes AND(AND(a,b),c), with the first
            // child seeding currentExpr.
            for (int i = 0; i < childVec.size(); i++)
            {
              ExprNodeDesc temp = (ExprNodeDesc) childVec.get(i);
              if (null != currentExpr)
              {
                List<ExprNodeDesc> opv = new ArrayList<ExprNodeDesc>(2);
                opv.add(currentExpr);
                opv.add(temp);
                TypeInfo ti = TypeInfoFactory.booleanTypeInfo;
                currentExpr = new ExprNodeGenericFuncDesc(ti, getUDF(opttype),
                                                          opv);
              }
              else
              {
                currentExpr = temp;
              }
            }
            return currentExpr;
          }
        }
        // degenerent cases
        else if (1 == size)
        {
          // IS [NOT] NULL takes its one column operand as its only child.
          if (isISNULL(opn) || isISNOTNULL(opn))
          {
            List<ExprNodeDesc> opv = new ArrayList<ExprNodeDesc>(1);
            opv.add((ExprNodeDesc) childVec.get(0));
            TypeInfo ti = TypeInfoFactory.booleanTypeInfo;
            return new ExprNodeGenericFuncDesc(ti, getUDF(opttype),
                                               opv);
          }
          // these two below cases should-n't happen
          else if (!isANDOR(opn))
          {
            throw new JXADException(
                                    CODE.XADDOC,
                                    HSqlMessage.MSG.GENERAL,
                                    "filters: unsupported operator of size one="
                                        + pred.getOpttype());
          }
          // just get moved up the recursion tree
          else if (isOR(opn))
          {
            throw new JXADException(CODE.XADDOC,
                                    HSqlMessage.MSG.GENERAL,
                                    "filters: OR with single child not supported");
          }
          else if (isAND(opn))
          {
            return childVec.get(0);
          }
        }

        throw new JXADException(
                                CODE.XADDOC,
                                HSqlMessage.MSG.GENERAL,
                                "filters: unsupported operator of size zero="
                                    + pred.getOpttype());
      }
      throw new JXADException(CODE.XADDOC, HSqlMessage.MSG.GENERAL,
                              "OpnToExprNode: unsupported operand=" + opn.getOpntyp());
    }
  }

  /**
   * Helper routines and utilities
   */
  private static class OpnVisitor
  {
    /**
     * Walks a tree in post-order using an explicit work list instead of recursion. readOnly
     * clients receive a null childVec; others receive the results already recorded for each child.
     * When postApply runs, optStack holds the current operator, if the node is one, and all of its
     * operator ancestors.
     */
    private final boolean readOnly;
    private final VisitApplyOpn client;
    private final Stack<Optdef> optStack = new Stack<Optdef>();
    private final List<Opndef> visitList = new LinkedList<Opndef>();
    /**
     * The result of postApply for each applied node; its key set also records which nodes have
     * been applied, which visit uses to decide when an operator's children are done.
     */
    private final HashMap<Opndef, Object> retMap = new HashMap<Opndef, Object>();

    public OpnVisitor(VisitApplyOpn client)
    {
      this.client = client;
      this.readOnly = false;
    }

    public OpnVisitor(VisitApplyOpn client, boolean readOnly)
    {
      this.client = client;
      this.readOnly = readOnly;
    }

    public Set<Opndef> getAppliedList()
    {
      return retMap.keySet();
    }

    private void apply(Opndef op) throws JXADException
    {
      List<Opndef> children = null;
      if (op instanceof Optdef)
      {
        children = ((Optdef) op).getOptopv();
      }
      List<Object> childVec = null;
      // Each child's result is looked up in retMap, so a child that was never applied contributes
      // null.
      if (!this.readOnly && children != null)
      {
        // Children.
        childVec = new ArrayList<Object>(children.size());
        for (Opndef child : children)
        {
          Object c = retMap.get(child);
          childVec.add(c);
        }
      }
      // The result is stored even when null, so the node still counts as applied.
      Object ret = client.postApply(op, optStack, childVec);
      retMap.put(op, ret);
    }

    /**
     * Iterative DFS: an Optdef is re-queued behind its children and applied
     * once all of its children have been applied.
     * @param op
     * @throws JXADException
     */
    private void visit(Opndef op) throws JXADException
    {
      // visit children
      List<Opndef> children = null;
      boolean allVisited = false;
      if (op instanceof Optdef)
      {
        // Children.
        children = ((Optdef) op).getOptopv();
        // For AND(p,q) the first visit finds p and q unapplied, pushes AND and queues p, q, AND;
        // after p and q are applied, AND is visited again with allVisited true, applied, and
        // popped.
        allVisited = (this.getAppliedList().containsAll(children));
        // On the second visit the operator is already on top of the stack, so it is not pushed
        // twice.
        if (!this.optStack.empty() && op == optStack.peek())
        {
          // in this case apply needs two passes
        }
        else
        {
          this.optStack.push((Optdef) op);
        }
      }
      boolean visitedBefore = this.getAppliedList().contains(op);
      if (children != null && !allVisited)
      {
        // re-add this Opndef to the visitList in order to replay this recursion
        this.visitList.add(0, op);
        // Insert all children after the op.
        this.visitList.removeAll(children);
        // removeAll first keeps a child that was already waiting further back from being queued
        // twice; children then go in front of the operator so they are taken first.
        this.visitList.addAll(0, children);
      }
      else if (!visitedBefore)
      {
        // apply
        this.apply(op);
      }
      // The operator being finished must be on top of the stack; anything else means the walk lost
      // track of its ancestors, and it fails.
      if (allVisited)
      {
        // on end of pre-order tree walk pop the optStack.
        if (op == this.optStack.peek())
        {
          this.optStack.pop();
        }
        else
        {
          throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                  "stack opt does not match current opt");
        }
      }
    }

    /**
     * Returns the root's result; for read-only clients this is whatever postApply returned for the
     * root.
     */
    public Object dfsVisit(Opndef node) throws JXADException
    {
      visitList.add(node);
      while (visitList.size() > 0)
      {
        Opndef curNode = visitList.remove(0);
        this.visit(curNode);
      }
      return retMap.get(node);
    }
  }

  /**
   * Matches the boolean-typed null constant that getExprNodeConstantDesc creates for pruned
   * markers and unsupported literal types.
   */
  private static boolean isNullConstant(final ExprNodeDesc e)
  {
    if ((e instanceof ExprNodeConstantDesc)
        && null == ((ExprNodeConstantDesc) e).getValue()
        && ((ExprNodeConstantDesc) e).getTypeInfo() == TypeInfoFactory
          .booleanTypeInfo)
    {
      return true;
    }
    return false;
  }

  /**
   * The pruned marker is a Strdef with type, bind ID and both value forms all null, the state the
   * code creates with new Strdef(); a STRTNULL or bind Strdef never matches because its Strtyp is
   * set.
   */
  private static boolean isPruned(final Opndef strdef)
  {
    if (strdef instanceof Strdef
        && null == ((Strdef) strdef).getStrtyp()
        && null == ((Strdef) strdef).getBindID()
        && null == ((Strdef) strdef).getStrcons()
        && null == ((Strdef) strdef).getB64Cons())
    {
      return true;
    }
    return false;
  }

  /**
   * Opn must be an optdef.
   * 
   * @param opn
   * @param childVec
   * @return
   * @throws JXADException
   */
  private static Object getOptObjCopy(Opndef opn, List<Object> childVec)
    throws JXADException
  {
    // Builds a new Optdef with opn's header and operator type whose operands are the child results
    // in order; the original operator node is not modified, though the child objects are shared.
    if (!(opn instanceof Optdef))
    {
      throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                              "opn not Optdef");
    }
    Optdef childDef = new Optdef();
    Optdef pred = (Optdef) opn;
    fillOpndef(pred, childDef);
    childDef.setOpttype(pred.getOpttype());
    for (Object child : childVec)
    {
      childDef.getOptopv().add((Opndef) child);
    }
    return childDef;
  }

  /*
   * Character data types.
   */
  private static boolean isCharType(final int dty)
  {
    return (dty == 1 || dty == 96);
  }

  /**
   * Checks every entry, so an OR at any depth above the current node counts.
   */
  private static boolean isORContext(Stack<Optdef> optStack)
  {
    for (Opndef op : optStack)
    {
      if (isOR(op))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first pruned child so the caller can return that marker as the predicate's result,
   * or null when none is pruned.
   */
  private static Object getPruned(List<Object> childVec)
  {
    for (Object opn : childVec)
    {
      if (isPruned((Opndef) opn))
      {
        return opn;
      }
    }
    return null;
  }

  /**
   * An empty list counts as pruned.
   */
  private static boolean anyPruned(List<Object> childVec)
  {
    if (childVec.isEmpty())
    {
      return true;
    }
    for (Object opn : childVec)
    {
      if (isPruned((Opndef) opn))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * An empty list counts as all pruned because the loop never runs, so an operator with no
   * children is pruned.
   */
  private static boolean allPruned(List<Object> childVec)
  {
    boolean allPruned = true;
    for (int i = 0; i < childVec.size(); i++)
    {
      final boolean isPrunedResult = isPruned((Opndef) childVec.get(i));
      if (!isPrunedResult)
      {
        allPruned = false;
        break;
      }
    }
    return allPruned;
  }

  /**
   * Removes null or pruned children of an AND. Returns a pruned Strdef if
   * none remain, the remaining child if only one remains, otherwise a copy
   * of the AND over the remaining children.
   * @param pred
   * @param childVec
   * @return
   * @throws JXADException
   */
  private static Object getPrunedAND(Optdef pred, List<Object> childVec)
    throws JXADException
  {
    if (null == childVec)
    {
      throw new IllegalArgumentException("null childVec");
    }
    if (childVec.isEmpty())
    {
      return new Strdef();
    }
    // Removes in place from childVec, the list the visitor built for this call; a null entry, a
    // child with no recorded result, is removed like a pruned one. E.g. AND(p, pruned, q) becomes
    // AND(p,q), and AND(p, pruned) becomes p.
    for (Iterator<Object> it = childVec.iterator(); it.hasNext();)
    {
      Opndef op = (Opndef) it.next();
      if (null != op)
      {
        if (!isPruned(op))
        {
          continue;
        }
      }
      it.remove();
    }
    if (childVec.isEmpty())
    {
      return new Strdef();
    }
    else if (1 == childVec.size())
    {
      return childVec.get(0);
    }
    return getOptObjCopy(pred, childVec);
  }

  private static void fillOpndef(Opndef src, Opndef dest)
  {
    dest.setOpntyp(src.getOpntyp());
    dest.setDataType(src.getDataType());
  }

  private static boolean isColumn(final Opndef opndef)
  {
    return (opndef instanceof Coldef);
  }

  private static boolean isBind(final Opndef opndef)
  {
    return opndef instanceof Strdef
        && (Strtyp.STRTBIND == ((Strdef) opndef).getStrtyp());
  }

  private static boolean isBind(final Strtyp strty)
  {
    return Strtyp.STRTBIND == strty;
  }

  /**
   * Only binds can be deferred, and a null flag means not deferred.
   */
  private static boolean isDeferredBind(final Strdef strdef)
  {
    boolean isDeferred = false;
    if (Strtyp.STRTBIND == strdef.getStrtyp())
    {
      Boolean deferred = strdef.isDeferred();
      if (null != deferred)
      {
        isDeferred = deferred.booleanValue();
      }
    }
    return isDeferred;
  }

  /**
   * A constant has a value when either its text or its base64 bytes are present.
   */
  private static boolean isVal(final Strdef strdef)
  {
    return (null != strdef.getB64Cons() || null != strdef.getStrcons());
  }

  /**
   * Operand 0 must be present and a column, else IllegalArgumentException is thrown.
   */
  private static Coldef getColdefFromPred(final Optdef pred)
  {
    List<Opndef> opv = pred.getOptopv();
    if (opv.isEmpty())
    {
      throw new IllegalArgumentException("empty optdef");
    }
    final Opndef op0 = opv.get(0);
    if (null == op0)
    {
      throw new IllegalArgumentException("null coldef");
    }
    if (!isColumn(op0))
    {
      throw new IllegalArgumentException("offset 0 not coldef");
    }
    return (Coldef) op0;
  }

  private static boolean isConstant(final Opndef opndef)
  {
    return (opndef instanceof Strdef);
  }

  private static boolean isISNULL(final Opndef opndef)
  {
    if (opndef instanceof Optdef)
    {
      return Opttype.OPTTNU == ((Optdef) opndef).getOpttype();
    }
    return false;
  }

  private static boolean isISNOTNULL(final Opndef opndef)
  {
    if (opndef instanceof Optdef)
    {
      return Opttype.OPTTNN == ((Optdef) opndef).getOpttype();
    }
    return false;
  }

  private static boolean isOR(final Opndef opndef)
  {
    if (opndef instanceof Optdef)
    {
      return Opttype.OPTOR == ((Optdef) opndef).getOpttype();
    }
    return false;
  }

  private static boolean isAND(final Opndef opndef)
  {
    if (opndef instanceof Optdef)
    {
      return Opttype.OPTAND == ((Optdef) opndef).getOpttype();
    }
    return false;
  }

  private static boolean isANDOR(final Opndef opndef)
  {
    if (opndef instanceof Optdef)
    {
      return ANDOR.contains(((Optdef) opndef).getOpttype());
    }
    return false;
  }

  private static boolean isOpt(final Opndef opndef)
  {
    return (opndef instanceof Optdef);
  }

  private static boolean isPredicate(final Opndef opndef)
  {
    if (isOpt(opndef))
    {
      return RELOPS.contains(((Optdef) opndef).getOpttype());
    }
    return false;
  }

  /**
   * A relop with exactly two operands; unary null tests and IN lists with more than one value do
   * not qualify.
   */
  private static boolean isBinaryPredicate(final Opndef opndef)
  {
    if (isPredicate(opndef))
    {
      List<Opndef> opv = ((Optdef) opndef).getOptopv();
      if (null != opv && 2 == opv.size())
      {
        return true;
      }
    }
    return false;
  }

  private static boolean isUnaryPredicate(final Opndef pred)
  {
    if (isOpt(pred))
    {
      return UNARY_RELOPS.contains(((Optdef) pred).getOpttype());
    }
    return false;
  }

  /**
   * Parses with Float.valueOf, so text such as 1.5 or 1e3 is accepted; anything unparseable
   * becomes a JXADException.
   */
  static Object getFloatFromLiteral(final String s1) throws JXADException
  {
    try
    {
      return Float.valueOf(s1);
    }
    catch (NumberFormatException nfex)
    {
      throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                              "getFloatFromLiteral: float literal " + s1 + " cannot be parsed");
    }
  }

  private static boolean isStrNull(final Opndef opndef)
  {
    if (opndef instanceof Strdef
        && Strtyp.STRTNULL == ((Strdef) opndef).getStrtyp())
    {
      return true;
    }
    return false;
  }

  /**
   * Round-trips the bytes through base64 encoding and decoding.
   * @param base64encodedBytes bytes of a b64Cons value
   * @return the decoded bytes
   */
  private static byte[] getB64Decoded(byte[] base64encodedBytes)
  {
    String encodedString = DatatypeConverter
      .printBase64Binary(base64encodedBytes);
    return DatatypeConverter.parseBase64Binary(encodedString);
  }

  /**
   * Bytes are decoded as UTF-8, which every Java platform supports, so the catch does not occur in
   * practice.
   */
  private static String getB64String(byte[] b64Cons) throws JXADException
  {
    byte[] bytes = getB64Decoded(b64Cons);
    String strcons;
    try
    {
      strcons = new String(bytes, "UTF-8");
    }
    catch (UnsupportedEncodingException ueex)
    {
      throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                              "UnsupportedEncodingException");
    }
    return strcons;
  }

  /**
   * Generate a filter string from OpnDef tree
   * @param tInfo
   * @param opndef
   * @return OpnDef filter string
   */
  public static String getOpnFilterString(XCatTableInfo tInfo, Opndef opndef)
  {
    // Rendering errors are swallowed and whatever was appended before them is returned; a null
    // tInfo means stored literal values are not looked up.
    if (null == opndef)
    {
      return NULL_OPN;
    }
    Map<Integer, TypeCheckStrInfo> strInfoMap = null;
    if (null != tInfo)
    {
      strInfoMap = tInfo.getTypeCheckStrInfo();
    }
    StringBuilder out = new StringBuilder(1024);
    out.append("opndef=");
    try
    {
      buildFilterStringFromOpndef(strInfoMap, opndef, out);
    }
    catch (JXADException e1)
    {
    }
    return out.toString();
  }

  private static void 
  buildFilterStringFromOpndef(Map<Integer, TypeCheckStrInfo> strInfoMap,
                              Opndef opndef, StringBuilder out)
    throws JXADException
  {
    // Optdef
    if (opndef instanceof Optdef)
    {
      Optdef optdef = (Optdef) opndef;
      List<Opndef> opv = optdef.getOptopv();
      String relOpString = getRelopString(optdef);
      int ind = 0;
      out.append("(");
      final int opvSize = opv.size();
      int first = 1;
      int last = 1;
      // Separators go between operands: for a binary relop only before operand 1; for AND or OR
      // with n > 2 operands before operands 1 to n-1, e.g. AND(a,b,c) renders as ( a and b and c).
      // An IN list gets a single in after the column, and a one-operand null test gets none.
      if (opvSize > 2)
      {
        if (isANDOR(optdef))
        {
          last = opvSize - 1;
        }
      }
      for (Opndef child : opv)
      {
        // inserts relOp between every operator
        if (ind >= first && ind <= last)
        {
          out.append(relOpString);
        }
        ind++;
        out.append(" ");
        buildFilterStringFromOpndef(strInfoMap, child, out);
      }
      out.append(")");
      return;
      // Coldef
    }
    else if (opndef instanceof Coldef)
    {
      out.append(((Coldef) opndef).getColumn());
      return;
      // Strdef
    }
    else if (opndef instanceof Strdef)
    {
      final Strdef strdef = (Strdef) opndef;
      // Pruned.
      if (isPruned(strdef))
      {
        out.append("'pruned'");
        return;
      }
      // Bind, Val, B64Val
      TypeCheckStrInfo ch = null;
      final Integer bindID = strdef.getBindID();
      if (null != strInfoMap)
      {
        if (null != bindID)
        {
          ch = strInfoMap.get(strdef.getBindID());
        }
      }
      // A bind prints its ID and then falls through to print its value the same way any literal
      // does.
      if (isBind(strdef))
      {
        out.append(" bind ");
        if (isDeferredBind(strdef))
        {
          out.append("deferred ");
        }
        out.append("id[").append(bindID).append("] ");
      }
      // Literal
      int dty = 0;
      if (null != strdef.getDataType())
      {
        dty = strdef.getDataType().intValue();
      }
      // A missing data type prints a marker and stops, without trying the value.
      if (0 == dty)
      {
        // should not occur
        out.append("'bad data type=").append(dty).append("'");
        return;
      }
      boolean seenChar = false;
           
      // Character types 1 and 96 are quoted; other literal text is printed bare.
      if (1 == dty || 96 == dty)
      {
        seenChar = true;
      }
      final String strcons = strdef.getStrcons();
      if (null != strcons)
      {
        if (seenChar)
          out.append("'");
        out.append(strcons);
        if (seenChar)
          out.append("'");
        return;
      }
      boolean seenBinary = false;
      // For data types 23 and 113, base64 content prints as hex bytes; for any other type it is
      // decoded as UTF-8 and printed in quotes.
      if (23 == dty || 113 == dty)
      {
        seenBinary = true;
      }
      byte[] b64Cons = strdef.getB64Cons();
      if (null != b64Cons)
      {
        if (!seenBinary)
        {
          out.append("'");
          out.append(getB64String(b64Cons));
          out.append("'");
        }
        else
        {
          byte[] retr = getB64Decoded(b64Cons);
          out.append("hex='");
          for (byte b : retr)
          {
            out.append(Integer.toHexString(b));
          }
          out.append("' ");
        }
        return;
      }
      // A literal without an inline value falls back to the typed value stored under its bind ID;
      // byte arrays print as uppercase hex.
      if (null != ch)
      {
        final Object value = ch.getValue();
        if (null == value)
        {
          out.append(" null value ");
          return;
        }
        if (value instanceof byte[])
        {
          final byte[] bx = (byte[]) value;
          out.append("hex='").append(MiscUtils.toUpperHexString(bx));
          out.append("' ");
        }
        else
        {
          if (seenChar)
            out.append("'");
          out.append(value.toString());
          if (seenChar)
            out.append("'");
        }
        return;
      }
      out.append(" no value ");
      return;
    }
    out.append(BAD_OPN);
    return;
  }

  /**
   * IS NULL and IS NOT NULL return RELOP_BAD, but having one operand they never reach the
   * separator position, so it does not appear in output.
   */
  private static String getRelopString(Optdef optdef)
  {
    if (null == optdef)
    {
      return RELOP_NULL;
    }
    Opttype opttype = optdef.getOpttype();
    if (null == opttype)
    {
      return NULL_OPTTYPE;
    }
    switch (opttype)
    {
    case OPTTGT:
      return RELOP_GT;
    case OPTTLT:
      return RELOP_LT;
    case OPTTGE:
      return RELOP_GE;
    case OPTTLE:
      return RELOP_LE;
    case OPTTEQ:
      return RELOP_EQUAL;
    case OPTTNE:
      return RELOP_NOTEQUAL;
    case OPTTINLO:
    case OPTTINLA:
      return RELOP_IN;
    case OPTAND:
      return RELOP_AND;
    case OPTOR:
      return RELOP_OR;
    }
    return RELOP_BAD;
  }

  /**
   * Apply a visitor to an OpnDef tree
   * @param opv visitor
   * @param opndef
   * @return resulting OpnDef tree, or null if pruned or on error
   */
  private static Opndef getOpnExpr(OpnVisitor opv, Opndef opndef)
    throws JXADException
  {
    // A JXADException from any client becomes null, meaning no filter, and a pruned root also
    // becomes null, so callers see the same null in both cases.
    Opndef retVal = null;
    try
    {
      retVal = (Opndef) opv.dfsVisit(opndef);
      if (isPruned(retVal))
      {
        retVal = null;
      }
    }
    catch (JXADException je)
    {
      // drop back to no filter
      retVal = null;
      if (LOG.isWarnEnabled())
      {
        LOG.warn("problem with getOpnExpr =" + je.getMessage());
      }
    }

    return retVal;
  }

  /**
   * Deserialize base64 encoded string into an OpnDef filter
   * @param base64FilterString base64 encoded serialized filter
   * @return the filter, or null if it cannot be deserialized
   */
  static Opndef getDeSerializedOpnFilter(String base64FilterString)
  {
    Opndef retVal = null;
    try
    {
      retVal = new SerializedOpnToOpn().
        getOpn(base64FilterString);
    }
    catch (JXADException je)
    {
      retVal = null;
      if (LOG.isWarnEnabled())
      {
        LOG.warn("deserialize filter error " + je.getMessage());
      }
    }

    return retVal;
  }

  /**
   * Serialize OpnDef tree into base64 encoded string
   * @param o filter
   * @return base64 encoded serialized filter, or null
   */
  static String getSerializedOpnFilter(Opndef o)
    throws JXADException
  {
    if (null == o)
    {
      return null;
    }
    try
    {
      // Read-only walk: the bytes come from the client's stream, and getBase64String must run
      // before close, which discards the buffer.
      OpnToSerializedOpn rdefs = new OpnToSerializedOpn();
      OpnVisitor lVisit = new OpnVisitor(rdefs, true);
      getOpnExpr(lVisit, o);
      String retVal = rdefs.getBase64String();
      rdefs.close();
      if (LOG.isDebugEnabled())
      {
        LOG.debug("getSerializedOpnFilter base64 size ="
            + retVal.length());
      }
      return retVal;
    }
    catch (JXADException je)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("problem with xad filters =" + je.getMessage());
      }
    }
    return null;
  }

  /**
   * gather counts of literals, binds and columns
   * @param o filter
   * @return OpnGetStats
   */
  static OpnGetStats getStats(Opndef o)
    throws JXADException
  {
    if (null == o)
    {
      throw new IllegalArgumentException("null filter");
    }
    // Read-only walk; the counts accumulate on the client object, which is returned after dfsVisit
    // finishes.
    OpnGetStats retGetStats = new OpnGetStats();
    OpnVisitor gl = new OpnVisitor(retGetStats, true);
    gl.dfsVisit(o);
    return retGetStats;
  }

  /**
   * Prune OpnDef Tree to the predicates that can be pushed down
   * @param o filter to prune. Predicates on partitioned columns are pruned
   * @param tInfo
   * @param pInfo
   * @param cNameMap
   * @param cMap
   * @param pruneDeferredBinds
   * @param bindMap
   * @param fetchInit
   * @return OpnDef predicate pushdown tree
   * @throws JXADException
   */
  static Opndef getOpnPredPushDownFilter(Opndef o,
                                         XCatTableInfo tInfo,
                                         XCatPartInfo pInfo,
                                         Map<String, ColType> cNameMap,
                                         ColumnMap cMap,
                                         boolean pruneDeferredBinds,
                                         Map<Integer, Binddef> bindMap,
                                         boolean fetchInit)
    throws JXADException
  {
    if (null == o)
    {
      return o;
    }
    if (LOG.isInfoEnabled())
    {
      LOG.debug("pruneDeferredBinds=" + pruneDeferredBinds);
    }
    OpnToPpd ppd = new OpnToPpd(tInfo, pInfo, cNameMap, cMap,
                                pruneDeferredBinds, bindMap, fetchInit);
    Opndef retVal = getOpnExpr(new OpnVisitor(ppd), o);
    // With fetchInit set, the map updated by gatherLiterals during the walk is stored back on
    // tInfo so getExprNodeFromOpn sees the bind values.
    if (fetchInit)
    {
      tInfo.setTypeCheckStrInfo(ppd.getStrInfoMap());
    }
    if (LOG.isInfoEnabled())
    {
      if (null != retVal)
      {
        LOG.info("opnPushDownFilter "
            + getOpnFilterString(tInfo, retVal));
      }
      else
      {
        LOG.info("opnPushDownFilter is pruned");
      }
    }
    return retVal;
  }

  static Opndef getOpnPredPushDownFilter(Opndef o,
                                         XCatTableInfo tInfo,
                                         XCatPartInfo pInfo,
                                         boolean pruneDeferredBinds,
                                         ColumnMap cMap)
    throws JXADException
  {
    // No column type map, no bind map and fetchInit false: binds keep whatever values they already
    // carry, and plain constants are only checked by typeCheckStrdef.
    return getOpnPredPushDownFilter(o, tInfo, pInfo, null, cMap, 
                                    pruneDeferredBinds, null, false);
  }
  
  /**
   * Prune OpnDef Tree to predicates whose columns pass the oracle/hive
   * type checks and overflow/error options, gathering typed literals.
   * @param o filter to prune
   * @param tInfo
   * @param cNameMap column name to oracle type and sizes
   * @param cMap
   * @param overflowOption
   * @param errorOption
   * @param initialCapacity
   * @return OpnDef baseline filter, or null if pruned
   * @throws JXADException
   */
  static Opndef getBaseLineFilter(Opndef o,
                                  XCatTableInfo tInfo,
                                  Map<String, ColType> cNameMap,
                                  ColumnMap cMap,
                                  OverflowOption overflowOption,
                                  ErrorOption errorOption,
                                  int initialCapacity)
    throws JXADException
  {
    Opndef retVal = null;
    try
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("getBaseLineFilter: xadFilterPredicate "
            + getOpnFilterString(tInfo, o));
      }
      OpnToBaseLineOpn bl = new OpnToBaseLineOpn(tInfo, cNameMap, cMap,
                                                 overflowOption, errorOption, initialCapacity);
      retVal = getOpnExpr(new OpnVisitor(bl), o);
      // Because getOpnExpr already turns client failures into null, this line is reached and the
      // literal map is stored on tInfo even when the resulting filter is null.
      tInfo.setTypeCheckStrInfo(bl.getStrInfoMap());
    }
    catch (JXADException je)
    {
      retVal = null;
      if (LOG.isWarnEnabled())
      {
        LOG.warn("problem with xad filters =" + je.getMessage());
      }
    }
    finally
    {
      if (LOG.isDebugEnabled())
      {
        if (null != retVal)
        {

          LOG.debug("getBaseLineFilter: baseLineFilter "
              + getOpnFilterString(tInfo, retVal));
        }
        else
        {
          LOG.debug("getBaseLineFilter: baseLineFilter is pruned");
        }

      }
    }
    return retVal;
  }

  /**
   * Prune OpnDef Tree for partition
   * @param o filter to prune. Predicates on partitioned columns
   * are returned
   * @param tInfo
   * @param cMap
   * @return OpnDef partition filter tree
   * @throws JXADException
   */
  static Opndef getOpnPartitionFilter(Opndef o,
                                      XCatTableInfo tInfo,
                                      ColumnMap cMap)
    throws JXADException
  {
    if (null == o)
    {
      return o;
    }
    // Runs OpnToPpr through getOpnExpr, so a failure or a fully pruned tree both return null,
    // meaning no partition filter.
    OpnToPpr ppr = new OpnToPpr(tInfo, cMap);
    final Opndef retVal = getOpnExpr(new OpnVisitor(ppr), o);
    if (LOG.isInfoEnabled())
    {
      if (null != retVal)
      {
        LOG.info("opnPartitionFilter "
            + getOpnFilterString(tInfo, retVal));
      }
      else
      {
        LOG.info("opnPartitionFilter is pruned");
      }
    }
    return retVal;
  }

  /**
   * Convert Opn tree to Expr tree
   * @param o Opn tree
   * @return ExprNode tree
   * @throws JXADException for inernal errors
   */
  static ExprNodeDesc getExprNodeFromOpn(Opndef o,
                                         XCatTableInfo tInfo,
                                         XCatPartInfo pInfo,
                                         ColumnMap cMap,
                                         boolean isPPD)
    throws JXADException
  {
    ExprNodeDesc retVal = null;
    try
    {
      OpnToExprNode pxn = new OpnToExprNode(tInfo, pInfo, cMap, isPPD);
      retVal = (ExprNodeDesc) new OpnVisitor(pxn).dfsVisit(o);
      // dfsVisit is called directly here, so this method's own catch drops the filter on failure;
      // a root that is the boolean null constant for a pruned tree also becomes null.
      if (null != retVal)
      {
        if (isNullConstant(retVal))
        {
          retVal = null;
        }

      }
    }
    catch (JXADException je)
    {
      // drop back to no filter
      retVal = null;
      if (LOG.isWarnEnabled())
      {
        LOG.warn("problem with opnToExprNodeFilter= " + je.getMessage());
      }
    }
    finally
    {
      if (LOG.isDebugEnabled())
      {
        if (null != retVal)
        {
          LOG.debug("opnToExprNodeFilter "
              + retVal.getExprString());
          LOG.debug("opnToExprNodeFilter "
              + retVal.toString());
        }
        else
        {
          LOG.debug("opnToExprNodeFilter is pruned");
        }
      }
    }
    return retVal;
  }

  /**
   * Check that datatype is number
   * @param dty
   * @return true if supported
   */
  private static boolean isSupportedNumberType(final int dty)
  {
    // Only data type 2 counts; typeCheck uses this to let a Hive BOOLEAN field sit over a number
    // column.
    boolean isSupported = false;
    switch (dty)
    {
      case 2:
        isSupported = true;
        break;
        // Float/Double not supported
    }
    return isSupported;
  }

  /**
   * Base64 bytes decoded as UTF-8 take precedence over strcons; the result is null when neither
   * form is set or decoding fails.
   */
  private static String getStrConstant(final Strdef strdef)
  {
    String strcons = null;
    try
    {

      final byte[] b64Cons = strdef.getB64Cons();
      if (null != b64Cons)
      {
        strcons = getB64String(b64Cons);
      }
      else
      {
        strcons = strdef.getStrcons();
      }
    }
    catch (JXADException je)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("getStrConstant error " + je.getMessage());
      }
    }
    return strcons;
  }

  /**
   * Utilities for testing datatype compatibility
   */
  private static int getIntPrec(XCatFieldType ft)
  {
    // Other field types are not integer types and throw IllegalArgumentException.
    switch (ft)
    {
    case TINYINT:
      return TINYINT_PRECISION;
    case SMALLINT:
      return SMALLINT_PRECISION;
    case INT:
      return INT_PRECISION;
    case BIGINT:
      return BIGINT_PRECISION;
    }
    // should not happen
    throw new IllegalArgumentException();
  }

  /**
   * Converts a binary precision to decimal digits (factor log10(2)).
   * @param num Binary float or double precision
   * @return decimal precision
   */
  private static int binaryPrecToDecimalPrec(final int num)
  {
    // Binary digits times log10(2), rounded up: precision 126 gives ceil(37.93) = 38 digits, and
    // 53 gives ceil(15.95) = 16.
    final double binaryPrec = (double) num;
    final double factor = 0.30103;
    return ((int) Math.ceil(factor * binaryPrec));
  }

  // To aid in the pushDown type check
  public static class TypeCheckStrInfo implements Serializable
  {
    private static final long serialVersionUID = 1L;
    /**
     * Value put under the strdef.bindId
     */
    private Object value = null;
    /**
     * The Hive field type value of the predicate's column, fixed when the entry is made in
     * gatherLiterals; typeCheckStrdef compares it with CHAR for the Parquet trailing-space rule.
     */
    private final byte fieldTypeValue;

    private TypeCheckStrInfo(final byte bytVal)
    {
      this.fieldTypeValue = bytVal;
    }

    void setValue(final Object value)
    {
      this.value = value;
    }

    Object getValue()
    {
      return value;
    }

    byte getFieldTypeValue()
    {
      return fieldTypeValue;
    }
  }

  /**
   * Compare oracle column type with hive field type. Oracle number columns
   * with scale -127 are floats; unscaled ones (precision 0 or 126) pass the
   * number checks, scaled ones have their binary precision converted to a
   * decimal precision.
   * @param cInfo oracle column type
   * @param tfSchema hive field
   * @return true if the types are compatible
   */
  static boolean typeCheck(final ColType cInfo,
                           final XCatFieldSchema tfSchema)
  {
    final int oracleDataType = cInfo.getDataType();
    int oracleColPrecision = cInfo.getPrecision();
    int oracleColScale = cInfo.getScale();
    final int oracleDataSize = cInfo.getDataSize();
    final int hiveFieldScale = tfSchema.getScale();
    final int hiveFieldPrecision = tfSchema.getPrecision();
    final XCatFieldType fieldType = tfSchema.getType();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("FieldType=" + fieldType + " value="
          + fieldType.getTypeValue());
    }
    // no lists, maps, and structs
    if (!tfSchema.isPrimitiveType())
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("typeCheck: hive type " + tfSchema.getTypeName()
            + " not supported");
      }
      return false;
    }
    // basic sem checks
    boolean okay = true;
    boolean unscaledTest = false; // assume by default
    // set to true if scaled float is read
    boolean scaledFloat = false; // assume by default
    // Number columns with scale -127 and precision 126 or 0 are unscaled floats that pass the
    // integer and decimal checks without further limits; with any other positive precision they
    // become scale 0 with a decimal digit count, e.g. precision 30 gives ceil(9.03) = 10 digits.
    if (2 == oracleDataType)
    {
      if (MAXSB1MINVAL == oracleColScale)
      {
        if (MAXBINARYPREC == oracleColPrecision || 0 == oracleColPrecision)
        {
          unscaledTest = true;
          if (LOG.isDebugEnabled())
          {
            LOG.debug("typeCheck: unscaled number/float column=" + unscaledTest);
          }
        }
        else
        {
          if (oracleColPrecision <= 0)
          {
            if (LOG.isDebugEnabled())
            {
              LOG.debug("typeCheck: negative precision oracle column not supported");
            }
            return false;
          }
          scaledFloat = true;
          oracleColScale = 0;
          oracleColPrecision = binaryPrecToDecimalPrec(oracleColPrecision);
          if (LOG.isDebugEnabled())
          {
            LOG.debug("typeCheck: scaled float column digit prec=" + oracleColPrecision); 
          }
        }
      }
      else
      {
        // Other number columns must have 0 <= scale <= precision, e.g. scale 3 with precision 2 is
        // rejected.
        if (oracleColScale < 0)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("TypeCheckInfo: oracle negative scale not supported");
          }
          return false;
        }
        if (oracleColScale > oracleColPrecision)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("typeCheck: oracle scale > oracle precision not supported");
          }
          return false;
        }
      }
    }
    switch (fieldType)
    {
    case STRING:
    case VARCHAR:
    case CHAR:
        // only oracle char/varchar can be mapped to hive string types
        if (!isCharType(oracleDataType))
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("typeCheck: hive char/oracle non-char type not supported");
          }
          return false;
        }
      break;
    case BOOLEAN:
      // would map to VARCHAR(5) or NUMBER type with one's digit
      if (isCharType(oracleDataType))
      {
        // A character column needs room for five characters, the length of FALSE, which is what
        // typeCheckCharLiteral accepts for boolean fields.
        if (oracleDataSize < 5)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("typeCheck: hive boolean requires oracle char/varchar(>=5)");
          }
          return false;
        }
      }
      else if (!isSupportedNumberType(oracleDataType))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("typeCheck: hive boolean requires oracle char/number types");
        }
        return false;
      }
      break;
    case TINYINT:
      /* fall through ok */
    case SMALLINT:
      /* fall through ok */
    case INT:
      /* fall through ok */
    case BIGINT:
      if (2 != oracleDataType)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("typeCheck: hive integer types must map to oracle number");
        }
        return false;
      }
      // An unscaled float column is accepted for every Hive integer type without a precision
      // check.
      if (unscaledTest)
      {
        break; // presume if unscaled then test for integer is satisfied
      }
      // For example a float column converted to 10 digits passes INT, whose precision is 10, but
      // fails BIGINT at 19; failure sets okay false, which has the same outcome as returning
      // false.
      if (scaledFloat)
      {
        // Oracle float precision is explained above
        if (getIntPrec(fieldType) > oracleColPrecision)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("typeCheck: hive integer precision > oracle float precision");
          }
          okay = false;
        }
      }
      else
      {
        //
        // Check number scale
        //
        if (oracleColScale > 0)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("typeCheck: hive integer types require oracle scale be zero");
          }
          return false;
        }
      }
      break;
    case DECIMAL:
      if (2 != oracleDataType)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("typeCheck: hive decimal must map to oracle number");
        }
        return false;
      }
      if (unscaledTest)
      {
        break;
      }
      // For scaled floats the Hive decimal precision must fit the derived digit count, and since
      // their scale was set to 0 any Hive decimal scale above 0 then fails the scale check below;
      // e.g. NUMBER(10,2) against decimal(12,3) fails because 3 > 2.
      if (scaledFloat)
      {
        if (hiveFieldPrecision > oracleColPrecision)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug(
                      "typeCheck: hive decimal precision > oracle float precision");
          }
          return false;
        }
      }
      // check hive field scale against oracle column scale
      if (hiveFieldScale > oracleColScale)
      {
        LOG.debug("typeCheck: decimal scale " + hiveFieldScale
            + " is > oracle scale " + oracleColScale);
        okay = false;
      }
      break;
    case BINARY:
      if (23 != oracleDataType)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("typeCheck: hive binary must map to oracle raw");
        }
        return false;
      }
      break;
    case FLOAT:
      if (100 != oracleDataType)
      {
        LOG.debug("typeCheck: hive float must map to oracle binary_float");
        okay = false;
      }
      break;
    case DOUBLE:
      if (101 != oracleDataType)
      {
        LOG.debug("typeCheck: hive double must map to oracle binary_double");
        okay = false;
      }
      break;
    case TIMESTAMP:
      if (180 != oracleDataType)
      {
        LOG.debug("typeCheck: hive timestamp must map to oracle timestamp");
        okay = false;
      }
      break;
    case DATE:
      if (12 != oracleDataType)
      {
        LOG.debug("typeCheck: hive date must map to oracle date");
        okay = false;
      }
      break;
    // Any other Hive primitive type is rejected.
    default:
      if (LOG.isDebugEnabled())
      {
        LOG.debug("typeCheck: hive datatype " + fieldType
            + " not supported");
      }
      return false;
    }
    return okay;
  }

  /**
   * Type check the literals of a predicate and store their typed values
   * in strInfoMap
   * @param tInfo
   * @param optdef predicate with a column as first operand
   * @param colNameMap
   * @param colMap
   * @param strInfoMap
   * @param bindMap
   * @param fetchInit
   * @return true if predicate survives
   * @throws JXADException
   */
  static boolean gatherLiterals(final XCatTableInfo tInfo,
                                final Optdef optdef,
                                final Map<String, ColType> colNameMap,
                                final ColumnMap colMap,
                                final Map<Integer, TypeCheckStrInfo> strInfoMap,
                                final Map<Integer, Binddef> bindMap,
                                final boolean fetchInit)
    throws JXADException
  {
    // Called only on a relop rebuilt from visitor results, so operands here may be pruned markers
    // left by earlier steps.
    List<Opndef> opv = optdef.getOptopv();
    // A predicate with fewer than two operands has no literal to gather, so a unary null test
    // fails here.
    if (opv.isEmpty() || 1 == opv.size())
    {
      return false;
    }
    // A marker in either of the first two positions means the predicate lost its column, so it
    // cannot be pushed.
    Opndef op0 = opv.get(0);
    // A constant relop column predicate whose column was pruned is not flipped, so its pruned
    // column is operand 1.
    if (isPruned(op0) || isPruned(opv.get(1)))
    {
      return false;
    }
    // Operand 0 may only be a constant when it or operand 1 is a pruned marker, and those already
    // returned false above.
    if (isConstant(op0))
    {
      final Strdef strdef = (Strdef) op0;
      if (!isPruned(strdef))
      {
        throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                "semAnalysisPred: unpruned constant in opn0");
      }
    }
    if (!isColumn(op0))
    {
      throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                              "semAnalysisPred: opn0 is not a column");
    }
    // already checked to make sure pred has at least two children
    final Coldef coldef = (Coldef) op0;
    final String colName = coldef.getColumn();
    final ColType colType = colNameMap.get(colName);
    String fieldName = colMap.getField(colName);
    XCatFieldSchema tfSchema = tInfo.getField(fieldName);
    final int numOpndefs = opv.size();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("str startId=" + tInfo.getStrIdx());
    }
    // Operands 1 to n-1 must all be constants, as in the value list of an IN predicate; a STRTNULL
    // constant fails the whole predicate.
    for (int i = 1; i < numOpndefs; i++)
    {
      final Opndef opndef = opv.get(i);
      if (!(opndef instanceof Strdef))
      {
        throw new JXADException(CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                                "semAnalysisPred: child is not a Strdef");
      }
      Strdef strdef = (Strdef) opndef;
      if (isStrNull(strdef))
      {
        // don't set val
        // promote strnull to root
        return false;
      }
      final boolean deferred = isDeferredBind(strdef);
      final boolean strisBind = isBind(strdef);
      // not extracting information for pushdown
      if (!fetchInit)
      {
        // Binds reuse their own ID; other literals take an ID from tInfo.getIncrStrIdx() and have
        // it written onto the Strdef, so OpnToExprNode, CopyStrMap and the fetchInit pass can find
        // the typed value by bind ID.
        Integer strId = null;
        if (strisBind)
        {
          strId = strdef.getBindID();
        }
        else
        {
          strId = tInfo.getIncrStrIdx();
          strdef.setBindID(strId);
        }
        // The entry is stored before the value is checked, so a literal that fails below still
        // leaves an entry with a null value in the map.
        final TypeCheckStrInfo strInfo = new TypeCheckStrInfo(tfSchema
          .getType().getTypeValue());
        strInfoMap.put(strId, strInfo);
        // deferred binds have no value yet
        if (deferred)
        {
          // A deferred bind keeps a null value here; a later fetchInit pass types it once bindMap
          // supplies the value.
          continue;
        }
        if (!isVal(strdef))
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("gatherLiterals: Strdef has no value");
          }
          return false;
        }
        final Object obj = typeCheckLiteral(strdef, colType, tfSchema, tInfo.isStorageHandler());
        // typed value
        if (null == obj)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("gatherLiterals: null value object found");
          }
          return false;
        }
        strInfo.setValue(obj);
      }
      // fetch literal for pushdown
      else
      {
        // fetchInit expects the entry made by the first pass under this bind ID; only binds are
        // re-typed, since their values were just copied from bindMap by OpnToPpd.applyBind, while
        // plain literals keep the value typed before.
        final Integer strId = strdef.getBindID();
        final TypeCheckStrInfo strInfo = strInfoMap.get(strId);
        if (LOG.isDebugEnabled())
        {
          LOG.debug("fetchInit gatherLiterals: bind id=" + strId);
        }
        if (strisBind)
        {
          if (!isVal(strdef))
          {
            if (LOG.isDebugEnabled())
            {
              LOG.debug("fetchInit gatherLiterals: Strdef has no value");
            }
            return false;
          }
          final Object obj = typeCheckLiteral(strdef, colType, tfSchema, tInfo.isStorageHandler());
          // typed value
          if (null == obj)
          {
            if (LOG.isDebugEnabled())
            {
              LOG.debug("fetchInit gatherLiterals: null value object found");
            }
            return false;
          }
          if (LOG.isDebugEnabled())
          {
            LOG.debug("fetchInit gatherLiterals: bind value=" + obj.toString());
          }
          strInfo.setValue(obj);
        }
        else
        {
          // no bind;
          if (LOG.isDebugEnabled())
          {
            LOG.debug("fetchInit gatherLiterals: lit value=" + strInfo.getValue().toString());
          }
        }
      }
    }
    return true;
  }

  /**
   * @param strdef
   * @param colType
   * @param tfSchema
   * @param isStorageHandler
   * @return A honest type from a string
   */
  static Object typeCheckLiteral(final Strdef strdef,
                                 final ColType colType,
                                 final XCatFieldSchema tfSchema,
                                 final boolean isStorageHandler)
  {
    // Boolean fields are checked first, whatever the literal's type; otherwise the literal's data
    // type picks the checker, and any type not listed returns null, which fails the predicate.
    if (tfSchema.isBooleanType())
    {
      return typeCheckBoolean(strdef, colType, tfSchema);
    }
    final int literalType = strdef.getDataType();
    switch (literalType)
    {
    case 1:
    case 96:
      return typeCheckCharLiteral(strdef, colType, tfSchema);
    case 2:
    case 100:
    case 101:
      return typeCheckNumLiteral(strdef, colType, tfSchema, isStorageHandler);
    case 23:
    case 113:
      return typeCheckBinaryLiteral(strdef, colType, tfSchema);
    case 12:
      return typeCheckDateLiteral(strdef, colType, tfSchema);
    case 180:
      return typeCheckTimeLiteral(strdef, colType, tfSchema);
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("typeCheckLiteral: unsupported literal type=" + literalType);
    }
    return null;
  }

  static Object typeCheckTimeLiteral(final Strdef strdef, ColType colType,
                                       final XCatFieldSchema tfSchema)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("typeCheckTimeLiteral entered");
    }
    final String strcons = strdef.getStrcons();
    try
    {
      // Timestamp.valueOf accepts only the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...].
      return Timestamp.valueOf(strcons);
    }
    catch (IllegalArgumentException e)
    {
      // a malformed literal, or one given only in base64, prunes the predicate
      return null;
    }
  }

  static Object typeCheckDateLiteral(final Strdef strdef, ColType colType,
      final XCatFieldSchema tfSchema)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("typeCheckDateLiteral entered");
    }
    final String strcons = strdef.getStrcons();
    try
    {
      // Date.valueOf accepts only the form yyyy-[m]m-[d]d.
      return Date.valueOf(strcons);
    }
    catch (IllegalArgumentException e)
    {
      // a malformed literal, or one given only in base64, prunes the predicate
      return null;
    }
  }

  static Object typeCheckBinaryLiteral(Strdef strdef, ColType colType,
                                       final XCatFieldSchema tfSchema)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("typeCheckBinaryLiteral entered");
    }
    // Requires a Hive BINARY field over a column of data type 23 or 113, and a value given in
    // base64; a literal that has only strcons yields null.
    final int datatype = colType.getDataType();
    if (tfSchema.getType() != XCatFieldType.BINARY
        || (23 != datatype && 113 != datatype))
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("typeCheckBinaryLiteral: binary literal requires raw");
      }
      return null;
    }
    byte[] b64Cons = strdef.getB64Cons();
    if (null != b64Cons)
    {
      final byte[] retr = getB64Decoded(b64Cons);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("getB64Cons: hex retr "
            + MiscUtils.toUpperHexString(retr));
      }
      return retr;
    }
    return null;
  }

  /*
   * Process string literal for boolean. Hive boolean compatible with
   * TRUE/FALSE for char columns and 1/0 otherwise.
   */
  @SuppressWarnings("boxing")
  static Object typeCheckBoolean(final Strdef strdef,
                                 final ColType cInfo,
                                 final XCatFieldSchema tfSchema)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("typeCheckBooleanLiteral entered");
    }
    // Character columns accept exactly TRUE or FALSE, case-sensitive; other columns accept exactly
    // 1 or 0. Anything else, such as true or 2, returns null.
    final int datatype = cInfo.getDataType();
    final String strcons = getStrConstant(strdef);
    if (null == strcons)
    {
      return null;
    }
    if (isCharType(datatype))
    {
      if ("TRUE".equals(strcons))
      {
        return Boolean.TRUE;
      }
      if ("FALSE".equals(strcons))
      {
        return Boolean.FALSE;
      }
    }
    else
    {
      if ("1".equals(strcons))
      {
        return Boolean.TRUE;
      }
      if ("0".equals(strcons))
      {
        return Boolean.FALSE;
      }
    }
    return null;
  }

  /**
   * @param fSchema Field Info Schema
   * @param longVal literal value from Oracle
   * @param defaultRet value returned when longVal does not fit the field type
   * @return Number of the field's java type, or defaultRet
   */
  static Number getIntegerValue(final XCatFieldSchema fSchema,
                                final long longVal,
                                final Number defaultRet)
  {
    // Narrows to the field's Java type when the value fits, else returns defaultRet: 300 for a
    // TINYINT field exceeds 127 so defaultRet comes back, while for SMALLINT it becomes short 300.
    // Non-integer field types also return defaultRet.
    Number retVal = defaultRet;
    switch (fSchema.getType())
    {
    case TINYINT:
      if (!(longVal < LONG_BYTE_MIN_VALUE || longVal > LONG_BYTE_MAX_VALUE))
      {
        retVal = (byte) longVal;
      }
      break;
    case SMALLINT:
      if (!(longVal < LONG_SHORT_MIN_VALUE || longVal > LONG_SHORT_MAX_VALUE))
      {
        retVal = (short) longVal;
      }
      break;
    case INT:
      if (!(longVal < LONG_INT_MIN_VALUE || longVal > LONG_INT_MAX_VALUE))
      {
        retVal = (int) longVal;
      }
      break;
    case BIGINT:
      retVal = longVal;
      break;
    }
    return retVal;
  }

  /**
   * Check that strdef is compatible with Oracle colType and tfSchema
   * @param strdef String definition with BindId and type from meta data
   * @param colType Oracle column type
   * @param tfSchema Hive column name, type and meta data
   * @param isStorageHandler Oracle SQL is same as Hive
   */
  static Object typeCheckNumLiteral(final Strdef strdef,
                                     ColType colType,
                                     final XCatFieldSchema tfSchema,
                                     final boolean isStorageHandler)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("typeCheckNumLiteral entered");
    }
    BigDecimal bd;
    final int dt0 = colType.getDataType();
    int ocolPrecision = colType.getPrecision();
    int ocolScale = colType.getScale();
    final int hiveFieldScale = tfSchema.getScale();
    final int hiveFieldPrecision = tfSchema.getPrecision();
    // may have int, floats, binary_float or binary_doubles
    final int literalType = strdef.getDataType();
    boolean sizeCheck = true;
    // Number literals compared with a character column are rejected, whatever the Hive field.
    if (isCharType(dt0))
    {
      // Reject conversions of strings to numerics.
      if (LOG.isDebugEnabled())
      {
        LOG.debug("number literal cannot map to oracle char");
      }
      return null;
    }
    final String strcons = getStrConstant(strdef);
    if (null == strcons)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("typeCheckNumLiteral: null literal");
      }
      return null;
    }
    try
    {
      // fail with number format exception sans
      // size constraint
      if (100 == literalType || 101 == literalType)
      {
        // Data type 101 yields a Double; data type 100 is parsed only to validate it and its
        // original text is returned, which getExprNodeConstantDesc later turns into a Float or a
        // string constant. Text that does not parse lands in the outer NumberFormatException
        // catch.
        if (101 == literalType)
        {
          // repesent it as binary
          return Double.valueOf(strcons);
        }
        else
        {
          final Object fval = Float.valueOf(strcons);
          // binary float literals are kept as strings
          return strcons;
        }
      }
      else
      {
        boolean unscaledTest = false;
        boolean scaledFloat = false;
        if (2 == dt0)
        {
          // Same -127 scale classification as typeCheck: unscaledTest lets a DECIMAL field accept
          // any parseable literal, and the scaled-float branch rewrites precision and scale for
          // the decimal fit checks below.
          if (MAXSB1MINVAL == ocolScale)
          {
            if (MAXBINARYPREC == ocolPrecision || 0 == ocolPrecision)
            {
              unscaledTest = true;
              if (LOG.isDebugEnabled())
              {
                LOG.debug("typeCheck: unscaled number/float column found");
              }
            }
            else
            {
              if (ocolPrecision > 0)
              {
                scaledFloat = true;
                ocolScale = 0;
                ocolPrecision = binaryPrecToDecimalPrec(ocolPrecision);
                if (LOG.isDebugEnabled())
                {
                  LOG.debug("typeCheckNumLiteral: scaled float column found");
                }
              }
            }
          }
        }
        // Use JAVA semantics to check ERRONEOUS FORMATING
        try
        {
          bd = new BigDecimal(strcons);
        }
        catch (NumberFormatException maybe)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("typeCheckNumLiteral:  literal cannot be parsed by BigDecimal");
          }
          return null;
        }
        final int scale = bd.scale();
        final int precision = bd.precision();
        if (LOG.isDebugEnabled())
        {
          final int signum = bd.signum();
          LOG.debug("typeCheckNumLiteral colPrec=" + ocolPrecision +
              " colScale=" + ocolScale +
              " fldPrec=" + hiveFieldPrecision +
              " fldScale=" + hiveFieldScale);
          LOG.debug("typeCheckNumLiteral strcons  BD value="
              + bd.toString() + " prec=" + precision + " scale=" + scale
              + " signum=" + signum + " leftPrec=" + (precision - scale));
        }
        // Fields that are not number types reject number literals.
        if (!tfSchema.isNumberType())
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("typeCheckNumLiteral: field type "
                + tfSchema.getTypeName() + " not supported ");
          }
          return null;
        }
        final XCatFieldType ftype = tfSchema.getType();
        // 0 and 1 map to FALSE and TRUE, and 1.0 also gives TRUE; byteValueExact throws for
        // fractions or values outside a byte, such as 1.5 or 300, and those return null, as do 2
        // through 127.
        if (ftype == XCatFieldType.BOOLEAN)
        {
          // check for non-zero, non-one
          short sval;
          try
          {
            sval = bd.byteValueExact();
            if (0 == sval)
            {
              return Boolean.FALSE;
            }
            else if (1 == sval)
            {
              return Boolean.TRUE;
            }
          }
          catch (ArithmeticException crazyBoolean)
          {
            if (LOG.isDebugEnabled())
            {
              LOG.debug("typeCheckNumLiteral: boolean does not fit into hive tinyint");
            }
          }
          return null;
        }
        if (tfSchema.isIntegerType())
        {
          // A literal with nonzero scale is refused even when its value is whole: 5.0 has scale 1
          // and returns null.
          if (scale != 0)
          {
            if (LOG.isDebugEnabled())
            {
              LOG.debug("typeCheckNumLiteral scale and integer not supported");
            }
            return null;
          }
          long l1 = 0L;
          Number num = null;
          try
          {
            // longValueExact throws for values outside long range; otherwise the value is boxed in
            // the narrowest of byte, short, int and long, e.g. 200 becomes a Short and 70000 an
            // Integer.
            l1 = bd.longValueExact();
            // smallest java primitive that fits
            if (l1 >= LONG_BYTE_MIN_VALUE && l1 <= LONG_BYTE_MAX_VALUE)
            {
              num = (byte) l1;
            }
            else if (l1 >= LONG_SHORT_MIN_VALUE && l1 <= LONG_SHORT_MAX_VALUE)
            {
              num = (short) l1;
            }
            else if (l1 >= LONG_INT_MIN_VALUE && l1 <= LONG_INT_MAX_VALUE)
            {
              num = (int) l1;
            }
            else
            {
              num = l1;
            }
          }
          catch (ArithmeticException ax)
          {
            sizeCheck = false;
          }
          if (sizeCheck)
          {
            // Storage-handler tables narrow to the field's own Java type instead, e.g. 5 for a
            // BIGINT field becomes Long 5 rather than Byte 5; a value too large for the field
            // keeps the narrowest form chosen above.
            if (isStorageHandler)
            {
              return getIntegerValue(tfSchema, l1, num);
            }
            else
            {
              return num;
            }
          }
          if (LOG.isDebugEnabled())
          {
            LOG.debug("typeCheckNumLiteral:  literal does not fit into java primitive");
          }
          return null;
        }
        // Decimal
        if (ftype == XCatFieldType.DECIMAL)
        {         
          if (unscaledTest) // unscaled
          {
            return bd;
          }
          // The literal must fit both the column and the field, in integer digits (precision minus
          // scale) and in scale. E.g. 123.45 has 3 integer digits and scale 2; NUMBER(6,2) allows
          // 4 integer digits and decimal(5,2) allows 3, so it passes, while 1234.5 needs 4 integer
          // digits and fails the field.
          final int ocolLeftPrecision = ocolPrecision - ocolScale;
          final int fldLeftPrecision = hiveFieldPrecision - hiveFieldScale;
          final int leftPrec = precision - scale;
          if (leftPrec <= ocolLeftPrecision)
          {
            if (leftPrec <= fldLeftPrecision)
            {
              if (scale <= ocolScale)
              {
                if (scale <= hiveFieldScale)
                {
                  return bd;
                }
                if (LOG.isDebugEnabled())
                {
                  LOG.debug("typeCheckNumLiteral literal scale to large");
                }
              }
              else
              {
                if (LOG.isDebugEnabled())
                {
                  LOG.debug("typeCheckNumLiteral literal scale to large");
                }
              }
            }
            else
            {
              if (LOG.isDebugEnabled())
              {
                LOG.debug("typeCheckNumLiteral literal left precision to large");
              }
            }
          }
          else
          {
            if (LOG.isDebugEnabled())
            {
              LOG.debug("typeCheckNumLiteral literal left precision to large");
            }
          }
          return null;
        }
        // Any remaining number field type returns null for a literal of data type 2.
        return null;
      }
    }
    catch (NumberFormatException nfex)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("typeCheckNumLiteral: float/double literal "
            + strcons + " cannot be parsed");
      }
      return null;
    }
  }

  /**
   * Check that a char literal is compatible with the oracle column and
   * the hive field.
   * @param strdef
   * @param colType
   * @param tfSchema
   * @return the literal string, or null if incompatible
   */
  static Object typeCheckCharLiteral(final Strdef strdef,
                                     final ColType colType,
                                     final XCatFieldSchema tfSchema)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("typeCheckCharLiteral entered");
    }
    final int dty = strdef.getDataType();
    final int colDataType = colType.getDataType();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("typeCheckCharLiteral dty=" + dty);
    }
    final int colDataSize = colType.getDataSize();
    final int hiveDataSize = tfSchema.getDataSize();
    final String strcons = getStrConstant(strdef);
    // The column must be of character type 1 or 96, and the field must not be a number type.
    if (isCharType(colDataType) == false)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("typeCheckCharLiteral: char literal cannot map to orache char");
      }
      return null;
    }
    if (tfSchema.isNumberType())
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("typeCheckCharLiteral: char literal cannot be mapped to number field");
      }
      return null;
    }
    // Empty or missing literals are rejected.
    if (null == strcons || 0 == strcons.length())
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("typeCheckCharLiteral: char literal null or empty");
      }
      return null;
    }
    // Length counts UTF-16 characters from String.length(), compared with the Oracle data size;
    // e.g. abcdef fails a column of size 5.
    if (strcons.length() > colDataSize)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("typeCheckCharLiteral: char literal size greater than oracle column datasize");
      }
      return null;
    }

    final XCatFieldType ftype = tfSchema.getType();
    // note oracle char/varchars can be converted
    // to hive strings
    if (ftype == XCatFieldType.STRING)
    {
      // STRING fields have no size limit of their own, so only the column size check applies.
      return strcons;
    }
    // convert oracle char to hive boolean
    if (ftype == XCatFieldType.BOOLEAN)
    {
      // Only the exact upper-case words are accepted, and they are returned as strings, not
      // Boolean values.
      if ("FALSE".equals(strcons) || "TRUE".equals(strcons))
      {
        return strcons;
      }
      if (LOG.isDebugEnabled())
      {
        LOG.debug("typeCheckCharLiteral: char literal size greater than boolean");
      }
      return null;
    }
    // literal must fit the hive field size
    if (strcons.length() > hiveDataSize)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("typeCheckCharLiteral: char literal size greater than field datasize");
      }
      return null;
    }
    return strcons;
  }

  static class CopyStrMap extends OpnClientBase implements VisitApplyOpn
  {
    /**
     * Read-only client that copies each constant's TypeCheckStrInfo from sourceMap to targetMap by
     * bind ID, skipping constants with no ID or no entry; the same entry objects are put into
     * targetMap, not clones.
     */
    private final Map<Integer, TypeCheckStrInfo> sourceMap;
    private final Map<Integer, TypeCheckStrInfo> targetMap;

    public CopyStrMap(final Map<Integer, TypeCheckStrInfo> sourcemap,
                      final Map<Integer, TypeCheckStrInfo> targetMap)
    {
      super();
      this.sourceMap = sourcemap;
      this.targetMap = targetMap;
    }

    @Override
    public Object postApply(Opndef opn, Stack<Optdef> optStack,
                            List<Object> childVec) throws JXADException
    {
      if (isConstant(opn))
      {
        final Strdef strdef = (Strdef) opn;
        final Integer bid = strdef.getBindID();
        if (null != bid)
        {
          final TypeCheckStrInfo info = sourceMap.get(bid);
          if (null != info)
          {
            targetMap.put(bid, info);
          }
        }
      }
      return null;
    }
  }

  /**
   * copy the sourceMap entries used by the filter's literals into targetMap
   * @param o filter
   * @param sourceMap
   * @param targetMap
   * @return true on success
   * @throws JXADException
   */
  static boolean copyStrInfoMap(Opndef o,
                                Map<Integer, TypeCheckStrInfo> sourceMap,
                                Map<Integer, TypeCheckStrInfo> targetMap)
    throws JXADException
  {
    if (null == o)
    {
      throw new IllegalArgumentException("null filter");
    }
    // Returns false on a walk failure; entries copied before the failure stay in targetMap.
    try
    {
      CopyStrMap cpstrmap = new CopyStrMap(sourceMap, targetMap);
      OpnVisitor visitor = new OpnVisitor(cpstrmap, true);
      visitor.dfsVisit(o);
    }
    catch (JXADException je)
    {
      return false;
    }
    return true;
  }

  // class companion to static getSchemaFromFilter below
  static class GetFields extends OpnClientBase implements VisitApplyOpn
  {
    /**
     * Collects each distinct Hive field referenced by a column, keyed by field name so a column
     * used several times adds one entry; columns with no mapped field are skipped.
     */
    private final XCatTableInfo tInfo;
    private final Map<String, XCatFieldSchema> fieldMap;
    private final ColumnMap colMap;

    public GetFields(XCatTableInfo tInfo, int initialCapacity, ColumnMap colMap)
    {
      super();
      this.tInfo = tInfo;
      this.colMap = colMap;
      this.fieldMap = new HashMap<String, XCatFieldSchema>(initialCapacity);
    }

    public List<XCatFieldSchema> getFields()
    {
      // The list follows HashMap iteration order, not the order columns appear in the filter, and
      // cannot be modified by callers.
      return Collections.unmodifiableList(
                                          new ArrayList<XCatFieldSchema>(fieldMap.values()));
    }

    @Override
    public Object postApply(Opndef op, Stack<Optdef> optStack,
      List<Object> childVec) throws JXADException
    {
      if (isColumn(op))
      {
        final Coldef coldef = (Coldef) op;
        final String colName = coldef.getColumn();
        XCatFieldSchema tfs = tInfo.getField(colMap.getField(colName));
        if (null != tfs)
        {
          if (!fieldMap.containsKey(tfs.getName()))
          {
            fieldMap.put(tfs.getName(), tfs);
          }
        }
      }
      return null;
    }
  }

  /**
   * Build a schema of the fields referenced by the filter's columns.
   * @param o filter
   * @param tInfo
   * @param initialCapacity Cardinality of schema
   * @param colMap
   * @return a schema, or null on internal errors
   */
  static XCatSchema getSchemaFromFilter(Opndef o,
                                        XCatTableInfo tInfo,
                                        int initialCapacity,
                                        ColumnMap colMap)
  {
    if (null == o)
    {
      throw new IllegalArgumentException("null filter");
    }
    try
    {
      // A fresh collector per call, so fields from earlier calls do not leak into this schema.
      GetFields getF = new GetFields(tInfo, initialCapacity, colMap);
      OpnVisitor visitor = new OpnVisitor(getF, true);
      visitor.dfsVisit(o);
      return new XCatSchema(getF.getFields(), false);
    }
    catch (JXADException e)
    {
      return null;
    }
  }

  private static boolean hasTrailingSpace(final String s)
  {
    // Only the last character is checked and only a space counts, not a tab; an empty string has
    // no trailing space.
    return (s.length() > 0 && s.charAt(s.length() - 1) == ' ');
  }

  private static boolean hasParquet(XCatTableInfo tInfo,
                                    XCatPartInfo pInfo)
  {
    // Use the partition instead of the table
    if (null != pInfo)
    {
      return pInfo.isHiveParquetInfm();
    }
    if (null != tInfo)
    {
      return tInfo.hasParquetPartitions();
    }
    return false;
  }
  
  private static boolean hasOrc(XCatTableInfo tInfo,
                                    XCatPartInfo pInfo)
  {
    // Use the partition instead of the table
    if (null != pInfo)
    {
      return pInfo.isHiveOrcInfm();
    }
    if (null != tInfo)
    {
      return tInfo.hasOrcPartitions();
    }
    return false;
  }

  private static int getNumberSign(final Number number)
  {
    if (null == number)
    {
      throw new IllegalArgumentException("null Number");
    }
    // Double.compare and Float.compare order -0.0 below 0.0, so a negative zero counts as
    // negative; other Number types are cut to long first, so a BigDecimal of -0.5 gives sign 0.
    if (number instanceof Double)
    {
      return (Double.compare(number.doubleValue(), (double) 0));
    }
    if (number instanceof Float)
    {
      return (Float.compare(number.floatValue(), 0.0f));
    }
    return Long.signum(number.longValue());
  }

  private static ExprNodeGenericFuncDesc getAndExpr(ExprNodeGenericFuncDesc left,
                                                    ExprNodeGenericFuncDesc right)
  {
    List<ExprNodeDesc> opn = new ArrayList<ExprNodeDesc>(2);
    opn.add(left);
    opn.add(right);
    return new ExprNodeGenericFuncDesc(TypeInfoFactory.booleanTypeInfo, new GenericUDFOPAnd(), opn);
  }

  // Return A>=5 AND A <= <maxVal>
  private static ExprNodeGenericFuncDesc getHbaseRangeExpr(ExprNodeGenericFuncDesc currentExpr,
                                                           final Number maxVal,
                                                           GenericUDF udf)
  {
    // Builds col udf bound over the original predicate's column; with a <= udf the original
    // predicate is the lower bound, otherwise it becomes the upper bound. E.g. key >= 5 with the
    // type's maximum M gives (key >= 5) AND (key <= M); key < -3 with minimum m gives (key >= m)
    // AND (key < -3).
    List<ExprNodeDesc> oldChildren = currentExpr.getChildren();
    if (2 != oldChildren.size())
    {
      return null;
    }
    final ExprNodeDesc colExpr = oldChildren.get(0);
    if (!(colExpr instanceof ExprNodeColumnDesc))
    {
      return null;
    }
    ExprNodeGenericFuncDesc newPred = null;
    final ExprNodeConstantDesc maxValExpr = new ExprNodeConstantDesc(maxVal);
    List<ExprNodeDesc> opn = new ArrayList<ExprNodeDesc>(2);
    opn.add(colExpr.clone());
    opn.add(maxValExpr);
    newPred = new ExprNodeGenericFuncDesc(TypeInfoFactory.booleanTypeInfo, udf, opn);
    boolean lte = udf instanceof GenericUDFOPEqualOrLessThan;
    ExprNodeGenericFuncDesc lowerBound = currentExpr;
    if (!lte)
    {
      lowerBound = newPred;
      newPred = currentExpr;
    }
    ExprNodeGenericFuncDesc and = getAndExpr(lowerBound, newPred);
    if (LOG.isDebugEnabled())
    {
      final String exprString = and.getExprString();
      LOG.debug("new hbase expr=" + exprString);
      final String treeString = and.toString();
      LOG.debug("new hbase expr=" + treeString);
    }

    return and;
  }

  private static boolean verifyHBaseRange(ExprNodeGenericFuncDesc expr)
  {
    // verify range
    final GenericUDF udfAnd = expr.getGenericUDF();
    // Accepts an AND of exactly two binary comparisons whose second operands are Number constants
    // on the same side of zero.
    if (!(udfAnd instanceof GenericUDFOPAnd))
    {
      return false;
    }
    List<ExprNodeDesc> oldChildren = expr.getChildren();
    if (2 != oldChildren.size())
    {
      return false;
    }
    final ExprNodeDesc colExpr0 = oldChildren.get(0);
    final ExprNodeDesc colExpr1 = oldChildren.get(1);
    if (!(colExpr0 instanceof ExprNodeGenericFuncDesc))
    {
      return false;
    }
    if (!(colExpr1 instanceof ExprNodeGenericFuncDesc))
    {
      return false;
    }
    List<ExprNodeDesc> c0Children = ((ExprNodeGenericFuncDesc) colExpr0).getChildren();
    if (2 != c0Children.size())
    {
      return false;
    }
    ExprNodeDesc cdp0 = c0Children.get(1);
    if (!(cdp0 instanceof ExprNodeConstantDesc))
    {
      return false;
    }
    // Could still get a not equal expr here
    Object con0 = ((ExprNodeConstantDesc) cdp0).getValue();
    if (null == con0 || !(con0 instanceof Number))
    {
      return false;
    }
    int sign0 = getNumberSign((Number) con0);
    List<ExprNodeDesc> c1Children = ((ExprNodeGenericFuncDesc) colExpr1).getChildren();
    if (2 != c1Children.size())
    {
      return false;
    }
    ExprNodeDesc cdp1 = c1Children.get(1);
    if (!(cdp1 instanceof ExprNodeConstantDesc))
    {
      return false;
    }
    // Could still get a not equal expr here
    Object con1 = ((ExprNodeConstantDesc) cdp1).getValue();
    if (null == con1 || !(con1 instanceof Number))
    {
      return false;
    }
    int sign1 = getNumberSign((Number) con1);
    // Both non-negative or both negative pass: key >= 2 AND key <= 10 is accepted, key >= -5 AND
    // key <= 10 is rejected.
    if (sign0 < 0 || sign1 < 0)
    {
      // fail on boundary crossing ranges e.g. -util.MAX_INT <= op <= util.MAX_INT
      if (!(-1 == sign0 && -1 == sign1))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("hbase range predicate crosses range boundary");
        }
        return false;
      }
    }
    return true;
  }

  private static boolean
          getRewrittenHBaseRange(ExprNodeGenericFuncDesc originalPred,
                                 XCatFieldType keyFieldType,
                                 List<ExprNodeDesc> arrExpr)
  {
    // Lower-bound comparisons need a non-negative constant and gain an upper bound at the type's
    // maximum; upper-bound comparisons need a negative constant and gain a lower bound at the
    // type's minimum. E.g. key > 5 is rewritten, while key < 3 returns false.
    final GenericUDF udf = originalPred.getGenericUDF();
    List<ExprNodeDesc> oldChildren = originalPred.getChildren();
    if (2 != oldChildren.size())
    {
      return false;
    }
    final ExprNodeDesc colExpr1 = oldChildren.get(1);
    if (!(colExpr1 instanceof ExprNodeConstantDesc))
    {
      return false;
    }
    Object con = ((ExprNodeConstantDesc) colExpr1).getValue();
    if (null == con || !(con instanceof Number))
    {
      // handles not equal cases
      return false;
    }
    final int sign = getNumberSign((Number) con);
    ExprNodeGenericFuncDesc newExpr = null;
    try
    {
      // A key type without a known maximum or minimum throws IllegalStateException rather than
      // returning false.
      if (udf instanceof GenericUDFOPEqualOrGreaterThan ||
          udf instanceof GenericUDFOPGreaterThan)
      {
        if (-1 == sign)
        {
          return false;
        }
        final Number maxVal = XCatFieldSchema.getMaxNumber(keyFieldType);
        if (null == maxVal)
        {
          throw new IllegalStateException(
                                          "unsupported field type="
                                              + keyFieldType.toString());
        }
        newExpr = getHbaseRangeExpr(originalPred, maxVal,
                                    new GenericUDFOPEqualOrLessThan());
        return (null != newExpr);
      }
      //
      if (udf instanceof GenericUDFOPEqualOrLessThan ||
          udf instanceof GenericUDFOPLessThan)
      {
        if (-1 != sign)
        {
          return false;
        }
        final Number minVal = XCatFieldSchema.getMinNumber(keyFieldType);
        if (null == minVal)
        {
          throw new IllegalStateException(
                                          "unsupported field type="
                                              + keyFieldType.toString());
        }
        newExpr = getHbaseRangeExpr(originalPred, minVal,
                                    new GenericUDFOPEqualOrGreaterThan());
        return (null != newExpr);
      }
      return false;
    }
    finally
    {
      // Runs on every exit from the try, so whenever a range expression was built it is appended
      // to arrExpr before the result returns.
      if (null != newExpr)
      {
        arrExpr.add(newExpr);
      }
    }
  }

  /**
   * Rewrite range predicates in terms of the lower and upper bound of Java
   * signed types.
   * @param expr predicate on the hbase key
   * @param keyFieldType type of the hbase key
   * @param exprOut receives the rewritten range predicate, if any
   * @return false if the predicate cannot be pushed
   */
  public static boolean
         getRewrittenHBasePredicates(ExprNodeGenericFuncDesc expr,
                                      final XCatFieldType keyFieldType,
                                      List<ExprNodeDesc> exprOut)
  {
    if (null == exprOut)
    {
      throw new IllegalArgumentException("null exprOut");
    }
    if (null == keyFieldType)
    {
      throw new IllegalArgumentException("null keyFieldType");
    }
    if (null == exprOut)
    {
      throw new IllegalArgumentException("null exprOut");
    }
    // exprOut is cleared first so it holds only this call's rewrite; equality needs none and
    // returns true with exprOut empty.
    exprOut.clear();
    if (isEqualsPred(expr))
    {
      return true;
    }
    if (LOG.isDebugEnabled())
    {
      final String exprString = expr.getExprString();
      final String exprTree = expr.toString();
      LOG.debug("hbase filter:  expr.getExprString=" + exprString
          + " expr.toString=" + exprTree);
    }
    final GenericUDF udf = expr.getGenericUDF();
    // An AND is validated as a range but not rewritten, so exprOut stays empty; any operator other
    // than AND, equality or the four comparisons returns false.
    if (udf instanceof GenericUDFOPAnd)
    {
      return verifyHBaseRange(expr);
    }
    //
    if (udf instanceof GenericUDFOPEqualOrGreaterThan
        || udf instanceof GenericUDFOPGreaterThan)
    {
      return getRewrittenHBaseRange(expr, keyFieldType, exprOut);
    }
    if (udf instanceof GenericUDFOPEqualOrLessThan
        || udf instanceof GenericUDFOPLessThan)
    {
      return getRewrittenHBaseRange(expr, keyFieldType, exprOut);
    }
    return false;
  }
  
  public static ColumnMapping getHBaseKey(HBaseSerDe serde)
  {
    if (null == serde)
    {
      throw new IllegalArgumentException("null hbase serde");
    }
    // Returns null when the serde has no parameters or no key column mapping.
    HBaseSerDeParameters hpar = serde.getHBaseSerdeParam();
    if (null == hpar)
    {
      return null;
    }
    ColumnMapping hkey = hpar.getKeyColumnMapping();
    if (null == hkey)
    {
      return null;
    }
    if (LOG.isDebugEnabled())
    {
      TypeInfo hti = hkey.getColumnType();
      int bsSize = 0;
      List<Boolean> bs = hkey.getBinaryStorage();
      if (null != bs)
      {
        bsSize = bs.size();
      }
      LOG.debug(
          "hbase key column name=" + hkey.getColumnName() +
          " hive typeName=" + hti.getTypeName() +
          " hive type catagory=" + hti.getCategory() +
          " key index=" + hpar.getKeyIndex() +
          " binaryStorage size=" + bsSize);
    }
    return hkey;
  }
  
  public static boolean isHBasePrimitiveBinaryKey(ColumnMapping hkey)
  {
    List<Boolean> bs = hkey.getBinaryStorage();
    if (null == bs)
    {
      return false;
    }
    
    // True only when the key has exactly one binary-storage flag and it is set.
    boolean isBinaryKey = (1 == bs.size() &&
                          bs.get(0).booleanValue() == true);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("hbase key is binary key=" + isBinaryKey);
    }
    return isBinaryKey;
  }
  
  public static XCatFieldType 
  getHBaseKeyPrimitiveNumberFieldType(ColumnMapping hkey)
  {
    if (null == hkey)
    {
      return null;
    }
    TypeInfo hti = hkey.getColumnType();
    // A non-primitive key throws; decimal keys return null, and other types are looked up by Hive
    // type name among XCatFieldSchema.NUM_TYPES, with UNKNOWN also returning null.
    if (ObjectInspector.Category.PRIMITIVE != hti.getCategory())
    {
      throw new IllegalArgumentException("hbase key must be primitive");
    }
    final String hiveTypeName = hti.getTypeName();
    PrimitiveTypeInfo info = (PrimitiveTypeInfo) hti;
    final String typeNameSansScale = info.getTypeName();
    if (typeNameSansScale.startsWith("decimal"))
    {
      return null;
    }
    final XCatFieldType fty = XCatFieldSchema.XCatFieldType.getType(
                                                                    XCatFieldSchema.NUM_TYPES, hiveTypeName);
    if (XCatFieldType.UNKNOWN == fty)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("hbase non-number key column name=" + hkey.getColumnName() +
                  " hive type" + fty.toString());
      }
      return null;
    }
    return fty;
  }
  
  public static boolean isEqualsPred(final ExprNodeGenericFuncDesc expr)
  {
    // Only GenericUDFOPEqual counts; not-equal and the range comparisons return false.
    final GenericUDF udf = expr.getGenericUDF();
    return (udf instanceof GenericUDFOPEqual);
  }

  public static boolean isHBaseKeyPrimitive(ColumnMapping hkey)
  {
    if (null == hkey)
    {
      return false;
    }
    TypeInfo hti = hkey.getColumnType();
    return (ObjectInspector.Category.PRIMITIVE == hti.getCategory());
  }

  /*
   * For a binary primitive number hbase key, rewrites a non-equality range
   * predicate and decomposes it again.
   */
  public static DecomposedPredicate adjustHBaseDecomposed(final JobConf conf,
                                                          final HiveStoragePredicateHandler hiveHdl,
                                                          final HBaseSerDe serde,
                                                          final ColumnMapping hkey,
                                                          DecomposedPredicate dc,
                                                          boolean rewriteHBaseRowExpr)
    throws JXADException
  {
    // Returns null whenever there is no pushed predicate, it is not a function call, the range
    // check fails or the second decomposition pushes nothing; otherwise the original decomposition
    // or the one for the rewritten range.
    if (null == serde || null == dc || null == dc.pushedPredicate)
    {
      return null;
    }
    final ExprNodeGenericFuncDesc origPred = (dc.pushedPredicate instanceof ExprNodeGenericFuncDesc) ?
                                             (ExprNodeGenericFuncDesc) dc.pushedPredicate : null;
    if (null == origPred)
    {
      return null;
    }

    // Rewriting applies only when it is enabled, the predicate is not an equality, the key is a
    // single binary-stored primitive and its type is a non-decimal number; in every other case dc
    // is returned as it came.
    if (rewriteHBaseRowExpr && !isEqualsPred(origPred)
            && isHBasePrimitiveBinaryKey(hkey) == true)
    {
      XCatFieldType hkeyType = getHBaseKeyPrimitiveNumberFieldType(hkey);
      if (null != hkeyType)
      {
        List<ExprNodeDesc> optArray = new ArrayList<ExprNodeDesc>(1);
        // A clone is rewritten so the tree inside the original decomposition is not changed; when
        // the check passes but nothing was rewritten, as for an AND range, optArray stays empty
        // and dc is returned unchanged.
        ExprNodeGenericFuncDesc fresh = (ExprNodeGenericFuncDesc) origPred.clone();
        boolean goodPredicate = getRewrittenHBasePredicates(fresh, hkeyType, optArray);
        if (!goodPredicate)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("hbase pred sem check failed");
          }
          return null;
        }

        if (1 == optArray.size())
        {
          ExprNodeDesc rewrittenPred = optArray.get(0);
          if (null != rewrittenPred)
          {
            dc = hiveHdl.decomposePredicate(conf, serde, rewrittenPred);
            if (null == dc.pushedPredicate)
            {
              if (LOG.isDebugEnabled())
              {
                LOG.debug("2nd hbase decompose fails");
              }
              return null;
            }
          }
        }
      }
    }
    return dc;
  }

  /*
   * Prune predicates on columns that are not in hivePartKeys. AND keeps its
   * surviving children, OR and NOT are pruned entirely if anything is pruned.
   * pruned is set when anything is removed.
   */
  public static ExprNodeGenericFuncDesc pruneHivePPDTree(ExprNodeGenericFuncDesc expr,
                                                         Set<String> hivePartKeys,
                                                         MutableBoolean pruned)
  {
    List<ExprNodeDesc> childExprs = expr.getChildren();
    Class<?> udfClass = expr.getGenericUDF().getClass();
    // Children are pruned recursively and compared by identity to detect change; if none changed
    // the same expr is returned, otherwise its child list is replaced in place, e.g. AND(p on a
    // key, q on a non-key) becomes p alone and AND(q, r) on non-keys becomes null.
    if (udfClass == GenericUDFOPAnd.class)
    {
      List<ExprNodeDesc> survivingChildren = new ArrayList<ExprNodeDesc>(childExprs.size());
      boolean unchanged = true;
      for (ExprNodeDesc child : childExprs)
      {
        ExprNodeGenericFuncDesc retChild = pruneHivePPDTree(
                                                            (ExprNodeGenericFuncDesc) child,
                                                            hivePartKeys, pruned);
        if (retChild != child)
        {
          unchanged = false;
        }
        if (retChild != null)
        {
          survivingChildren.add(retChild);
        }
      }
      if (unchanged)
      {
        return expr;
      }
      pruned.setValue(true);
      switch (survivingChildren.size())
      {
        case 0:
          return null;
        case 1:
          return (ExprNodeGenericFuncDesc) survivingChildren.get(0);
      }
      expr.setChildren(survivingChildren);
      return expr;
    }
    else if (udfClass == GenericUDFOPOr.class)
    {
      // A single pruned child prunes the whole OR, since an OR missing a branch would select fewer
      // rows; when no child is pruned the OR is returned as given.
      for (ExprNodeDesc child : childExprs)
      {
        if (null == pruneHivePPDTree((ExprNodeGenericFuncDesc) child, hivePartKeys, pruned))
        {
          // Entire OR expression is pruned
          pruned.setValue(true);
          return null;
        }
      }
      return expr;
    }
    else if (udfClass == GenericUDFOPNot.class)
    {
      // NOT is always pruned
      pruned.setValue(true);
      return null;
    }
    else
    {
      for (ExprNodeDesc child : childExprs)
      {
        if (child instanceof ExprNodeColumnDesc)
        {
          // Column names are lowercased before the lookup, so hivePartKeys must hold lowercase
          // names; constants are kept, and any other child, such as a nested call like key + 1,
          // prunes the predicate.
          final String columnName = ((ExprNodeColumnDesc) child).getColumn()
                  .toLowerCase();
          if (!hivePartKeys.contains(columnName))
          {
            // prune non-partitioned columns
            pruned.setValue(true);
            return null;
          }
        }
        else if (child instanceof ExprNodeConstantDesc)
        {
          // constants are kept
        }
        else
        {
          // unsupported expression
          LOG.debug(child.getClass() + " not supported");
          pruned.setValue(true);
          return null;
        }
      }
      return expr;
    }
  }

  // Client applied to each node by OpnVisitor after its children
  interface VisitApplyOpn
  {
    /**
     * Called once per node after all of its children; childVec holds the children's results in
     * operand order, or is null for leaves and read-only walks, and the return value becomes this
     * node's result passed to its parent.
     */
    Object postApply(Opndef opn, Stack<Optdef> optStack,
      List<Object> childVec) throws JXADException;
  }
}
