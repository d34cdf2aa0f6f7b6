package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.utils.FullName;

/**
 * Class that serves as the key criteria for retrieving or saving objects of type
 * IDistinctModelObject.  Subclasses extend this class with proper attributes that hold the appropriate map
 * parameters.
 * 
 * Note that regardless of its contents this object does not specify whether it is intended 
 * to do a "fuzzy" search or a "match all" search.  It simply contains the criteria that will be used in the search.
 */
public abstract class DistinctModelObjectKey extends ModelObjectKey{



    /**
     * A null name or path means that criterion is unset. agreesWithKey and matchesNamePath skip
     * null fields, so an unset field matches anything.
     */
    protected String name = null;
    protected String path = null;

  /**
   * Generic constructor - primarily for serialization.
   */
  public DistinctModelObjectKey() {
    super();
  }
  
  
  public DistinctModelObjectKey(String name, String path) {
    super();
    this.name = name;
    this.path = path;
  }
  
  
  /**
   * Constructor with full name.
   * @param fullName
   */
  public DistinctModelObjectKey(FullName fullName) {
    super();
    // fullName must not be null, or this throws a NullPointerException before any field is set.
    this.name = fullName.getName();
    this.path = fullName.getPath();
  }

  
  /**
   * Constructor with detailed type information, name and path.
   * @param type
   * @param shortName
   * @param path
   */
  public DistinctModelObjectKey(IMetamodelObject type, String shortName, String path) {
    super(type);
    this.name = shortName;
    this.path = path;
  }
  
  
  /**
   * Constructor with detailed type information.
   * @param type
   * @param fullName
   */
  public DistinctModelObjectKey(IMetamodelObject type, FullName fullName) {
    super(type);
    this.name = fullName.getName();
    this.path = fullName.getPath();
  }

  
  /**
   * Constructor with specified object type.
   * @param generalType
   * @param fullName
   */
  public DistinctModelObjectKey(MetamodelObjectTypeEnum generalType, FullName fullName) {
    super(generalType);
    this.name = fullName.getName();
    this.path = fullName.getPath();
  }
  

  
  /**
   * Preset constructor - id and object type are preset.
   * @param generalType
   * @param id
   */
  public DistinctModelObjectKey(MetamodelObjectTypeEnum generalType, int id) {
    super(generalType, id);
  }


  /**
   * Basic constructor requires the general type that defines the scope of the class being searched.
   * 
   * Note: You should use one of the subclass constructors that provides the id or name whenever possible,
   * since they allow for a more focused search.
   * 
   * @param generalType the general type that defines the scope of the search as part of the model or meta-model.
   */
  public DistinctModelObjectKey(MetamodelObjectTypeEnum generalType) {
    super(generalType);
  }

  
  /**
   * Preset constructor - Type is preset.
   * @param type
   */
  public DistinctModelObjectKey(IMetamodelObject type) {
    super(type);
  }
  
  

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
   * @return true if the name is set
   */
  public boolean hasName() {
    if(name != null){
      return true;
    } else {
      return false;
    }
  }

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

  /**
   * @return true if the path is set
   */
  public boolean hasPath() {
    if(path != null){
      return true;
    } else {
      return false;
    }
  }


	/** 
	 * Returns the full name path
	 * @return the path followed by the name
	 */
	public String getFullName() {
		// The path and name are joined with no separator, so the path must already end with one. A
		// null part prints as "null": path null and name "Foo" give "nullFoo". Check hasFullName
		// first.
		return path + name;
	}
	
	  /** 
   * Returns true if the object has a full name defined
   * @return true if both name and path are set
   */
  public boolean hasFullName() {
    if (name != null  &&  path != null) {
      return true;
    } else {
      return false;
    }
  }


  /**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

  /**
   * Simple method that indicates whether the current criteria matches some specified name and path.
   * This method ignores case as part of its evaluation
   *
   * @param compareName the name to compare to the object's name.
   * @param comparePath the path to compare to the object's path
   * @return true if the supplied criteria matches the object's name and path.
   */
  public boolean matchesNamePath(String compareName, String comparePath){
    // Passing false twice means both the name and the path comparisons ignore case.
    return matchesNamePath(compareName, comparePath, false, false);
  }


  /**
   * Simple method that indicates whether the current criteria matches some specified name and path.
   *
   * @param compareName the name to compare to the object's name.
   * @param comparePath the path to compare to the object's path
   * @param caseSensitiveName indicates whether the name comparison is case specific.
   * @param caseSensitivePath indicates whether the path comparison is case specific.
   * @return true if the supplied criteria matches the object's name and path.
   */
  public boolean matchesNamePath(String compareName, String comparePath, boolean caseSensitiveName, boolean caseSensitivePath){
    //criteria that are not set (null) are skipped and match anything.
    if(caseSensitiveName){
      // A set name never matches a null compareName, because equals(null) and
      // equalsIgnoreCase(null) both return false.
      if(name != null  &&  !name.equals(compareName)){
        return false;
      }
    } else {
      if(name != null  &&  !name.equalsIgnoreCase(compareName)){
        return false;
      }
    }

    if(caseSensitivePath){
      if(path != null  &&  !path.equals(comparePath)){
        return false;
      }
    } else {
      if(path != null  &&  !path.equalsIgnoreCase(comparePath)){
        return false;
      }
    }

    return true;
  }

  
    /**
     * This method compares specific values in the object's key with anotherKey's key data and determines if they are the same
     * in all the fields the key values have assigned.
     *
     * @param otherKey the key to be matched with this key
     * @return true if the two keys match with respect to the values they have assigned.
     */
    @Override
    public boolean agreesWithKey(ModelObjectKey otherKey){
      if(! super.agreesWithKey(otherKey)){
        return false;
      }

      // This cast throws ClassCastException if super.agreesWithKey passes a key that is not a
      // DistinctModelObjectKey.
      DistinctModelObjectKey otherDMOKey = (DistinctModelObjectKey)otherKey;
      boolean result = true;

      // A field is compared only when both keys set it, so null on either side is a wildcard.
      // Unlike matchesNamePath, this comparison is case-sensitive.
      if(name != null  &&  otherDMOKey.name != null){
        result &= this.name.equals(otherDMOKey.name);
      }

      if(path != null  &&  otherDMOKey.path != null){
        result &= this.path.equals(otherDMOKey.path);
      }
      return result;
    }

  
    @Override
    public boolean equals(Object o) {
      // If the object is compared with itself then return true
      if (o == this) {
        return true;
      }

      if(! super.equals(o)){
        return false;
      }

      if (o == null) {
        return false;
      }
      
      // Check if o is of exactly the same class as this object
      if (!(o.getClass()== this.getClass())) {
        return false;
      }
   
      // Typecast o so that we can compare data members 
      DistinctModelObjectKey castedObj = (DistinctModelObjectKey) o;
        
      // Compare the data members and return accordingly 
      return 
          (	(this.name == null) ? 
              (castedObj.name == null) : this.name.equals(castedObj.name))
          &&
          (	(this.path == null) ? 
              (castedObj.path == null) : this.path.equals(castedObj.path));
    }
    

    /**
     * Builds a generic string representation of the unique elements of the object.  Subclasses
     * should add their specific elements the resulting string.
     * @return the supplied builder
     */
    @Override
    protected StringBuilder getUniqueToString(StringBuilder sb) {
      // Every entry ends with ", " so that subclasses can append their own fields directly.
      sb.append("name=").append(this.name).append(", ");
      sb.append("path=").append(this.path).append(", ");

      return sb;
    }
    
    
}
