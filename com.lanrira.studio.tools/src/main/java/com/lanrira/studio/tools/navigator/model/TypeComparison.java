/*
 * Describes a filter over metamodel types named by a semicolon-separated string, resolves those
 * names through a repository, and tests other types against them with a TypeMatch rule. Callers
 * set the general type, the names and the comparison, then must call initializeUsing before
 * matchesType (which asserts it) or getSignature (which logs an error without it). When no name
 * resolves, the filter places no restriction and matchesType accepts every type. getDescription
 * works before initialization too, falling back to the general type.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.TypeMatch;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TypeComparison
{
    private final transient Log logger = LogFactory.getLog(getClass());

    /**
     * Raw names taken from setType; null means no names were given.
     */
    private String[] types = null;

    private TypeMatch comparison = null;
    
    private MetamodelObjectTypeEnum generalType = null;

    /**
     * Types resolved by initializeUsing; it stays null when nothing resolves, and null makes
     * matchesType return true for every type.
     */
    private IMetamodelObject[] objectTypes = null;

    /**
     * Set by initializeUsing whether or not any name resolved; matchesType asserts it and
     * getSignature checks it.
     */
    private boolean initialized = false;

    private static final String DELIM = ";";
    
    
    /**
     * Has no general type, names or comparison, so once initialized it matches every type; its
     * description is "Unknown" and its signature is an empty string.
     */
    protected static final TypeComparison ANY_TYPE = 
        new TypeComparison();

    
    protected TypeComparison()
    {
        // Hide constructor for any type constant
    }
    

    protected TypeComparison(MetamodelObjectTypeEnum generalType, String type)
    {
        // Defaults the comparison to EqualOrBelow.
        this(generalType, type, TypeMatch.EqualOrBelow);
    }

    
    protected TypeComparison(MetamodelObjectTypeEnum generalType, String type, TypeMatch comparison)
    {
        this();
        setGeneralType(generalType);
        setType(type);
        setComparison(comparison);
    }
    

    public void setType(String type)
    {
        if (type == null) {
            types = null;
        }
        else {
            // Several names are split and trimmed, so "a; b" becomes {"a", "b"}; when the
            // tokenizer finds one token or none, the whole string is stored as given, without
            // trimming.
            StringTokenizer st = new StringTokenizer(type, DELIM);
            int count = st.countTokens();
            if (count > 1) {
                types = new String[count];
                int i = 0;
                while (st.hasMoreTokens()) {
                    types[i] = st.nextToken().trim();   
                    i++;
                }
            }
            else {
                types = new String[] { type };
            }
        }
    }

    
    public void setComparison(TypeMatch comparison)
    {
        this.comparison = comparison;
    }
    
    
    public void setComparison(String comparisonAsString)
    {
        // Parsed case-insensitively by TypeMatch.valueOfIgnoreCase.
        comparison = TypeMatch.valueOfIgnoreCase(comparisonAsString);
    }
    
    public void setGeneralType(MetamodelObjectTypeEnum generalType)
    {
        this.generalType = generalType;
    }

    
    public boolean matchesType(IMetamodelObject comparedType)
    {
        assert initialized;
        // No resolved types means no restriction.
        if (objectTypes == null) {
            return true;
        }
        assert comparison != null;
        for (IMetamodelObject oneType: objectTypes) {
            // One matching type is enough; the order of objectTypes only decides how soon the loop
            // stops.
            if (comparison.matchTypes(oneType, comparedType)) {
                return true;
            }
        }
        return false;
        
    }
    
    
    protected void initializeUsing(IMetamodelRepository repository)
    {
        initialized = true;
        // With a null repository every lookup fails, so objectTypes stays null and the comparison
        // stays open to all types.
        if (types != null) {
            List<IMetamodelObject> objectTypesList = 
                new ArrayList<IMetamodelObject>(types.length);
            for (String oneType: types) {
                // Names that cannot be resolved are dropped with a warning, so "a;missing" filters
                // on "a" alone.
                IMetamodelObject oneObject = resolveObjectType(oneType, repository);
                if (oneObject != null) {
                    objectTypesList.add(oneObject);
                }
            }
            if (!objectTypesList.isEmpty()) {
                objectTypes = new IMetamodelObject[objectTypesList.size()];
                objectTypesList.toArray(objectTypes);
            }
        }
    }


    private IMetamodelObject resolveObjectType(String typeName, 
            IMetamodelRepository repository)
    {
        
        // The repository lookup is keyed by the general type, so all three arguments are required.
        if (generalType == null || typeName == null || repository == null) {
            // Attempt to discover type failed due to missing arguments
            logger.warn("Cannot resolve object type (missing arguments)");
            return null;
        }
        
        IMetamodelObject result = repository.getObject(generalType, typeName);
        if (result == null) {
            logger.warn("Cannot find type by given name: " + typeName);
        }
        return result;
    }


    /**
     * Builds the resolved names joined by ';', for example "a;b"; without resolved types it falls
     * back to the general type's string form, or to an empty string.
     */
    public String getSignature()
    {
        StringBuilder sb = new StringBuilder();
        if (!initialized) {
            logger.error("Type comparison uninitialized");
        }
        else if (objectTypes != null) {
            boolean first = true;
            for (IMetamodelObject metamodelObject: objectTypes) {
                if (first) {
                    first = false;
                }
                else {
                    sb.append(';');
                }
                sb.append(metamodelObject.getName());
            }
        }
        else if (generalType != null) {
            sb.append(generalType);
        }
        else {
            logger.error("Cannot generate signature for type comparison");
        }
        return sb.toString();
    }
    
    
    public String getDescription()
    {
        String result = null;
        StringBuilder sb = new StringBuilder();
        // Lists one resolved type per line; without resolved types it gives "Any " plus the
        // general type's display name, or "Unknown".
        if (objectTypes != null) {
            boolean first = true;
            for (IMetamodelObject type: objectTypes) {
                if (first) {
                    first = false;
                }
                else {
                    // TODO: Check if Windows requires CR and LF always
                    sb.append("\n");
                }
                String typeDescription = getTypeDescription(type);
                sb.append(typeDescription);
            }
        }
        else if (generalType != null) {
            sb.append("Any ").append(generalType.getDisplayName());
        }
        else {
            sb.append("Unknown");
        }
        result = sb.toString();
        return result;
    }


    private String getTypeDescription(IMetamodelObject type)
    {
        String result = type.getName();
        // Replaces dashes with spaces and upper-cases only the first character, so "data-source"
        // becomes "Data source".
        result = result.replace('-', ' ');
        result = StringUtils.capitalize(result);
        return result;
    }


    protected TypeMatch getTypeMatch()
    {
        return comparison;
    }
    

    protected IMetamodelObject[] getObjectTypes()
    {
        // Returns the internal array itself, null when nothing resolved.
        return objectTypes;
    }

    
    public MetamodelObjectTypeEnum getGeneralObjectType()
    {
        return generalType;
    }

    
}
