/*
 * Builds a Hive CREATE TABLE statement from clause fragments held in inherited fields, parses it
 * with Hive's parser, and turns the syntax tree into storage settings: input and output format
 * class names, serde name and properties, delimiters, and the column schema. The constructor
 * assembles the statement. compile() parses it and then calls the inherited verify().
 * getSchemaProperties() packs the fields filled by the last parse into a Properties set. The
 * static parseOutTableName reuses the same parser to split a name that may carry a schema.
 */
package oracle.hadoop.sql.xcat.hive;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.hdfs.XCatHDFSCompiler;
import oracle.hadoop.sql.xcat.hdfs.XCatHdfs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.MetaStoreUtils;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.ql.Context;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.io.StorageFormatDescriptor;
import org.apache.hadoop.hive.ql.io.StorageFormatFactory;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.ParseDriver;
import org.apache.hadoop.hive.ql.parse.ParseUtils;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;

public class XCatHiveCompiler extends XCatHDFSCompiler {

	private static final Log LOG = LogFactory.getLog(XCatHiveCompiler.class);
	
	/**
	 * Together with DUMMYTBNAME these begin the statement built in initForCompile, so the text
	 * starts "create table  hdfs.compiler " and is followed by the column list.
	 */
	private static final String CREATETABLE = "create table ";
	/**
	 * The placeholder parses as a schema-qualified table name; parseStmt skips the node it
	 * produces and never reads it.
	 */
	private static final String DUMMYTBNAME = " hdfs.compiler "; 
	private static final String ROWFORMAT = " ROW FORMAT ";
	private static final String STOREDAS = " STORED AS ";
	private static final String TBLPROPERTIES = " TBLPROPERTIES ";
	
	/**
	 * Each TOK_ string is compared with the text of a Hive parse-tree node, so it must equal the
	 * token name the Hive parser emits.
	 */
	private static final String TOK_TABNAME                     = "TOK_TABNAME";	
	private static final String TOK_TABLEFILEFORMAT 			= "TOK_TABLEFILEFORMAT";
	private static final String TOK_TBLTEXTFILE 				= "TOK_TBLTEXTFILE";	
	private static final String TOK_TBLSEQUENCEFILE 			= "TOK_TBLSEQUENCEFILE";
	private static final String TOK_TBLRCFILE 					= "TOK_TBLRCFILE";
	private static final String TOK_TBLORCFILE					= "TOK_TBLORCFILE";
	private static final String TOK_TBLPARQUETFILE 				= "TOK_TBLPARQUETFILE";
	private static final String TOK_FILEFORMAT_GENERIC 			= "TOK_FILEFORMAT_GENERIC";	
	private static final String TOK_TABLEROWFORMATFIELD 		= "TOK_TABLEROWFORMATFIELD";
	private static final String TOK_TABLEROWFORMATMAPKEYS 		= "TOK_TABLEROWFORMATMAPKEYS";	
	private static final String TOK_TABLEROWFORMATCOLLITEMS 	= "TOK_TABLEROWFORMATCOLLITEMS";	
	private static final String TOK_TABLEROWFORMATLINES 		= "TOK_TABLEROWFORMATLINES";
	private static final String TOK_TABLEROWFORMATNULL 		    = "TOK_TABLEROWFORMATNULL";
	private static final String TOK_TABLEPROPERTIES 		    = "TOK_TABLEPROPERTIES";
	private static final String TOK_TABLEROWFORMAT 			    = "TOK_TABLEROWFORMAT";
	private static final String TOK_TABLESERIALIZER 	        = "TOK_TABLESERIALIZER";
	private static final String TOK_TABCOLLIST 	                = "TOK_TABCOLLIST";
	private static final String TOK_LIKETABLE                   = "TOK_LIKETABLE";
	
	/**
	 * These session path keys are set only on the HiveConf built in parse, and only when no
	 * SessionState exists.
	 */
	private static final String HDFS_SESSION_PATH_KEY = "_hive.hdfs.session.path";
    private static final String LOCAL_SESSION_PATH_KEY = "_hive.local.session.path";

    /**
     * True once a ROW FORMAT SERDE or ROW FORMAT DELIMITED clause has been taken in the current
     * parse; a second clause of either kind then raises ERROR_INLINED_ROWFORMAT.
     */
    private boolean isRowFormatSet;

