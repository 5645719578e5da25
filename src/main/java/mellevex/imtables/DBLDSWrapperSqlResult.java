package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.expression.IMExpressionContextResult;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.lists.ListDescriptor;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * SQL result whose queries are built from the tables and fields of a DBLayoutDataSource.
 */
public abstract class DBLDSWrapperSqlResult extends SQLResult
{
	// per table where clause snippets that hide internal records
	private static final Map<String, QueryPart> HIDDENFILTERS;
	
	static
	{
		HIDDENFILTERS = new HashMap<String, QueryPart>();
		// Every snippet starts with " AND " so it can be appended to a where clause as is. It
		// applies only when its table is joined.
		HIDDENFILTERS.put( "SchedulerProcedure", new QueryPart( " AND " + IMBaseFieldManager.staticGetDbName( "0HBL" ) + " = 'no'", "SchedulerProcedure" ) );
		HIDDENFILTERS.put( "SchedulerDeviceProcedure", new QueryPart( " AND ( " + IMBaseFieldManager.staticGetDbName( "0EBL" ) + " = 'no' OR " + IMBaseFieldManager.staticGetDbName( "0EID" ) + " is NULL )", "SchedulerDeviceProcedure" ) );
	}

	public static QueryPart getHiddenFilter(String tableName)
	{
		return HIDDENFILTERS.get(tableName);
	}
	
	/**
	 * if set, the main id fields are not added to the select clause
	 */
	private boolean m_bSkipMainIDField ;



	public void setSkipMainIDField(boolean b)
	{
		m_bSkipMainIDField = b;
	}

	private boolean m_bIgnoreGlobalRestriction = false;
	
	public void ignoreGlobalRestriction()
	{
		m_bIgnoreGlobalRestriction = true;
	}
	
	/**
	 * should internal records (see HIDDENFILTERS) be excluded
	 */
	final protected boolean m_hideInternalRecords;
	
	
	public DBLDSWrapperSqlResult(TableDescriptor tableDescriptor,DBLayoutDataSource dblds) throws IMException
	{
		this(tableDescriptor, dblds, true, true);
	}
	
	public DBLDSWrapperSqlResult(TableDescriptor tableDescriptor, DBLayoutDataSource dblds, boolean hideInternalRecords, boolean hideDeletedRecords)
    {
        // Falls back to the default field manager when the descriptor has none.
        super(tableDescriptor.getFieldManager() != null? tableDescriptor.getFieldManager(): IMBaseFieldManager.DEFAULTFIELDMANAGER, tableDescriptor.getTableParams(), null);
        m_hideInternalRecords = hideInternalRecords;
        m_hideDeletedRecords = hideDeletedRecords;

		m_descriptor = tableDescriptor;
		m_dataSource = dblds;		
		// the mainIDFieldID is stored as field id
		m_mainIDFieldIDs = DBLayoutFactory.getFieldIDs(m_dataSource.getIDField(m_dataSource.getMainTable()));
		m_mainIDFieldDBs = IMBaseFieldManager.staticGetDbName(m_mainIDFieldIDs);
		
		m_actRecord = new HashMap();
		m_addToWhereClause = null;
		
		if(tableDescriptor.getTableParams() instanceof WorklistTableParams)
		{
			m_priorityFirst = ((WorklistTableParams)tableDescriptor.getTableParams()).isPriorityFirst();
		}
    }
	
	public DBLDSWrapperSqlResult(TableDescriptor tableDescriptor, DBLayoutDataSource dblds, boolean hideDeletedRecords) throws IMException
	{
		this(tableDescriptor, dblds, true, hideDeletedRecords);
	}
	
	/**
	 * bHideDeletedRecords turns the deletion mechanism on and off
	 */
    final protected boolean m_hideDeletedRecords;
	/**
	 * The dblayout data source is the interface to the database.
	 */
	protected DBLayoutDataSource m_dataSource;
	
	/**
	 * the main id field as colid
	 */
	protected List<String> m_mainIDFieldIDs;
	/**
	 * the main id field as dbname
	 */
	protected List<String> m_mainIDFieldDBs;
	
	/**
	 * current result row (for getContent(obid)); mapping: colid ->dbvalues[]
	 */
	protected Map<String, String[]> m_actRecord;
	
	/**
	 * this can be used to add some where-clause snippets with parameters to the query
	 * use the compound query interface to add those 
	 */
	protected QueryPart m_addToWhereClause;

	/**
	 * should the priority first order be introduced?
	 */
	protected boolean m_priorityFirst = false;
    
    /**
     * fields on headtables should have a table qualifier, alias or whatever
     */
    protected Set<String> m_fields2BQualified = null;

    protected Set<String> getFields2BQualified()
    {
        if (m_fields2BQualified == null)
        {
            m_fields2BQualified = new HashSet<String>();
        }
        return m_fields2BQualified;
    }
    
    protected QueryPart createFilterClause(Properties props)
    {
    	return createFilterClause(props, false);
    }

    /**
	 * create the where clause (without the 'where') as a query part fom the given filter properties
	 * @param props Properties containing the filters
	 * @param isGlobalRestriction true if the filters are a global restriction; an unaddressable filter then blocks all records
	 * @return QueryPart containing the correspondig where clause and the used tables
	 */
	protected QueryPart createFilterClause(Properties props, boolean isGlobalRestriction)
	{
		final Set<String> fields2BQualified = getFields2BQualified();
		
		StringBuilder whereClause = new StringBuilder();
		Set<String> neededTables = new HashSet<String>();
		
		Enumeration<?> e = props.propertyNames();
		
		List<String> errMsgsList = new Vector<String>();
		
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			String value = props.getProperty(key);
			
			// A calculated field is filtered on its SQL expression and needs the tables of its
			// depending colids.
			if (IMBaseFieldManager.staticIsCalculated(key))
			{
				QueryPart calcQ = getCalcQueryPart(key);
				final String filterPart = m_sqlFilter.getFilterAndClauseDB(value, key, calcQ.m_queryPart);
				whereClause.append(filterPart);
				neededTables.addAll(calcQ.m_neededTables);
			}
			else
			{
				final String table = m_dataSource.getTableFor(key);
				
				// Outside a global restriction an unaddressable filter is skipped with a warning,
				// so the result is less restricted than requested.
				if (table == null) // is it not addressable?
				{
					// 1) was it global restriction we are parsing right now?
					if (isGlobalRestriction)
					{
						errMsgsList.add(LocalizedMessage.getCompoundMessage("DVCL_WARNING_BAD_GR_FILTER", new Format[] { null }, new Object[] { key }, false));
						neededTables.clear();
						// An unaddressable field in a global restriction discards everything
						// collected so far and returns a clause that matches no record. Only the
						// warning is kept.
						return new QueryPart(" AND false", neededTables, errMsgsList); // really break here						
					}
					else
					{
						// 2) or a malformed filter criterium?
						final String fieldName = IMBaseFieldManager.staticGetUiName(key);
						// if the field was not found at all, it was a malformed criterium
						if (fieldName == null)
						{
							errMsgsList.add(LocalizedMessage.getCompoundMessage("DVCL_WARNING_NON_EXISTING_FILTER", new Format[] { null }, new Object[] { key }, false));
						}
						else
						{
							errMsgsList.add(LocalizedMessage.getCompoundMessage("DVCL_WARNING_UNAVAILABLE_FILTER", new Format[] { null }, new Object[] { fieldName + "/" + key }, false));
						}
					}
				}
				else
				{
					String qualifiedColid = ""; // default case => no qualifier for tablename
		            if (fields2BQualified.contains(key))
		            {
		                qualifiedColid = table + ".";
		            }
					whereClause.append(m_sqlFilter.getFilterAndClauseDB(value, key, getSqlform(qualifiedColid, key)));
					neededTables.add(table); // of course, we need this filter column for the where clause
				}
			}
		}

