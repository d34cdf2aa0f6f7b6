/*
 * Stores associations in the ASSOCIATIONS table through Spring's JdbcTemplate and reads them back
 * by id, through the base class's key handling, or by type and endpoint criteria.
 * createUpdateObject chooses the insert or update statement and binds parameters in column order.
 * retrieveManyByKeyData asks the superclass first and builds its own WHERE clause only when that
 * returns null. Results from either path go through checkMultipleResults.
 */
package com.lanrira.studio.core.repository.model.db.h2spring;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.model.AssociationKey;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.ModelObjectStateEnum;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.PreparedStatementSetter;

public class AssociationDao extends GenericModelObjectDao 
{

    protected static final String INSERT_SQL = "INSERT INTO ASSOCIATIONS(ID, SRC_RESOURCE_ID, " + 
    		"SRC_START_POS, SRC_END_POS, FROM_COMP_ID, TO_COMP_ID, ASSOC_TYPE_ID , OBJECT) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * The update statement moves ID to the last parameter for its WHERE clause, while the insert
     * binds it first; setValues mirrors this by binding the id at the start or at the end
     * depending on isNew.
     */
    protected static final String UPDATE_SQL = "UPDATE ASSOCIATIONS SET SRC_RESOURCE_ID=?, SRC_START_POS=?, SRC_END_POS=?, " +
    		"FROM_COMP_ID=?, TO_COMP_ID=?, ASSOC_TYPE_ID=?, OBJECT=? WHERE ID=?" ;
    protected static final String GET_BY_START = "SELECT ID, OBJECT FROM ASSOCIATIONS WHERE ";

	@Override
	protected int createUpdateObject(IModelObjectControl modelObject, 
			final boolean isNew)
	{
	    final IAssociation newAssociation = (IAssociation) modelObject;
	    
	    String sql = isNew ? INSERT_SQL : UPDATE_SQL;
	    
	    // Only the ids of the two endpoint components are written, so both must already be in the
	    // Clean state before the association is saved.
	    assert newAssociation.getFromComponent() != null;
	    assert ((IModelObjectControl)newAssociation.getFromComponent()).getState() == ModelObjectStateEnum.Clean;
        assert newAssociation.getToComponent() != null;
        assert ((IModelObjectControl)newAssociation.getToComponent()).getState() == ModelObjectStateEnum.Clean;
	    
		return getJdbcTemplate().update(sql, new PreparedStatementSetter()
		{
			public void setValues(PreparedStatement ps) throws SQLException 
			{
				int arg = 1; // JDBC parameters start numbering at 1
				// An insert fills parameters 1 to 8 with ID first, while an update fills 1 to 7
				// and then binds the ID as parameter 8.
				if (isNew) ps.setInt(arg++, newAssociation.getId());

				if (newAssociation.hasLocation()) {
				    ps.setInt(arg++, newAssociation.getSourceResource().getId());
				    ps.setInt(arg++, newAssociation.getSourceStartPosition());
				    ps.setInt(arg++, newAssociation.getSourceEndPosition());
				}
				else {
				    // Binding three NULLs keeps later parameter positions the same whether or not
				    // the association has a location.
				    ps.setNull(arg++, Types.INTEGER);
				    ps.setNull(arg++, Types.INTEGER);
				    ps.setNull(arg++, Types.INTEGER);				    
				}
				
				ps.setInt(arg++, newAssociation.getFromComponent().getId());
				ps.setInt(arg++, newAssociation.getToComponent().getId());
				ps.setInt(arg++, newAssociation.getType().getId());
				
				// The association object itself is written into the OBJECT column at the current
				// position.
				writeObjectToStatement(modelObject, ps, arg++);
				
				// WHERE clause for update
				if (!isNew) ps.setInt(arg++, newAssociation.getId());
			}
		});
	}
	