	/**
	 * initForCompile runs after the base constructor because it reads getConf() and the inherited
	 * clause fragments.
	 */
	public XCatHiveCompiler(XCatHdfs hdfsAccess) throws XCatException {
		super(hdfsAccess);
		initForCompile();
	}
	
	/**
	 * Writes each supplied fragment after its keyword, ending each clause with EOL. Example:
	 * fields "(a int, b string)" with no other fragments give "create table  hdfs.compiler (a int,
	 * b string)" + EOL + " STORED AS textfile" + EOL. A null configuration stops with
	 * ERROR_NO_CONF before anything is built.
	 */
	private void initForCompile() throws XCatException {
		Configuration c = getConf();
		if( c == null ) throw new XCatException(ErrorType.ERROR_NO_CONF);
		if(LOG.isDebugEnabled()) LOG.debug("XCatHDFSComplier:initForCompile driver=" + c.get("xcat.driver", "not set"));
		if(LOG.isDebugEnabled()) LOG.debug("XCatHDFSCompiler ap: xFields=" + xFields);
		StringBuilder sb = new StringBuilder(1024);
		sb.append(CREATETABLE);
		sb.append(DUMMYTBNAME);
		sb.append(xFields);
		sb.append(EOL);
		if( xRowFormat != null ) {
			if(LOG.isDebugEnabled()) LOG.debug("XCatHDFSCompiler ap: xRowFormat=" + xRowFormat);
			sb.append(ROWFORMAT);
			sb.append(xRowFormat);
			sb.append(EOL);
		}

		if(LOG.isDebugEnabled())	{
			if(xFileFormat != null) LOG.debug("XCatHDFSCompiler ap: xFileFormat=" + xFileFormat);
			else LOG.debug("XCatHDFSCompiler ap: xFileFormat=NULL");
		}
		// STORED AS is always written; with no file format fragment, textfile is used and
		// setDefaultFileFormat records that the default was applied, which fillStorageFormat
		// checks.
		String ff = "textfile";
		if( xFileFormat == null ) {			//default file format for Compiler is TEXTFILE
			setDefaultFileFormat = true;
			if(LOG.isDebugEnabled()) LOG.debug("XCatHDFSCompiler ap: setting fileformat=" + ff);
        } else {
        	ff = xFileFormat; 
        }
        sb.append(STOREDAS);
        sb.append(ff);
        sb.append(EOL);
		if( xTblProperties != null ) {
			if(LOG.isDebugEnabled()) LOG.debug("XCatHDFSCompiler ap:  tbl properties= " + xTblProperties );
			sb.append(TBLPROPERTIES);
			sb.append(xTblProperties);
			sb.append(EOL);
		}
		stmt = sb.toString();
	}