		return new QueryPart(whereClause.toString(), neededTables, errMsgsList);
	}

	
	
	/**
	 * define the statFirst parameters, if the result supports the statFirst mechanism
	 * @return array{primary criterium, secondary criterium, secondary value, primary value} . Use null as return if this mechanism is not used by this result.
	 */
	protected String [] getStatFirstParameters()
	{
		// Array order is {primary crit, secondary crit, secondary value, primary value}. The
		// primary value is last. A null return disables statFirst for every other main table.
		String primCrit = "", secCrit= "", secValue = "", primValue = "";
		
		String mainTable = m_dataSource.getMainTable();
		
		if (DBLayoutFactory.orderTable.equals(mainTable))
		{
			primCrit = "0ZPY";
			secCrit = "0ZST";
			secValue = "100";
			primValue = "10";
		}
		else if(DBLayoutFactory.studyTable.equals(mainTable))
		{
			primCrit = "PRST";
			secCrit = "STAT";
			secValue = "100";
			primValue = "10";
		}
		else
		{
			return null;
		}
		
		return new String[]{primCrit,secCrit,secValue,primValue};
	}
	
	/**
	 * create the priority first order part as a querypart. 
	 */
	protected QueryPart createStatFirstPart()
	{
		String[] parameters = getStatFirstParameters();
		if(parameters == null)
		{
			return new QueryPart("");
		}
		
		Set<String> fields2BQualified = getFields2BQualified();
		
		String primCrit = parameters[0];
		String secCrit = parameters[1]; 
		String secValue = parameters[2];
		String primValue = parameters[3];
		
		String primCritName = m_sqlFilter.getDbName(primCrit);
		String primCritTable = m_dataSource.getTableFor(primCrit);
		if (fields2BQualified.contains(primCrit))
		{
		    primCritName = primCritTable + "."  + primCritName;
		}
		
		String secCritName = m_sqlFilter.getDbName(secCrit);
		String secCritTable = m_dataSource.getTableFor(secCrit);
        if (fields2BQualified.contains(secCrit))
        {
            secCritName = secCritTable + "."  + secCritName;
        }
		
		Set<String> tables = new HashSet<String>(Arrays.asList(new String[]{primCritTable,secCritTable}));
		// A boolean sort key: rows with prim = primValue and sec < secValue sort first under DESC.
		// For the order table this is "(0ZPY col=10 AND 0ZST col<100) DESC", with the columns
		// resolved to their db names.
		return new QueryPart(
				","+"("+ primCritName + "=" + primValue +" AND " + secCritName + "<" + secValue+") DESC"
				,tables);
	}
	

	/**
	 * create the sort criteria part of the query including the table requirements 
	 * @param orders a String array of the sort criteria. every entry must begin with a_ or d_ followed by the colid
	 * @return a querypart containing the order clause and the table set for this orders 
	 */
	protected QueryPart createOrderPart(String[] orders)
	{
		orders = getSortWithExtras(orders);
		
		Set<String> usedTables = new HashSet<String>();
		final Set<String> fields2BQualified = getFields2BQualified();
		
		List<String> messages = new Vector<String>();
		
		StringBuilder orderClause = new StringBuilder();
		
		for (int i = 0; i < orders.length; i++)
		{
			String colid = orders[i].substring(2);
			String qualifiedColid = "";
	        if (fields2BQualified.contains(colid))
	        {
	            qualifiedColid = m_dataSource.getTableFor(colid) + ".";
	        }
			
			String ad =  orders[i].startsWith("d_")?" DESC":"";
			
			if (IMBaseFieldManager.staticIsCalculated(colid))
			{
				QueryPart calcQ = getCalcQueryPart(colid);
				usedTables.addAll(calcQ.m_neededTables);
				orderClause.append(","+qualifiedColid+calcQ.m_queryPart + ad);
			}
			else
			{	
				// get the tableside, add to the tables hashset
				String table = m_dataSource.getTableFor(colid);
				// An unaddressable sort field is skipped with a warning, and the remaining
				// criteria are still applied.
				if (table == null)
				{
					final String fieldName = IMBaseFieldManager.staticGetUiName(colid);
					// if the field was not found at all, it was a malformed criterium
					if (fieldName == null)
					{
						messages.add(LocalizedMessage.getCompoundMessage("DVCL_WARNING_NON_EXISTING_SORT", new Format[] { null }, new Object[] { colid }, false));
					}
					else
					{
						messages.add(LocalizedMessage.getCompoundMessage("DVCL_WARNING_UNAVAILABLE_SORT", new Format[] { null }, new Object[] { fieldName + "/" + colid }, false));
					}
				}
				else
				{
					usedTables.add(table);
					Helper.DEBUG("table " + table + " was added by " + colid);
									
					String dbname = IMBaseFieldManager.staticGetDbName(colid);
					
					// multiple db columns are separated by ',' and each one is sorted
					if (dbname.indexOf(",") != -1)
					{
						StringTokenizer tk = new StringTokenizer(dbname, ",");
						
						while(tk.hasMoreTokens())
						{
							orderClause.append(","+qualifiedColid+tk.nextToken()+ad);	
						}
					}
					else
					{
						orderClause.append(","+getSqlform(qualifiedColid, colid)+ad);				
					}
				}
			}	
		}
		return new QueryPart(orderClause.toString(), usedTables, messages);
	}
	
	
	/**
	 * get a incremental context for the action row using the latest sort settings  
	 */
	public IncrementalContext getIncrementalContext() 
	{
		if(m_descriptor.getTableParams().getIncrementalContext() == null)
		{
			throw new RuntimeException("This result was not set incremental by calling tableparam's setIncremental method.");
		}
		
		IncrementalContext incCon = new IncrementalContext();
			
		String sort[] = m_tableParams.getSort();
		
		// add statFirst 
		if(m_priorityFirst && m_tableParams.isExtraOrderingEnabled())
		{
			String[] statFirstPara = getStatFirstParameters();
			if(statFirstPara != null)
			{
				String primCrit = statFirstPara[0];
				String secCrit = statFirstPara[1]; 
				String secValue = statFirstPara[2];
				
				// we need the knowlege wether the actrow is in a priority first block
				boolean priorityAct= statFirstPara[3].equals(getValue(primCrit));
				if(priorityAct)
				{
					try
					{
						priorityAct = Integer.parseInt(secValue) > Integer.parseInt(getValue(secCrit));
					}
					catch(Throwable err)
					{
						Helper.ERRORLOG(Helper.toString(err));
					}
				}
				// statFirst is added before the sort criteria, matching its position in the ORDER
				// BY. The values come from the current row, which must therefore have selected
				// these fields (see setRequiredFields).
				incCon.add("statFirst",priorityAct+"");
			}
		}
		
		if(sort != null)
		{
			sort = getSortWithExtras(sort);
			for (int i = 0; i < sort.length; i++)
			{
				String criteria = sort[i];
				String value = getValue(criteria.substring(2));
				incCon.add(criteria, value);
			}
		}
		
		return incCon;
	}
	
	/**
	 * Collects the fields which are (sorting) criterion for statFirst and the orderbuttons
	 * @return list of colids
	 */
	protected Set<String> getIncrementalFields()
	{
		Set<String> incFields = new HashSet<String>();
		
		final String sort[] = m_tableParams.getSort();
		
		// collect what is needed to establish the rule....
		if(m_priorityFirst && m_tableParams.isExtraOrderingEnabled())
		{
			 // add stat first incremental container
			String[] statFirstPara = getStatFirstParameters();
			if(statFirstPara != null)
			{
				incFields.add(statFirstPara[0]);
				incFields.add(statFirstPara[1]);
			}
		}
		
		if(sort != null)
		{
			// add sort criterion incremental container
			String extraSort[] = getSortWithExtras(sort);
			
			for (int i = 0; i < extraSort.length; i++)
			{
				String colid = extraSort[i].substring(2);
				incFields.add(colid);
			}
		}
		
		return incFields;
	}
	
	/**
	 * A call of this method sets the fields of this result which must be selected for displays etc.
	 */
	public void setRequiredFields(String [] reqFields)
	{
		// we need a place to store the information that this result is incremental...
		if(m_descriptor.getTableParams().getIncrementalContext() != null)
		{	
			// to be very secure, we add the sortable fields to the select clause fields
			Set<String> sortFields = new HashSet<String>();
			// first add the passed fields....
			sortFields.addAll(Arrays.asList(reqFields));
			// second add the sortable fields.
			sortFields.addAll(getIncrementalFields());
			// In incremental mode the sort and statFirst fields are always selected, so
			// getIncrementalContext can read their values from the last row. The order of the
			// passed fields is not kept.
			m_requiredFields = sortFields.toArray(new String[sortFields.size()]);
		}
		else
		{
			m_requiredFields = reqFields;
		}
	}
	
	/**
	 * Adds a set of tables to the list of joined tables
	 * @param joinedTables list of sets of tables. The first set is the head table
	 * @param addedTables set to be added
	 */
	protected static void addTables(DBLayoutDataSource dblds, List<Set<String>> joinedTables, Set<String> addedTables)
	{
		for (String k : addedTables)
		{
			addTable(dblds, joinedTables, k);
		}
	}

	/**
	 * Adds a set of tables to the list of joined tables
	 * @param addedTables set to be added
	 */
	protected void addTables(List<Set<String>> joinedTables, Set<String> addedTables)
	{
		addTables(m_dataSource, joinedTables, addedTables);
	}
	
	/**
	 * Adds a table and its parents to the list of joined tables
	 * @param table table to add
	 */
	protected void addTable(List<Set<String>> joinedTables, String table)
	{
		addTable(m_dataSource, joinedTables, table);
	}
	
	/**
	 * Adds a table and its parents to the list of joined tables
	 * @param joinedTables list of sets of tables by hierarchy level. The first set is the head table
	 * @param table table to add
	 */
	public static void addTable(DBLayoutDataSource dblds, List<Set<String>> joinedTables, String table)
	{
		// Builds the chain from the root down to the table. For example C under B under A gives
		// [A, B, C], and each table is placed at its depth in joinedTables, such as [{A},{B},{C}].
		// A table reached through several paths is added only once per level, because the levels
		// are sets.
		List<String> pathToRoot = new ArrayList<String>();
		pathToRoot.add(table);
		for(String parent = dblds.getParentOf(table); parent != null; parent = dblds.getParentOf(parent))
		{
			pathToRoot.add(0, parent);
		}
		
		// extend tables list if necessary; add empty HashSets
		for(int i = joinedTables.size(); i < pathToRoot.size(); i++)
		{
			joinedTables.add(new HashSet<String>());
		}
		
		for (int i = 0; i < pathToRoot.size(); i++)
		{
			joinedTables.get(i).add(pathToRoot.get(i));
		}
	}

	/**
	 * Creates a database form of a given colid, that is the given prefix followed by the db column name.
	 * @param tableName prefix to put before the column name (e.g. "table." or empty)
	 * @param colid containing the column id
	 * @return String containing dbform for colid
	 */
	protected String getSqlform(String tableName, String colid)
	{
		return  tableName + IMBaseFieldManager.staticGetDbName(colid);
	}
	
	protected String getCalcSelClausePart(String colid)
	{
		return ",(" + IMBaseFieldManager.staticGetSqlExpression(colid) + ") as " + IMBaseFieldManager.staticGetDbName(colid);
	}
	
	/*
	 * This generates the string for the select clause of a query
	 * according to current settings
	 */ 
	private QueryPart createIDsSelectClause()
	{
	    StringBuilder selClause = new StringBuilder(m_mainIDFieldDBs.get(0));
		
		// add the ID field 
		for(int i = 1; i < m_mainIDFieldDBs.size(); i++)
		{
			selClause.append("," + m_mainIDFieldDBs.get(i));
		}
		
		return new QueryPart(selClause.toString(), new HashSet<String>());
	}
	
	/**
	 * Creates the select clause
	 * @return QueryPart containing select clause and the used tables
	 */
	protected  QueryPart createSelectClause()
	{
		return createIDsSelectClause();
	}
	

	/**
	 * find all subsequent tables of tables in order to allow natural join.
	 * @param fromTables list of disjunct sets of tablenames sorted by hierarchylevels.
	 * @return from clause for using in in natural join syntax
	 */
	public static String createNaturalFromClause(List<Set<String>> fromTables, DBLayoutDataSource dblds)
	{
		if (fromTables == null)
		{
			fromTables = new Vector<Set<String>>();
			addTables(dblds, fromTables, dblds.getAllTables());
		}

		if (fromTables.size() < 1)
		{
			throw new RuntimeException("invalid parameter");
		}

		// Only one table of level 0 is used as the head of the from clause. The deeper levels are
		// joined in order, so a parent is always already present when its child is joined.
		StringBuffer fromClause = new StringBuffer(dblds.getTableSqlform(fromTables.get(0).iterator().next()));

		for (int i = 1; i < fromTables.size(); i++)
		{
			for (Iterator<String> im = fromTables.get(i).iterator(); im.hasNext();)
			{
				final String table = im.next();
				fromClause.append(" natural left join " + dblds.getTableSqlform(table));
			}
		}
		return fromClause.toString();
	}
	
	/**
	 * find all subsequent tables of tables in order to allow a strict left join, non of the joins is allowed to be natural
	 * @param fromTables list of disjunct sets of tablenames sorted by hierarchylevels.
	 * @return from clause
	 */
	public static String createStrictFromClause(List<Set<String>> fromTables, DBLayoutDataSource dblds)
	{
		if (fromTables == null)
		{
			fromTables = new Vector<Set<String>>();
			addTables(dblds, fromTables, dblds.getAllTables());
		}

		if (fromTables.size() < 1)
		{
			throw new RuntimeException("invalid parameter");
		}

		StringBuffer fromClause = new StringBuffer(dblds.getTableSqlform(fromTables.get(0).iterator().next()));

		for (int i = 1; i < fromTables.size(); i++)
		{
			for (Iterator<String> im = fromTables.get(i).iterator(); im.hasNext();)
			{
				final String table = im.next();
				fromClause.append(" left join " + dblds.getTableSqlform(table) + " on (");
	
				String parentOf = dblds.getParentOf(table);
	
				// find all all fields, which are the join conditions
				final List<?> commonfields = IMBaseFieldManager.getCommonFields(parentOf, table);
	
				Set<String> joincols = new HashSet<String>();
	
				// remove all field pairs from commonfields where neither the parent field is an id field
				// of the parent table nor the child field is an id field of the child table
				List<String> parentPriKey = IMBaseFieldManager.IDFIELDS.get(parentOf);
				List<String> childPriKey = IMBaseFieldManager.IDFIELDS.get(table);
			
				// Walks backwards so that removing an entry does not shift the entries still to be
				// checked.
				for (int j = commonfields.size() - 1; j >= 0; j--)
				{
					joincols.add(((String[]) commonfields.get(j))[0]);
					joincols.add(((String[]) commonfields.get(j))[1]);
					// A common field pair [parent colid, child colid] is kept if either side is an
					// id field of its own table.
					if (!parentPriKey.contains(((String[]) commonfields.get(j))[0]) && 
				        !childPriKey.contains(((String[]) commonfields.get(j))[1]))
					{
						commonfields.remove(j);					
					}
				}
	
				// Without a connecting id field the left join has no condition, so the build is
				// stopped.
				if (commonfields.size() == 0)
				{
					throw new RuntimeException("There is no join field connecting tables " + parentOf + " and " + table);
				}
	
				// Both sides use the db name of the parent colid, so the column must have the same
				// name in parent and child.
				String fieldname = IMBaseFieldManager.staticGetDbName(((String[]) commonfields.get(0))[0]);			
				fromClause.append(parentOf + "." + fieldname + "=" + table + "." + fieldname);	

				for (int j = 1; j < commonfields.size(); j++)
				{
					fieldname = IMBaseFieldManager.staticGetDbName(((String[]) commonfields.get(j))[0]);
					fromClause.append(" AND " + parentOf + "." + fieldname + "=" + table + "." + fieldname);
				}
				fromClause.append(")");
			}
		}
		return fromClause.toString();
	}

	/**
	 * create the from clause for the given joined tables
	 * @param currentTables list of disjunct sets of tablenames sorted by hierarchylevels
	 */
    protected abstract String createFromClause(List<Set<String>> currentTables);
	
	/**
	 * append a query part that will be added to the where-clause. The query part may be null (==no extra where clause);
	 * the given query part will replace a previous extra where-clause
	 */
	public void addToWhereClause(QueryPart qp)
	{
		m_addToWhereClause = qp;
	}
	
	/**
	 * Creates the where clause with constraints derived from the filters (and a possible extra where clause):
	 * <br> the used tables are identified and will be used for the from clause
	 * @return QueryPart containing the newly created where clause including the extra where clause
	 */
	protected QueryPart createWhereClauseQP()
	{
		Set<String> usedTables = new HashSet<String>();
		List<String> messages = new Vector<String>();
		
		StringBuilder wc = new StringBuilder(getIncrementalClause().m_queryPart);
		
		// add compound filters
		if(m_tableParams instanceof WorklistTableParams)
		{
			List<ListDescriptor> compounds =  ((WorklistTableParams)m_tableParams).getCompoundLists();
			QueryPart compQP = createCompoundWhereClause(compounds);
			wc.append(compQP.m_queryPart);
			usedTables.addAll(compQP.m_neededTables);
			messages.addAll(compQP.m_errorMessages);
		}
		
		final Properties filters = m_tableParams.getFilters();
		QueryPart  filtersQ = createFilterClause(filters);
		
		usedTables.addAll(filtersQ.m_neededTables);
        messages.addAll(filtersQ.m_errorMessages);
		
		wc.append(filtersQ.m_queryPart);
		
		
		Properties extraFilters = m_tableParams.getExtraFilters();
		
		if (extraFilters != null)
		{
			QueryPart extraFiltersQ = createFilterClause(extraFilters);
			usedTables.addAll(extraFiltersQ.m_neededTables);
            messages.addAll(extraFiltersQ.m_errorMessages);
			
            wc.append(extraFiltersQ.m_queryPart);
		}
		
		int listType = DBLayoutFactory.getListType(m_dataSource.getLayoutType());
		if (listType != -1 && !m_bIgnoreGlobalRestriction) // on capable lists...
		{
			final QueryPart globRestrFilterQ = createGlobRestrClause(listType, m_dataSource.getSession().regID);

			messages.addAll(globRestrFilterQ.m_errorMessages);

			usedTables.addAll(globRestrFilterQ.m_neededTables);

			wc.append(globRestrFilterQ.m_queryPart);
		}
		
		if (m_hideDeletedRecords)
		{
			QueryPart hideDeletedQP = createHideDeletedWhereClause();
			messages.addAll(hideDeletedQP.m_errorMessages);

			usedTables.addAll(hideDeletedQP.m_neededTables);

			wc.append(hideDeletedQP.m_queryPart);
		}
		
		if (m_addToWhereClause != null)
		{
			usedTables.addAll(m_addToWhereClause.m_neededTables);
			wc.append(m_addToWhereClause.m_queryPart);
		}
		
		return new QueryPart(wc.toString(), usedTables, messages);
	}
			
	/**
	 * Builds the select query and the count query.
	 */
	protected void createQuery()
	{
        ArrayList<Set<String>> neededTables = new ArrayList<Set<String>>();   // parts of from clause for SELECT query
        ArrayList<Set<String>> neededTablesCount = new ArrayList<Set<String>>(); // parts of from clause for COUNT query that are required by where clause
		
		String mainTable = m_dataSource.getMainTable();
		
        // collect head table of selection 
        addTable(neededTablesCount, mainTable);
        addTable(neededTables, mainTable);
        		
		String[] orders = m_tableParams.getSort();
		
		StringBuilder orderClause = new StringBuilder();
		
		// statFirst
		if(m_priorityFirst && m_tableParams.isExtraOrderingEnabled())
		{
			QueryPart statFirstQP = createStatFirstPart();
			orderClause.append(statFirstQP.m_queryPart);
			Helper.DEBUG("priorityFirst added tables: "+Helper.toString(statFirstQP.m_neededTables));
			addTables(neededTables, statFirstQP.m_neededTables);		
			m_errors.addAll(statFirstQP.m_errorMessages);
		}

		// sort
		if (orders != null)
		{
			QueryPart orderPartQP = createOrderPart(orders);
			orderClause.append(orderPartQP.m_queryPart);
			Helper.DEBUG("sorting added tables: " + Helper.toString(orderPartQP.m_neededTables));
			addTables(neededTables, orderPartQP.m_neededTables);
			m_errors.addAll(orderPartQP.m_errorMessages);
		}
		
		// drop the leading comma and prefix with ORDER BY
		if(orderClause.length() > 0)
		{
			// Each order part begins with ",", so the first character is dropped before ORDER BY
			// is prefixed. For example ",A DESC,B" becomes " ORDER BY A DESC,B".
			orderClause = new StringBuilder(" ORDER BY " + orderClause.substring(1)) ;
		}

		// whereClause
		QueryPart whereClauseQP = createWhereClauseQP();
		Helper.DEBUG("whereClause added tables: " + Helper.toString(whereClauseQP.m_neededTables));
		addTables(neededTables, whereClauseQP.m_neededTables);
		addTables(neededTablesCount, whereClauseQP.m_neededTables);
		m_errors.addAll(whereClauseQP.m_errorMessages);
		String whereClause= whereClauseQP.m_queryPart;

		// limit
        String limitClause = createLimitClause();
        		
        // selectClause
		QueryPart selectClauseQP = createSelectClause();
		Helper.DEBUG("select clause added tables: "+Helper.toString(selectClauseQP.m_neededTables));
		addTables(neededTables, selectClauseQP.m_neededTables);
		m_errors.addAll(selectClauseQP.m_errorMessages);
		// Joining more than one table can repeat a main record once per child row, so distinct is
		// needed then. It is also needed when the id columns are not selected.
		boolean distinct = (neededTables.size() != 1) || (neededTables.get(0).size() != 1) || m_bSkipMainIDField;
        String selectClause = (distinct ? "distinct ": "") + selectClauseQP.m_queryPart;

		// Hidden-record filters are added only for tables that the select query already joins. The
		// tables they need are added to the count query as well, so both queries filter the same
		// way.
		if (m_hideInternalRecords)
		{
			Set<String> allNeededTables = new HashSet<String>();
			for (Set<String> tabs : neededTables)
			{
				allNeededTables.addAll(tabs);
			}
			QueryPart hideInternalQP = createHideInternalWhereClause(allNeededTables);
			whereClause += hideInternalQP.m_queryPart;
			addTables(neededTablesCount, hideInternalQP.m_neededTables);
			m_errors.addAll(hideInternalQP.m_errorMessages);
		}


		if (whereClause.length() > 0)
		{
			// Every snippet appended to the where clause starts with " AND ", so dropping the
			// first four characters turns the leading " AND" into " WHERE". For example " AND a=1
			// AND b=2" becomes " WHERE a=1 AND b=2". A snippet without that prefix would be cut
			// wrongly here.
			whereClause = " WHERE" + whereClause.substring(4);
		}

        Helper.DEBUG("whereClause: " + whereClause);
        Helper.DEBUG("orderClause: " + orderClause);

        // assemble the queries
		m_selectQuery = "select " + selectClause + " from " + createFromClause(neededTables) + whereClause + createGroupByClause() + orderClause + limitClause;
		// The count query joins only the main table plus the tables needed by the where clause.
		// Tables used only for sorting or selecting are left out, and counting distinct ids keeps
		// left-joined child rows from inflating the number.
		m_countQuery = "select count(distinct " + createIDsSelectClause() + ") as NUMOFREC from " + createFromClause(neededTablesCount) + whereClause;

		Helper.DEBUG("NatSQL:createQuery", "select query=" + m_selectQuery);
		Helper.DEBUG("NatSQL:createQuery", "count query=" + m_countQuery);
	}



	
	protected String createGroupByClause()
	{
		return "";
	}
	
	/**
	 * Creates the where clause for hiding internal records. Uses the fields from the HIDDENFILTERS map.
	 * @param allNeededTables
	 *            Set of all involved tables
	 * @return QueryPart objects where clause and neeeded tables.
	 */
	QueryPart createHideInternalWhereClause(Set<String> allNeededTables)
	{
		StringBuilder whereClause = new StringBuilder("");
		Set<String> usedTables = new HashSet<String>();
		
		for (String tableID : allNeededTables)
        {
            QueryPart addClause = HIDDENFILTERS.get(tableID);
            if (addClause != null)
            {
                whereClause.append(addClause.m_queryPart);
                usedTables.add(tableID);
            }
        }
		
		return new QueryPart(whereClause.toString(), usedTables);
	}

	/**
	 * @param tableID
	 * @return the hidden filter for the table or null
	 */
	public static QueryPart createHideInternalWhereClause(String tableID)
	{
		return HIDDENFILTERS.get(tableID);
	}

	/**
	 * Utility method to create hide deleted records where clause for particular table.
	 * @param tableID
	 *            Specified table.
	 * @return Where clause.
	 */
	public static String createHideDeletedWhereClause(String tableID)
	{
		if ((tableID != null) && IMBaseFieldManager.DELETABLETABLES.contains(tableID))
		{
			return " AND " + tableID + "_D != 'yes'";
		}
		return "";
	}

	/**
	 * If the table is deletable, this method adds the statement that assures that
	 * deleted records are not part of the query result.
	 * @return where clause which hides deleted records from the query result.
	 */
	protected QueryPart createHideDeletedWhereClause()
	{
		StringBuilder whereClause = new StringBuilder("");
		Set<String> usedTables = new HashSet<String>();
		String currentTable = m_dataSource.getMainTable();
		// Walks from the main table up through all its parents. For example a deletable main table
		// T adds " AND T_D != 'yes'".
		while (currentTable != null)
		{
			if (IMBaseFieldManager.DELETABLETABLES.contains(currentTable))
			{
				whereClause.append(" AND " + currentTable + "_D != 'yes'");
				usedTables.add(currentTable);
			}			
			currentTable = m_dataSource.getParentOf(currentTable);			
		}
		return new QueryPart(whereClause.toString(), usedTables);
	}
	
	/**
	 * Computes the values for incremental clause from index to the end of context
	 * recursevly for one (most significant) sort criteria per step.
	 * @param index index of the sort criteria to start with
	 * @param conc the incremental context
	 * @return the incremental where clause part
	 */
	protected String getIncrementalClauseFrom(int index, IncrementalContext conc)
	{
		// get One Criteria to concatenate
		String criteria = conc.m_order.get(index);
		// conc.m_order must list the criteria in the same order as the ORDER BY clause (statFirst
		// first, then the sort criteria), because each step treats the earlier criteria as more
		// significant.
		String value = conc.m_values.getProperty(criteria);
		
		boolean lastCriteria = index == conc.m_order.size()-1;
		String nextpart = "";
		
		if(!lastCriteria)
		{
			nextpart = getIncrementalClauseFrom(index+1, conc);
		}
		
        Set<String> f2bq = getFields2BQualified();
		
		// generate the incremental clause for statFirst and ordering fields 
		if("statFirst".equals(criteria))
		{
			boolean priorityAct = "true".equals(value);
			
			String[] statFirst = getStatFirstParameters();
			if(statFirst == null)
			{
				String error = "Could not determine statFirst parameters for table " + m_dataSource.getMainTable();
        		Helper.ERRORLOG(error);
        		throw new RuntimeException(error);
			}
			String primCrit = statFirst[0];
			String secCrit = statFirst[1];
			String secValue = statFirst[2];
			String primValue = statFirst[3];
			
			String primDbName = m_sqlFilter.getDbName(primCrit);
			String primTable = m_dataSource.getTableFor(primCrit);
            if (f2bq.contains(primCrit))
            {
                primDbName = primTable + "."  + primDbName;
            }
			String secDbName = m_sqlFilter.getDbName(secCrit);
            String secTable = m_dataSource.getTableFor(secCrit);
            if (f2bq.contains(secCrit))
            {
                secDbName = secTable + "."  + secDbName;
            }
			
			// This is the negation of the priority-first ordering predicate (prim = primValue AND
			// sec < secValue), so it matches the rows outside the priority block.
			String incrPriPart = primDbName + "!=" + primValue +  " OR " + secDbName + ">=" + secValue;
			if(nextpart.length() == 0)
			{
				// If statFirst is the last criterion and the current row is in the block, no
				// restriction is added at all.
				return priorityAct?"":" AND (" + incrPriPart + ")";
			}
			else
			{
				// When the current row is inside the priority block, the rows after it are all
				// rows outside the block, plus rows inside it that come later by the remaining
				// criteria. substring(5) drops the " AND " that nextpart always starts with. When
				// the current row is outside the block, the following rows must be outside the
				// block and later by the remaining criteria.
				return priorityAct?" AND (" + incrPriPart + " OR " + nextpart.substring(5)+")":" AND (" + incrPriPart + ") "+ nextpart;
			}
		}
		
		// eval whether it is ascending or descending
		boolean asc = criteria.startsWith("a_"); 
		// get the operator
		char op = asc?'>':'<';

		// is it really a sort criterium? 
		if(criteria.length() != 6 || !(asc || criteria.startsWith("d_")))
		{
			throw new RuntimeException("Invalid sort criteria detected: " + criteria);
		}
		
		// get The actual colid of criteria 
		String colid = criteria.substring(2);
		
		String dbNames = IMBaseFieldManager.staticGetDbName(colid);
		String table = m_dataSource.getTableFor(colid);
		
		// Does that make sense?
		if(dbNames == null || dbNames.length() == 0 || table == null || table.length() == 0)
		{
			throw new RuntimeException("Invalid COLID in sort criteria detected: " + criteria);
		}
		
		// characters and ids
		boolean isCharacter = IMBaseFieldManager.staticIsChar(colid);
		
		// skip 'empty' character values (this is OK for ordinal (numeric/date) columns 
		if(isCharacter && (value.length() == 0))
		{
			return nextpart;
		}
		
		String sep = isCharacter?"'":"";
		
		String dbOne;
		String dbTwo = null;
		String valueOne;
		String valueTwo = null;
		
		// find the location of the ',' in the db names and the '_' in the value (codes or ids which are composite in DB)
		int seppos1 = dbNames.indexOf(',');
		int seppos2 = value.indexOf('_');
		
		// A composite db name ("A,B") is split only when the value holds a '_' that is not the
		// last character. For values like "X" or "X_", only the first column A is compared.
		if(seppos1 != -1 && (seppos2 < 0 || seppos2 == (value.length()-1)))
		{
			
			dbNames = dbNames.substring(0, seppos1);
			// ignore sort and use the primary codes only
			seppos1 = -1;
		}
		
		

		if(seppos1 == -1)
		{
			dbOne = dbNames;
			valueOne = value;
		}
		else
		{
			dbOne = dbNames.substring(0,seppos1);
			dbTwo = dbNames.substring(seppos1+1);
			
			valueOne = value.substring(0,seppos2);
			valueTwo = value.substring(seppos2+1);
		}
		
		// add table prefixes if needed
		if(f2bq.contains(colid))
		{
			dbOne = table + "." + dbOne;
			if(dbTwo != null)
			{
				dbTwo = table + "." + dbTwo;
			}
		}
		
		// case one: only one sort field
		if(dbTwo == null)
		{
			if(nextpart.length() > 0)
			{
				// Keyset condition for ORDER BY: either strictly beyond the current value, or
				// equal and later by the following criteria. AND binds tighter than OR in SQL, so
				// "c>'M' OR c='M' AND (...)" needs no extra brackets. For example, a_ on a char
				// column with value M followed by d_ on a numeric column with value 5 gives " AND
				// (c1>'M' OR c1='M' AND (c2<5))".
				return  " AND (" + dbOne + op + sep+ Helper.sqlEncode(valueOne) +sep+ " OR "+dbOne + "="+sep+Helper.sqlEncode(valueOne) + sep + nextpart+ ")";
			}
			else // string
			{
				// The last criterion uses a strict comparison, so the current row itself is not
				// returned again.
				return " AND " + dbOne + op + sep+Helper.sqlEncode(valueOne) + sep;
			}
		}
		else // case 2: composite field with two sort columns
		{
			String localIncr;
			
			if(nextpart.length() > 0)
			{
				localIncr = " AND (" + dbTwo +op+ sep+Helper.sqlEncode(valueTwo) +sep+" OR "+dbTwo + "="+sep+Helper.sqlEncode(valueTwo) + sep + nextpart+ ")"; 
			}
			else
			{
				localIncr = " AND " + dbTwo +op+ sep+Helper.sqlEncode(valueTwo)+sep;
			}	
			// For a composite column the first db column decides first, and the second column
			// breaks ties. For example "A,B" with value "X_Y" ascending, as the last criterion,
			// gives " AND (A>'X' OR A='X' AND B>'Y')".
			return " AND ("+ dbOne +op+sep+Helper.sqlEncode(valueOne)+sep+" OR "+dbOne + "="+sep+Helper.sqlEncode(valueOne) + sep +localIncr +")";
		}
	}
	
	/**
	 * Generates the increment(al) clause for the select query. This is identical to the where end part of the query.
	 * This will only be set if incremental is enabled by the tableparams and a context is specified (not null).
	 * @return query part to append to the where clause.
	 */
	public QueryPart getIncrementalClause()
	{
		IncrementalContext ic = m_tableParams.getIncrementalContext();
		
		// The incremental clause is produced only when a context with at least one criterion is
		// set.
		if (ic != null && ic.m_order.size() > 0)
		{		
			return new QueryPart(getIncrementalClauseFrom(0, ic));
		}
		return new QueryPart("");
	}
	
	
	/**
	 * create a query part for a calculated field
	 * @param colid
	 * @return a calculated part as a query part
	 */
	public QueryPart getCalcQueryPart(String colid)
	{
		String sqlExpr = IMBaseFieldManager.staticGetSqlExpression(colid);
		
		if(sqlExpr == null)
		{
			// null is returned for a colid without an SQL expression. Callers that use m_queryPart
			// directly must not pass such colids.
			return null;
		}
		
		Set<String> neededDependingColids = IMBaseFieldManager.staticGetDependingColids(colid);
		 
		Set<String> usedTables = new HashSet<String>();
		
		for (String dColid : neededDependingColids)
		{
			usedTables.add(m_dataSource.getTableFor(dColid));		
		}
		
		return new QueryPart(sqlExpr, usedTables);
	}
	
	/**
	 * create the compound where clause for the given compound lists (no global restriction)
	 * @param compounds a list with compound lists
	 */
	protected QueryPart createCompoundWhereClause(List<ListDescriptor> compounds)
	{
		return  createCompoundWhereClause(compounds, false);
	}

	/**
	 * create the compound where clause corresponding to a compound list takes the compound list in parameter.<br> 
	 * @param compounds a list with compound lists 
	 * @return a String containing the needed where-conditions for single compound lists 
	 */	
	protected QueryPart createCompoundWhereClause(List<ListDescriptor> compounds, boolean globalRestriction)
	{
		Set<String> usedTables = new HashSet<String>();
		
		String complWherePart = "";
		
		// prepare the array lists
		List<String> messages = new Vector<String>();
		
		
		if ((compounds!= null))
		{
			for (int i = 0; i < compounds.size(); i++)
			{
				String list = compounds.get(i).getFileName();
				if (new File(list).exists())
				{
					Properties props = IMType.getSingleFilterProperties(list);
					
					// create a filter String for the single .list file
					QueryPart filterOfCompound = createFilterClause(props, globalRestriction);
					
					messages.addAll(filterOfCompound.m_errorMessages);
					
					String filStr = filterOfCompound.m_queryPart.trim();
					
					// Only lists whose filter starts with "AND" take part. A list without any
					// filter adds nothing, rather than matching all records.
					if (filStr.startsWith("AND"))
					{
						String singleWhereOfcompound = filStr.substring(3).trim();
						complWherePart = complWherePart + " OR (" + singleWhereOfcompound+")";
						usedTables.addAll(filterOfCompound.m_neededTables);
					}
				}
				else
				{
					// A missing list file is only logged and is left out of the OR.
					Helper.ERRORLOG("list not found : " + compounds.get(i));
				}
			}
			
			if (complWherePart.length() > 0)
			{
				// Drops the leading " OR ". With a single group the surrounding parentheses are
				// removed as well. For example " OR (a)" gives " AND (a)", while " OR (a) OR (b)"
				// gives " AND ((a) OR (b))".
				final String substring = complWherePart.substring(4);
				if (substring.indexOf(") OR (") == -1)
				{
					complWherePart = substring.substring(1, substring.length() - 1);
				}
				else
				{
					complWherePart = substring;
				}
				complWherePart = " AND (" + complWherePart + ")";
			}
		}
		
		return new QueryPart(complWherePart, usedTables, messages);
	}
	
	/*
	 * Creates a QueryPart for a global restriction for a certain user...
	 */
	protected QueryPart createGlobRestrClause(int type, String uregID)
	{
       ListDescriptor accessList =  new ListDescriptor(type, uregID, ".access");
       
       String listName = accessList.getFileName();
       
       Set<String> usedTables = new HashSet<String>();
       List<String> messages = new Vector<String>();
       
       StringBuilder globrClause = new StringBuilder("");
       
       /*
        * 1) open the appropriate access list
        * 2) create a filter string
        * 3) if the access list is a compoundList create the where clause for it
        * 4) concatenate filter string and where clause
        */
		if (new File(listName).exists())
		{
			Properties filters = IMType.getSingleFilterProperties(listName);
			
			QueryPart filterQP = createFilterClause(filters, true);
			
			
			usedTables.addAll(filterQP.m_neededTables);
			messages.addAll(filterQP.m_errorMessages);
			
			globrClause.append(filterQP.m_queryPart);
			
            // The compound part is ANDed after the list's own filters, in global-restriction mode.
            if (accessList.isStateCompound())
            {
                QueryPart compoundWhereQP = createCompoundWhereClause(accessList.getCompLists(), true);
                globrClause.append(compoundWhereQP.m_queryPart);
                messages.addAll(compoundWhereQP.m_errorMessages);
    			usedTables.addAll(compoundWhereQP.m_neededTables);
            }
		}
		else if(uregID  != null && !uregID.startsWith("#"))
		{
			// let us inherit the group global restriction
			return createGlobRestrClause(type, "#"+IMAdminToolbox.getUserGroup(uregID));
		}
		
		
		
		return new QueryPart(globrClause.toString(), usedTables, messages);
	}
	
    public String getLayoutType()
	{
        return m_dataSource.getLayoutType();
		
 	}
	
	/**
	 * returns all values of the given field for the current row
	 */
	protected abstract String[] getFieldValues(String colid);
	
	protected String getSuperFieldValue(String colid, String defaultValue)
	{
		return super.getFieldValue(colid, defaultValue);
	}

	/**
	 * get the values for superColids from this results table
	 */
	protected List<String> getSuperFieldValue(List<String> superColids, String defaultValue)
	{
		List<String> superValues = new Vector<String>();
		for (String superCol : superColids)
		{
			superValues.add(getSuperFieldValue(superCol, defaultValue));
		}
		
		return superValues;
	}
	
	/**
	 * this gets a calculated field
	 */
	protected String getCalcFieldValue(String superColid)
	{
		try
		{
			return new IMExpressionContextResult(this, this.getLayoutType()).getActualValue(superColid);
		}
		catch (IMException e)
		{
			// A failed calculation is logged, and null is returned instead of throwing.
			Helper.ERRORLOG("Calculating field " + superColid + " failed: " + e.getMessage());
			return null;
		}
		catch (SQLException ee)
		{
			Helper.ERRORLOG("Calculating field " + superColid + " failed: " + Helper.toString(ee));
			return null;
		}
	}
	
	/**
	 * this gets all values of a calculated field
	 */
	protected String[] getCalcFieldValues(String superColid)
	{
		try
		{
			return new IMExpressionContextResult(this, this.getLayoutType()).getActualValues(superColid);
		}
		catch (IMException e)
		{
			Helper.ERRORLOG("Calculating field " + superColid + " failed: " + e.getMessage());
			return null;
		}
		catch (SQLException ee)
		{
			Helper.ERRORLOG("Calculating field " + superColid + " failed: " + Helper.toString(ee));
			return null;
		}
	}
	
	// the result iterator interface:
	@Override
	protected String getFieldValue(String colid, String defaultvalue)
	{
		String[] v = getFieldValues(colid);
		if (v== null || v.length == 0)
		{
			// null or an empty array gives the default. Otherwise only the first of several values
			// is returned.
			return defaultvalue;
		}
		else
		{	
			return v[0];
		}
	}
	
	@Override
	protected boolean nextRow()
	{
		return super.nextRow();
	}

	public String[] getIDFields()
	{
		return DBLayoutFactory.getFieldIDs(m_dataSource.getIDField(m_dataSource.getMainTable())).toArray(new String[0]);
	}
	
	/*
	 * The methods in this section are used for saveandnext...
	 */
	
	/**
	 * 
	 * @return an array of 2 large with the saveandnext values
	 */
	protected String [] findRowByID(String id)
	{
		List<String>id2compare = new ArrayList<String>();
		id2compare.add(id);
		List<List<String>> rowValues = findRowByID(id2compare);
		
		String[] ret = new String[2];
		try
		{	
			// Only the first id column of the previous and next rows is returned. A null list, or
			// a null result because the id was not found, leaves that slot null.
			ret[0] = rowValues.get(0).get(0);
		}
		catch(NullPointerException e)
		{
			ret[0] = null;
		}
		try
		{
			ret[1] = rowValues.get(1).get(0);
		}
		catch(NullPointerException e)
		{
			ret[1] = null;
		}
		return ret;
	}

	public List<List<String>> findRowByID(List<String> compId)
	{
		Helper.DEBUG("SaveAndNext findRowByID (0), id:" + Helper.toString(compId));
		
		if(m_rs == null)
		{
			return null;
		}
		
		// 0) Reset the ResultSet
		reset();
		
		List<List<String>> retValues = new Vector<List<String>>(); // has two values: 1) the preceeding id and 2) the sucessing id
		
		retValues.add(null); // preceeding
		retValues.add(null); // sucessing
		
		Helper.DEBUG("SaveAndNext findRowByID (1)");
		
		// variables during the main loop iteration.
		boolean createNext = false; // act row was read (findRowByID was running...)
		
		try
		{
			while(m_rs.next())
			{
				List<String> sampleID = new Vector<String>(); 
				
				for (String mainIDField : m_mainIDFieldDBs)
				{
					sampleID.add(m_rs.getString(mainIDField));
				}
				
				// get the new id now...
				if(compId.equals(sampleID))
				{
					// Rows equal to the searched id are skipped. The next row is the first
					// different row after a match, and the previous row is the last different row
					// before it.
					createNext = true;
					continue;
				}
				
				if(createNext)
				{
					retValues.set(1, sampleID);
					break;
				}
				
				retValues.set(0, sampleID);
			}
			// if still not found, return null
			if(!createNext)
			{
				return null;
			}
		}
		catch(SQLException e)
		{
			Helper.ERRORLOG("DBLDSWrapperSqlResult.findByRowID", "EXCEPTION: "+e.toString());
			m_errors.add(e.getMessage());
		}
		return retValues;
	}
	
	protected void fillRecord(List<String> mainIDFields, boolean qualify)
	{
		// this is for collecting all tables from involved columns
		List<Set<String>> tablesStr = new ArrayList<Set<String>>();
		final String stdTableForIdField = m_dataSource.getTableFor(m_mainIDFieldIDs.get(0));
		addTable(tablesStr, stdTableForIdField);
		
		String mainTable = m_dataSource.getMainTable();
		List<FieldPointer> mainIDfld = m_dataSource.getIDField(mainTable);
		
		
		String whereClause = DBLayoutDataSource.whereClauseSingle(mainIDfld, mainIDFields);
		Properties p = new Properties();
		for (int i = 0; i < mainIDfld.size(); i++)
		{
			FieldPointer field = mainIDfld.get(i);
			String sqlForm4ColId = IMBaseFieldManager.staticGetDbName(field.m_sfieldID);
			if(sqlForm4ColId.indexOf(',') != -1)
			{
				throw new RuntimeException("Complex id fields ("+sqlForm4ColId+") are not implemented.");
				
			}
			// Maps "mainTable.idcolumn" to the quoted id value. These replacements turn references
			// to the main id inside calculated expressions into constants.
			p.setProperty( mainTable + "." + sqlForm4ColId , "'"+Helper.sqlEncode(mainIDFields.get(i)) +"'");
		}
		
		QueryPart mainIDWhereQP = createFullSelectClause(qualify, p); 
		String selectClause = mainIDWhereQP.m_queryPart;
		
		try {
			addTables(tablesStr,mainIDWhereQP.m_neededTables);
		} catch(NullPointerException npx) {
			throw new RuntimeException(mainIDWhereQP.toStringFull()  + " caused " + Helper.toString(npx) );
		}
		
		// deletable tables on a forking connection are joined as a subselect that hides deleted records
	    String fromClause = createFromClause(tablesStr); 
	    for (String tablename : m_dataSource.getAllTables()) {
	    	if(!IMBaseFieldManager.DELETABLETABLES.contains(tablename))
	    	{
	    		continue;
	    	}
	    	
			String parent = m_dataSource.getParentOf(tablename);
			if (parent != null	&& IMBaseFieldManager.isForkingConnection(parent, tablename))
			{
				String subselectTable = " join "+"(select * from "+tablename+" where " + tablename + "_D != 'yes') as "+tablename + " ";
				// Deleted records of a deletable child table on a forking connection are hidden
				// through a subselect with the same alias. This only applies where the from clause
				// contains exactly " join  <table> ".
				fromClause = Helper.replace(fromClause, " join "+" " + tablename+" ", subselectTable);
			}
		}

		String query = "select " + selectClause + " from " + fromClause + whereClause;
		Helper.DEBUG("SQL:fillRecord", "query=" + query);

		// collect all fields used and collect tables needed.
		Set<String> neededColids = new HashSet();
		
		// never forget to add key code....
		for (FieldPointer field : mainIDfld) {
			neededColids.add(field.m_sfieldID);
		}
		
		// add all known columns
		neededColids.addAll(Arrays.asList(m_descriptor.getFields()));
		
		if(m_requiredFields != null)
		{
			neededColids.addAll(Arrays.asList(m_requiredFields));
		}
		
		// added sort fields if incremental is enabled.
		if(m_tableParams.getIncrementalContext() != null && m_tableParams.getSort() != null)
		{
			String[] sortColids = m_tableParams.getSort();
			for (String sortColid : sortColids)
			{
				// Sort entries end with the four-character colid, so the last four characters are
				// taken without the a_/d_ prefix.
				neededColids.add(sortColid.substring(sortColid.length()-4,sortColid.length()));
			}
		}
		
		
		
		try {
			m_actRecord.clear();
			Map<String,List<String>> valueLists = new HashMap<String,List<String>>();
			
			for (String colid : neededColids) {
				List<String> l = new ArrayList<String>();
				valueLists.put(colid,l);
			}

			ResultSet rs = IMEnv.getDB().createStatement().executeQuery(query);

			try {
				while(rs.next())
				{
					for (String colid : neededColids) {
						// With calculation on demand, calculated colids are not selected, so they
						// end up as empty value arrays.
						if(m_tableParams.isCalcOnDemand() && IMBaseFieldManager.staticIsCalculated(colid))
						{
							continue;
						}
						// calculated field values are already qualified, only add qualifier to simple fields 
						boolean isQualified = qualify?!IMBaseFieldManager.staticIsCalculated(colid):false;
						String retValue = null;
						
						String dbname = IMBaseFieldManager.staticGetDbName(colid);
						String tableName = m_dataSource.getTableFor(colid);
						if(tableName == null)
						{
							continue;
						}
						
						if(dbname != null)
						{
							// there might be  multiple ids (divided by comma)
							StringTokenizer dbnameTokenizer = new StringTokenizer(dbname, ",");
							String postFix = "";
							while(dbnameTokenizer.hasMoreTokens())
							{
								String singleDbName = dbnameTokenizer.nextToken();
								String rowValue = rs.getString(isQualified?(tableName +"."+singleDbName):singleDbName);
								// The columns of a composite db name are joined with "_", and a
								// NULL column counts as empty. For example A='X', B=NULL gives
								// "X_".
								postFix = postFix + "_" + (rowValue != null ? rowValue: "");
							}
							if(postFix.length() > 0)
							{
								postFix = postFix.substring(1);
							}
							retValue = postFix;
						}

						if(retValue != null)
						{
							// Each value is kept once, in the order it first appears. A record
							// joined to several child rows gets several values.
							if(!valueLists.get(colid).contains(retValue))
							{
								valueLists.get(colid).add(retValue);
							}
						}
					}
				}
				
			}
			catch(Throwable err)
			{
				Helper.DEBUG("SQL:fillRecord", Helper.throwable2String(err));
				m_errors.add(err.toString());
			}
			
			// now we have values in the valueLists map and can fill the array...
			for (String colid : neededColids) {
				m_actRecord.put(colid, valueLists.get(colid).toArray(new String[0]));
			}
			rs.getStatement().close();
		} catch (SQLException s) {
			Helper.DEBUG("SQL:fillRecord", Helper.throwable2String(s));
			m_errors.add(s.getMessage());
		}
	}
	
	/**
	 * used by fillRecord. This method creates the select clause with all displayed fields.
	 * @return returns select clause 
	 */
	public QueryPart createFullSelectClause(boolean addQualificator)
	{
		return createFullSelectClause(addQualificator,new Properties());
	}
	
	private String doReplacements(String sql, Properties props)
	{
		for(String key : props.stringPropertyNames())
		{
			sql = Helper.replace(sql, key , props.getProperty(key));
		}
		return sql;
	}
	
	public QueryPart createFullSelectClause(boolean addQualificator, Properties replaceProps)
	{
		Set<String> neededTables = new HashSet<String>();
		final String[] fieldsToCollect = m_descriptor.getFields();
		// collect all fields used and collect tables needed.
		Set<String> neededColids = new HashSet<String>();
		
		if(fieldsToCollect != null && fieldsToCollect.length > 0)
		{
			neededColids.addAll(Arrays.asList(fieldsToCollect));
		}
	
		// never forget to add key code....
		if(!m_bSkipMainIDField)
		{
			neededColids.addAll(m_mainIDFieldIDs);
		}
		
		// if requiredFields field was present add to needed colids
		if(m_requiredFields != null)
		{
			neededColids.addAll(Arrays.asList(m_requiredFields));
		}
		
		// added sort fields if incremental is enabled.
		if(m_tableParams.getIncrementalContext() != null && m_tableParams.getSort() != null)
		{
			String[] sortColids = m_tableParams.getSort();
			for (String sortColid : sortColids)
			{
				neededColids.add(sortColid.substring(sortColid.length()-4,sortColid.length()));
			}
		}

		StringBuilder selClause = new StringBuilder("");
		
		for (String colid : neededColids) {
			if (IMBaseFieldManager.staticIsCalculated(colid))
			{
				Set<String> neededColidsForCalc = IMBaseFieldManager.staticGetDependingColids(colid);
				for (String tmp : neededColidsForCalc) {
					neededTables.add(m_dataSource.getTableFor(tmp));
				}
				// With calculation on demand the tables of a calculated field are still joined,
				// but its expression is not selected.
				if (!m_tableParams.isCalcOnDemand() )
				{
					selClause.append(doReplacements(getCalcSelClausePart(colid), replaceProps));
				}
			} 
			else
			{
				String table = m_dataSource.getTableFor(colid);
				if (table == null)
				{
					continue;
				} 
				else
				{
					neededTables.add(table);
				}
				String qualifiedColid = "";
				
				String dbNames = IMBaseFieldManager.DEFAULTFIELDMANAGER.getDbName(colid);
				
				if(dbNames == null || dbNames.length() == 0)
				{
					// A non-calculated colid with a table but no db name is a configuration error
					// and stops the build.
					throw new RuntimeException("colid "+colid + " requested but has no dbname");
				}
				else
				{
					qualifiedColid = "," + dbNames;
				}
				
				if (addQualificator)
				{
					// Qualifies every db column of the field. For example ",A,B" for table T
					// becomes ",T.A,T.B".
					qualifiedColid = Helper.replace(qualifiedColid, ",", ","+table + ".");
				}

				selClause.append(qualifiedColid);
			}
		}

		// Drops the leading comma. At least one column must be collected, otherwise substring
		// fails on the empty builder.
		return new QueryPart(selClause.substring(1), neededTables);
	}
	
	public DBLayoutDataSource getDBLDS()
	{
		return m_dataSource;
	}
	
}