	public IModelObjectControl retrieveOneByKeyData(ModelObjectKey keyData)
	{
		// Only a positive id identifies a single association; any other key must go through the
		// many-result lookup.
		if (keyData.getId() > 0)
			return retrieveById(keyData.getId());
		else
			throw new UnsupportedOperationException("Use retrieveManyByKeyData instead");
	}

	@Override
	public List<? extends IModelObjectControl> retrieveManyByKeyData(ModelObjectKey keyData)
	{
		List<? extends IModelObjectControl> results = super.retrieveManyByKeyData(keyData);
		
		// A null result means the superclass did not handle this key type.
		if (results == null)
		{
			if (keyData instanceof AssociationKey)
			{
				results = retrieveByAssociationKey((AssociationKey) keyData);
			}
			else
			{
				throw new UnsupportedOperationException("Unknown key type for retrieveManyByKeyData: " + keyData.getClass().getName());
			}
		}
		
		if (results != null)
			results = checkMultipleResults(results, keyData);
		
		return results;
	}

	private List<? extends IModelObjectControl> retrieveByAssociationKey(AssociationKey keyData)
	{
		StringBuilder sql = new StringBuilder(GET_BY_START);
		Collection<Object> args = new ArrayList<Object>(3);
		
		// hasPrev records whether a condition has already been written, so " AND " goes only
		// between conditions. For example, two matching types plus from-component id 7 give
		// "ASSOC_TYPE_ID IN (?, ?) AND FROM_COMP_ID = ?" with three arguments.
		boolean hasPrev = false;
		
		if (keyData.getType() != null)
		{
			addAssociationTypes(keyData, sql, args);
			hasPrev = true;
		}
		
		if (keyData.getFromComponentKey() != null)
		{
			int fromId = keyData.getFromComponentKey().getId();
			
			// An id of zero or below counts as unset and adds no condition.
			if (fromId > 0)
			{
				if (hasPrev)
					sql.append(" AND ");
				else
					hasPrev = true;

				sql.append("FROM_COMP_ID = ?");
				args.add(fromId);
			}
		}

		if (keyData.getToComponentKey() != null)
		{
			int toId = keyData.getToComponentKey().getId();
			
			if (toId > 0)
			{
				if (hasPrev)
					sql.append(" AND ");
				else
					hasPrev = true;

				sql.append("TO_COMP_ID = ?");
				args.add(toId);
			}
		}

		// Without any condition the SQL would end at "WHERE ", so the lookup is refused.
		if (!hasPrev)
			throw new UnsupportedOperationException("retrieveByAssociationKey must have at least one criteria");

		@SuppressWarnings("unchecked")
		List<? extends IModelObjectControl> results = (List<? extends IModelObjectControl>) 
		    getJdbcTemplate().query(sql.toString(), args.toArray(), getResultSetExtractor(keyData));
		
		return results;
	}

	private void addAssociationTypes(AssociationKey keyData, StringBuilder sql,
			Collection<Object> args) 
	{
		List<IMetamodelObject> matchingTypes = keyData.getMatchingTypes();
		
		// A null list adds no text and no arguments to the query.
		if (matchingTypes == null)
		{
			return;
		}
		else
		{
			boolean first = true;
			sql.append("ASSOC_TYPE_ID IN (");
			
			for (IMetamodelObject type : matchingTypes)
			{
				if (first)
					first = false;
				else
					sql.append(", ");
				
				sql.append("?");
				
				// One placeholder is added per type, and each type's id is appended to args in the
				// same order.
				args.add(type.getId());
			}
			
			sql.append(")");
		}
	}

	@Override
	public Integer retrieveCountByKeyData(ModelObjectKey keyData)
	{
	    // Counting depends on the superclass, and a null result from it means this key cannot be
	    // counted here.
	    Integer result = super.retrieveCountByKeyData(keyData);
	    if (result == null) throw new UnsupportedOperationException("AssociationDao does not support retrieveCountByKeyData");
	    
	    return result;
	}
}