	/**
	 * Later puts override earlier ones. The optional delimiters follow the defaults, serde
	 * properties follow those, and table properties come last, so a table property whose key
	 * matches any earlier key replaces it.
	 */
	@Override
	public Properties getSchemaProperties() throws XCatException {
		// With no field terminator, the serialization format is the decimal code of Ctrl-A:
		// (int)'\001' is 1, so the value is the string "1".
		String fldTerm = fieldsTerminatedBy== null ? Integer.toString((int)('\001')) : fieldsTerminatedBy;
		// Both names come from the configuration; if a key is absent, the text "null" ends up in
		// the name, e.g. "null.orders".
		String schemaName = getConf().get("xcat.table.schema");
		String tableName = getConf().get("xcat.table.name");
		Properties props = Utilities.makeProperties(
            "EXTERNAL", "TRUE",
            "name", schemaName + "." + tableName,
            "serialization.format", fldTerm,
            "columns", colNames,
            "columns.types", colTypes,
            "file.inputformat", infmName,
            "file.outputformat", outfmName,
            "serialization.lib", serdeName,
            "serialization.ddl", MetaStoreUtils.getDDLFromFieldSchema("hdfs",
                fieldSchema));

        // Example: FIELDS TERMINATED BY ',' sets fieldsTerminatedBy to ",", which lands both here
        // as field.delim and above as serialization.format.
        if (fieldsTerminatedBy != null) props.put("field.delim", fieldsTerminatedBy);
        if (fieldsEscapedBy != null) props.put("escape.delim", fieldsEscapedBy);
        if (collectionItemsTerminatedBy != null) props.put("colelction.delim", collectionItemsTerminatedBy);
        if (mapKeysTerminatedBy != null) props.put("mapkey.delim", mapKeysTerminatedBy);
        if (linesTerminatedBy != null) 	props.put("line.delim", linesTerminatedBy);
		// Set after the defaults, so an explicit serialization format replaces fldTerm.
		if (serializationFormat != null) props.put("serialization.format", serializationFormat);
		if (nullFormat != null) props.put("serialization.null.format", nullFormat);
		
		//process serdeProps and add to props
		if (serdeProps != null) {
			for (Iterator<Map.Entry<String,String>> it = serdeProps.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				if(LOG.isDebugEnabled()) LOG.debug("getSchemaProperties map: " + entry.getKey() + "=" + entry.getValue());
				// A null serde property value is stored as an empty string, because Properties
				// does not accept null values.
				String entVal = entry.getValue() != null ? entry.getValue() : "";
				props.put(entry.getKey(), entVal); 
				if(LOG.isDebugEnabled()) LOG.debug("XCatHDFSCompiler.getSchemaProperties get: " + props.getProperty(entry.getKey()));
			}
		}
		
		//process tbl props and add to props
		if (tblProps != null) {
			for (Iterator<Map.Entry<String,String>> it = tblProps.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				String val = entry.getValue();
				// Null table property values are skipped rather than stored.
				if(val != null) props.setProperty(entry.getKey(),val);
			}			
		}
		schemaProperties = props;
		return props;
	}

	/**
	 * Parsing must come first so that verify() runs with the format, serde and column fields
	 * already filled.
	 */
	@Override
	public void compile() throws XCatException {
		if( getConf() == null ) 
			throw new XCatException(ErrorType.ERROR_NO_CONF);
		parseStmt();
		verify();
	}
	
