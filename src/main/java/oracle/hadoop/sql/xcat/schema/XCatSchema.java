package oracle.hadoop.sql.xcat.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered list of field schemas with lookup by name.
 */
public final class XCatSchema implements Serializable
{
  /**
   * Serializable as a whole, so the field list and the name map are both written out.
   */
  private static final long serialVersionUID = 1L;

  private final List<XCatFieldSchema> fields;
  private final Map<String, XCatFieldSchema> byName;
  private final boolean numberFields;

  /**
   * The fields get their position in this schema as ID.
   */
  public XCatSchema(List<XCatFieldSchema> fields)
  {
    this(fields, true);
  }

  /**
   * @param numberFields when false the fields keep the IDs they already have
   *          (a sub-schema of fields taken from another schema)
   */
  public XCatSchema(List<XCatFieldSchema> fields, boolean numberFields)
  {
    this.fields = new ArrayList<XCatFieldSchema>(fields.size());
    this.byName = new HashMap<String, XCatFieldSchema>();
    this.numberFields = numberFields;
    for (XCatFieldSchema f : fields)
    {
      append(f);
    }
  }

  public void append(XCatFieldSchema f)
  {
    if (numberFields)
    {
      // Numbering sets the field's own ID, so a field passed in is changed in place; its ID equals
      // its position only in a numbered schema.
      f.setID(fields.size());
    }
    fields.add(f);
    // On a duplicate name both fields stay in the list, but the later one wins the lookup.
    byName.put(f.getName(), f);
  }

  /**
   * @return the field of that name, or null
   */
  public XCatFieldSchema get(String name)
  {
    return byName.get(name);
  }

  public List<XCatFieldSchema> getFields()
  {
    // Both getters return the live list; adding to it directly skips ID numbering and the name
    // map, so go through append.
    return fields;
  }

  public List<XCatFieldSchema> getFieldSchema()
  {
    return fields;
  }

  public int size()
  {
    return fields.size();
  }

  public List<String> getFieldNames()
  {
    List<String> names = new ArrayList<String>(fields.size());
    for (XCatFieldSchema f : fields)
    {
      names.add(f.getName());
    }
    return names;
  }

  /**
   * Hive type strings, in field order.
   */
  public List<String> getFieldTypes()
  {
    List<String> types = new ArrayList<String>(fields.size());
    for (XCatFieldSchema f : fields)
    {
      types.add(f.getTypeString());
    }
    return types;
  }

  /**
   * Names of the fields marked as referenced, in field order.
   */
  public List<String> getRefFieldNames()
  {
    List<String> names = new ArrayList<String>();
    for (XCatFieldSchema f : fields)
    {
      if (f.isRefField())
      {
        names.add(f.getName());
      }
    }
    return names;
  }

  @Override
  public String toString()
  {
    return fields.toString();
  }
}