	/**
	 * Each clause kind is allowed only if its fragment was supplied; otherwise the matching
	 * ERROR_INLINED error is raised. This rejects a clause that appears only because it was
	 * written inside another fragment, such as a TBLPROPERTIES inside the fields text. STORED AS
	 * nodes go to fillStorageFormat, and the rest go through the switch.
	 */
	private void parseStmt() throws XCatException {
		ASTNode tree;	
		// These are reset so each parse starts with no file format, no null format and no row
		// format from an earlier run.
		parFileFormat = null;
		nullFormat = null;
		isRowFormatSet = false;
		if(LOG.isDebugEnabled()) LOG.debug("stmt=" + stmt);
		tree = parse(getConf(),stmt);
		int cnt = tree.getChildCount();
		if(LOG.isDebugEnabled()) LOG.debug("XCatHDFSCompiler:" + tree.dump() );
		// Index 0 is the table-name node for the placeholder name, so the walk starts at 1.
		for(int i = 1; i < cnt; i++ ) {
			ASTNode child = (ASTNode)tree.getChild(i);
			String cText = child.getText();
			if(LOG.isDebugEnabled()) LOG.debug("XCatHDFSCompiler:child.getText()=" + child.getText() + "child.getName()= "
								+ child.getName() + "child.token.toString()= " + child.getToken().toString()
			);			
			//only the first STORED AS clause is taken; a later one is a syntax error
			if(parFileFormat == null && fillStorageFormat(child)) continue; 
			
			switch( cText ) {
				// A LIKE clause is accepted and ignored.
				case TOK_LIKETABLE:
					break;
				
				case TOK_TABCOLLIST:
					if( xFields == null )
						throw new XCatException(ErrorType.ERROR_INLINED_FIELDS);
					fillFieldSchema(child);
					break;
							
				case TOK_TABLEPROPERTIES:
					if( xTblProperties == null )
						throw new XCatException(ErrorType.ERROR_INLINED_TBLPROPERTIES);
					// readProps adds the key/value pairs under the properties list node into
					// tblProps.
					BaseSemanticAnalyzer.readProps((ASTNode) (child.getChild(0)), tblProps);
					break;	
					
				case TOK_TABLESERIALIZER:
					if( xRowFormat == null || isRowFormatSet )
						throw new XCatException(ErrorType.ERROR_INLINED_ROWFORMAT);
					fillRowFormatSerde(child);
					isRowFormatSet = true;
					break;
					
				case TOK_TABLEROWFORMAT:				//row format
					if( xRowFormat == null || isRowFormatSet )
						throw new XCatException(ErrorType.ERROR_INLINED_ROWFORMAT);
					fillRowFormat(child);
					isRowFormatSet = true;
					break;

				// Any clause kind not listed ends the compile with ERROR_SYNTAX.
				default:
					throw new XCatException(ErrorType.ERROR_SYNTAX);
			}
		}

	    // Names and types are derived only when a column list was parsed. Every field is checked
	    // first, so an overlong name stops the compile before colNames is set.
	    if (this.fieldSchema != null) {
            for (FieldSchema fs : this.fieldSchema) {
                verifyField(fs);
            }

            this.colNames = MetaStoreUtils.getColumnNamesFromFieldSchema(this.fieldSchema);
            this.colTypes = MetaStoreUtils.getColumnTypesFromFieldSchema(this.fieldSchema);
        }

        // When neither ROW FORMAT SERDE nor the storage format supplied a serde, LazySimpleSerDe
        // is used. This covers textfile, sequencefile and INPUTFORMAT/OUTPUTFORMAT pairs.
        if (serdeName == null) serdeName = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";
		if(LOG.isDebugEnabled()) logProps();
	}
	/**
	 * The type string is parsed with TypeInfoUtils, but the result is used only for logging; a
	 * null result ends the method without error.
	 */
	private static void verifyField( FieldSchema fs ) throws XCatException {
		if( fs.getName().length() > MAX_FIELD_NAME_LEN )	//max length is 128
			throw new XCatException(ErrorType.ERROR_FIELD_NAME_LEN,fs.getName() );
		if(LOG.isDebugEnabled()) LOG.debug("XCatHDFSCompiler:fieldName=" + fs.getName());
		if(LOG.isDebugEnabled()) LOG.debug("XCatHDFSCompiler:fieldType=" + fs.getType());
		TypeInfo ti = TypeInfoUtils.getTypeInfoFromTypeString(fs.getType());
		if( ti == null ) return;
		if(LOG.isDebugEnabled())
			LOG.debug("XCatHDFSCompiler:typeName="  + ti.getTypeName());
	}
		
	/**
	 * A SemanticException while reading the column list is wrapped as ERROR_FIELD_SEMANTIC with
	 * the cause kept.
	 */
	private void fillFieldSchema(ASTNode node) throws XCatException {
		try {
			fieldSchema = BaseSemanticAnalyzer.getColumns(node, true);
		} catch (SemanticException e) {
			throw new XCatException(ErrorType.ERROR_FIELD_SEMANTIC,e);
		}
		if(LOG.isDebugEnabled()) 
			if(fieldSchema != null)
				LOG.debug("XCatHDFSCompiler:BaseSemanticAnalyzer.getColumns=" + fieldSchema.toString());
			else LOG.debug("XCatHDFSCompiler:BaseSemanticAnalyzer.getColumns=null");		
	}
	
	/**
	 * The serializer node has one child: its first child is the quoted serde class name, and its
	 * optional second child is a WITH SERDEPROPERTIES list read into serdeProps. unescapeSQLString
	 * strips the quotes.
	 */
	private void fillRowFormatSerde(ASTNode ast) {
		ASTNode child = (ASTNode) ast.getChild(0);
		serdeName = BaseSemanticAnalyzer.unescapeSQLString(child.getChild(0).getText());
		if ((child.getChild(1) != null)
				&& (child.getChild(1).getText().equals(TOK_TABLEPROPERTIES)))
			BaseSemanticAnalyzer.readProps((ASTNode) child.getChild(1).getChild(0),
					serdeProps);		
	}
	
	/**
	 * Walks the entries of a ROW FORMAT DELIMITED clause, where each entry present sets one
	 * delimiter field and unlisted entries are ignored. The FIELDS entry may carry ESCAPED BY as
	 * its second child, which fills fieldsEscapedBy.
	 */
	private void fillRowFormat(ASTNode node) throws XCatException {
		ASTNode rowChild = (ASTNode) node.getChild(0);
		int numChildRowFormat = rowChild.getChildCount(); 
		for( int num = 0; num < numChildRowFormat; num++ ) {
			ASTNode child = (ASTNode) rowChild.getChild(num);
			switch( child.getText() ) {
			case TOK_TABLEROWFORMATFIELD:
				if(child.getChildCount() > 0) {
					fieldsTerminatedBy = BaseSemanticAnalyzer.unescapeSQLString
											(child.getChild(0).getText());
					if(child.getChildCount() > 1)
						fieldsEscapedBy = BaseSemanticAnalyzer.unescapeSQLString
											(child.getChild(1).getText());
				}
				break;			
			case TOK_TABLEROWFORMATMAPKEYS:
				if(child.getChildCount() > 0)
					mapKeysTerminatedBy = BaseSemanticAnalyzer.unescapeSQLString
										(child.getChild(0).getText());
				break;
			case TOK_TABLEROWFORMATCOLLITEMS:
				collectionItemsTerminatedBy = BaseSemanticAnalyzer.unescapeSQLString
										(child.getChild(0).getText());
				break;				
			case TOK_TABLEROWFORMATLINES:
				if(child.getChildCount() > 0)
					linesTerminatedBy = BaseSemanticAnalyzer.unescapeSQLString
										(child.getChild(0).getText());
				break;
			case TOK_TABLEROWFORMATNULL:
				nullFormat = BaseSemanticAnalyzer.unescapeSQLString
							(child.getChild(0).getText());
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Return true if the node was processed (this is STORED AS)
	 * @param child
	 * @return true
	 * @throws XCatException 
	 */
	private boolean fillStorageFormat(ASTNode child) throws XCatException {
		boolean ret = false;
		switch(child.getText()) {
			case TOK_TABLEFILEFORMAT: 			//input format cls and output format cls
				fillInfm(child);
				ret = true;
				break;
			case TOK_TBLTEXTFILE:
				fillTXTfile();
				ret = true;
				break;
			case TOK_TBLSEQUENCEFILE:
				fillSEQfile();
				ret = true;
				break;
			case TOK_TBLRCFILE:
				fillRCfile();
				ret = true;
				break;
			case TOK_TBLORCFILE:
				fillORCfile();
				ret = true;
				break;
			case TOK_TBLPARQUETFILE:
				fillParquet();
				ret = true;
				break;
			case TOK_FILEFORMAT_GENERIC:
				ret = fillGeneric(child);
				break;
			default:
				break;
		}
		// Raised when a STORED AS node was taken while no file format fragment exists and the
		// textfile default was not applied.
		if(ret && xFileFormat == null && setDefaultFileFormat == false) {
			throw new XCatException(ErrorType.ERROR_INLINED_FILEFORMAT );
		}
		return ret;
	}

	/**
	 * Example: STORED AS AVRO gives the name "avro" after trimming and lowercasing. rcfile is
	 * filled directly so that its configurable serde default applies; other names are looked up in
	 * the factory, and an unknown name raises ERROR_BAD_FILEFORMAT carrying that name. The method
	 * returns true or throws.
	 */
	private boolean fillGeneric(ASTNode node) throws XCatException {
		 // first child will be the STRING type format name
		ASTNode child = (ASTNode) node.getChild(0);
		if (child == null) {
			throw new XCatException(ErrorType.ERROR_BAD_FILEFORMAT);
		}
		String formatName = child.getText();
		if (formatName == null) {
			throw new XCatException(ErrorType.ERROR_BAD_FILEFORMAT, "is null");
		}
		formatName = formatName.trim().toLowerCase();
		switch (formatName) {
			case "rcfile": fillRCfile(); break;
			default:
				if(!fillFromStorageFormatName(formatName)) {
					throw new XCatException(ErrorType.ERROR_BAD_FILEFORMAT, formatName);
				}
		}
		return true;
	}

	/**
	 * One factory instance is shared by all compilers.
	 */
	private final static StorageFormatFactory STORAGE_FORMAT_FACTORY = new StorageFormatFactory();

	/**
	 * Attempt to fill the fields in related to the StorageFormatDescriptor
	 * corresponding to the formatName.
	 * @param formatName
	 * @return true is fill was successful
	 */
	private boolean fillFromStorageFormatName(String formatName) {
		// A descriptor that names a serde replaces any serde set earlier, including one from ROW
		// FORMAT SERDE; a descriptor without one leaves serdeName unchanged.
		StorageFormatDescriptor sfd = STORAGE_FORMAT_FACTORY.get(formatName);
		if (sfd == null) return false;
		infmName = sfd.getInputFormat();
		outfmName = sfd.getOutputFormat();
		if (null != sfd.getSerde()) {
			serdeName = sfd.getSerde();
		}
		parFileFormat = formatName;
		return true;
	}

	
	/**
	 * For STORED AS INPUTFORMAT 'a' OUTPUTFORMAT 'b', child 0 holds the input class and child 1
	 * the output class. No serde is set, so ROW FORMAT SERDE or the default in parseStmt decides
	 * it.
	 */
	private void fillInfm(ASTNode child) {
			infmName = BaseSemanticAnalyzer.unescapeSQLString(child
					.getChild(0).getText());
			outfmName = BaseSemanticAnalyzer.unescapeSQLString(child
					.getChild(1).getText());
			parFileFormat = "inputformat";
	}
	
	/**
	 * The textfile and sequencefile fillers set no serde and leave the choice to ROW FORMAT SERDE
	 * or the default in parseStmt.
	 */
	private void fillTXTfile() {
		parFileFormat = "textfile";
		infmName = "org.apache.hadoop.mapred.TextInputFormat";
		outfmName = "org.apache.hadoop.hive.ql.io.IgnoreKeyTextOutputFormat";
	}
	
	private void fillSEQfile() {
		parFileFormat = "sequencefile";
		infmName = "org.apache.hadoop.mapred.SequenceFileInputFormat";
		outfmName = "org.apache.hadoop.mapred.SequenceFileOutputFormat";		
	}
	
	private void fillRCfile() {
		//analysis for rcfile
		parFileFormat = "rcfile";
		infmName = "org.apache.hadoop.hive.ql.io.RCFileInputFormat";
		outfmName = "org.apache.hadoop.hive.ql.io.RCFileOutputFormat";
		// Only fills an unset serde, and the configuration key can override the ColumnarSerDe
		// default.
		if (serdeName == null) {
			serdeName = getConf().get("com.oracle.bigdata.conf.default.hdfs.rcfile.serde", 
					"org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe");
		}
	}

	/**
	 * Parquet and ORC always overwrite serdeName with their own serde, replacing any from ROW
	 * FORMAT SERDE.
	 */
	private void fillParquet() {
		parFileFormat = "parquet";
		infmName = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat";
		outfmName = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat";
		serdeName = "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe";
	}

	private void fillORCfile() {
		parFileFormat = "orc";
		infmName = "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat";
		outfmName = "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat";
		serdeName = "org.apache.hadoop.hive.ql.io.orc.OrcSerde";
	}


	private void logProps() {
		if(LOG.isDebugEnabled()) {
			LOG.debug("XCatHDFSCompiler:infmName=" + infmName);
			LOG.debug("XCatHDFSCompiler:outfmName=" + outfmName);
			LOG.debug("XCatHDFSCompiler:fields=" + fieldSchema);
			LOG.debug("XCatHDFSCompiler:tblproperties=" + tblProps);
			LOG.debug("XCatHDFSCompiler:tableSerdeProps=" + serdeProps);
			LOG.debug("XCatHDFSCompiler:serdeName=" + serdeName);       
			LOG.debug("XCatHDFSCompiler:Fields Terminated By=" + fieldsTerminatedBy);         
			LOG.debug("XCatHDFSCompiler:Fields Escaped By=" + fieldsEscapedBy);        
			LOG.debug("XCatHDFSCompilerCollection Items Terminated By=" + collectionItemsTerminatedBy);   
			LOG.debug("XCatHDFSCompiler:Map Keys Terminated By=" + mapKeysTerminatedBy);      
			LOG.debug("XCatHDFSCompiler:Lines Terminated By=" + linesTerminatedBy);			
		}
	}
	
	/**
	 * Searches one level only and returns the first child whose text matches. Returns null when
	 * either input is null or nothing matches.
	 */
	private static ASTNode getAstFromTokTxt(ASTNode ast, String tokText) {
        if(ast == null || tokText == null ) return null;
        int cnt = ast.getChildCount();
        for(int i = 0; i < cnt; i++) {
                ASTNode child = (ASTNode)ast.getChild(i);
                String cText = child.getText();
                if( tokText.equals(cText) ) return child;
        }
        return null;
	}
	
	/**
	 * Example: "sales.orders" gives {"sales", "orders"} and "orders" gives {"default", "orders"}.
	 * A null node or any other child count leaves both entries null.
	 */
	private static String[] getTableName(ASTNode tn) {
		String[] name = new String[2];				//schema=0 tablename=1
		if( tn == null ) return name;
		if( tn.getChildCount() > 0 ) {
			if( tn.getChildCount() == 1 ) {			//no schema qualification
				name[0] = BaseSemanticAnalyzer.unescapeIdentifier("default");
				name[1] = BaseSemanticAnalyzer.unescapeIdentifier(tn.getChild(0).getText());
			} else if( tn.getChildCount() == 2 ) {
				name[0] = BaseSemanticAnalyzer.unescapeIdentifier(tn.getChild(0).getText());
				name[1] = BaseSemanticAnalyzer.unescapeIdentifier(tn.getChild(1).getText());				
			}
		}
		return name;
	}

	/**
	 * The HiveConf copies conf so that the session path keys set here do not touch the caller's
	 * configuration. findRootNonNullToken skips root nodes without a token, so callers get the
	 * create-table node with its clauses as children.
	 */
	private static ASTNode parse(Configuration conf, String stmt) throws XCatException {
        Context ctx = null;
        ParseDriver pd;
        ASTNode tree = null;
        SessionState cur = SessionState.get();
        pd = new ParseDriver();
        HiveConf myConf = new HiveConf(conf,SessionState.class);

        // without a session, point the session paths at /tmp
        if (null == cur) {
            myConf.set(HDFS_SESSION_PATH_KEY, "/tmp");
            myConf.set(LOCAL_SESSION_PATH_KEY, "/tmp");
        }

        // Failures while building the Context or while parsing are both reported as ERROR_SYNTAX
        // with the cause attached.
        try {
			ctx = new Context(myConf);
        } catch (Exception e) {
			throw new XCatException(ErrorType.ERROR_SYNTAX, e);
        }
        try {
			tree = pd.parse(stmt, ctx);
		} catch (Exception e) {
			throw new XCatException(ErrorType.ERROR_SYNTAX,e);
		}
        tree = ParseUtils.findRootNonNullToken(tree);
		return tree;
	}

	/**
	 * Returns null for a null name; otherwise returns "create table " followed by the name, with
	 * no column list.
	 */
	private static String getDummyCreateStmtFromName( String tbName ) {
		if( tbName == null ) return null;
		StringBuilder sb = new StringBuilder(CREATETABLE.length()+tbName.length());
		sb.append(CREATETABLE);
		sb.append(tbName);
		return sb.toString();
	}
	
	/*
	 * input is a table name, optionally schema qualified
	 * returns {schema, table}
	 */
	public static String[] parseOutTableName(Configuration conf, String qualName) throws XCatException {
		// The trimmed name is parsed inside a create statement so that Hive's identifier rules
		// decide the split; the result is {schema, table}.
		if( qualName == null || qualName.trim().isEmpty() )
			throw new XCatException(ErrorType.ERROR_NO_TABLE_NAME);
		String tblName = qualName.trim();
		String stmt = getDummyCreateStmtFromName(tblName);
		ASTNode ast = parse(conf,stmt);
		// If the parse yields no TOK_TABNAME node, getTableName receives null and both entries
		// stay null.
		ASTNode tabnm = getAstFromTokTxt(ast,TOK_TABNAME);
		String[] name = getTableName(tabnm);
		if(LOG.isDebugEnabled()) 
				LOG.debug("XCatHDFSCompiler.parseOutTableName= " + name[0] + "." + name[1]);
		return name;
	}
}
