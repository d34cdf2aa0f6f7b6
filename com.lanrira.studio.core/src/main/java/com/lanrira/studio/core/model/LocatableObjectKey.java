package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;

/**
 * Key class that supports locatable objects.
 */
public class LocatableObjectKey extends ModelObjectKey {


  /**
   * A resource id of 0 or below means unset, and a location below 0 means unknown. agreesWithKey
   * and matchesLocation treat unset values as wildcards.
   */
  protected int sourceResourceId = 0;
  protected int sourceLocation = -1;


  /**
   * Constructor - requiring the meta-model type and the source resource id to limit the search.
   *
   * @param type the meta-model type of the object.
   * @param sourceResourceId the id of the source resource where the object occurs.
   */
  public LocatableObjectKey(IMetamodelObject type, int sourceResourceId) {
    super(type);
    this.sourceResourceId = sourceResourceId;
  }

  /**
   * Constructor - requiring the general type and the source resource id to limit the search.
   *
   * @param generalType the meta-model general type that defines the scope of the search.
   * @param sourceResourceId the id of the source resource where the object occurs.
   */
  public LocatableObjectKey(MetamodelObjectTypeEnum generalType, int sourceResourceId) {
    super(generalType);
    this.sourceResourceId = sourceResourceId;
  }


  /**
   * Constructor - requiring a pre-defined meta-model general type, a source resource and a location.
   *
   * @param generalType the meta-model general type that defines the scope of the search.
   * @param sourceResourceId the id of the source resource where the object occurs.
   * @param sourceLocation the location of the object in the source resource.
   */
  public LocatableObjectKey(MetamodelObjectTypeEnum generalType, int sourceResourceId, int sourceLocation) {
    super(generalType);
    this.sourceResourceId = sourceResourceId;
    this.sourceLocation = sourceLocation;
  }


  /**
   * Returns a key that searches for recyclable objects of exactly the given type
   * in the given source resource.
   */
  public static LocatableObjectKey searchToRecycle(IMetamodelObject type, int sourceResourceId) {
    LocatableObjectKey result = new LocatableObjectKey(type, sourceResourceId);
    result.setStateMatch(StateMatch.toRecycle);
    result.setTypeMatch(TypeMatch.Equals);
    return result;
  }



  public int getSourceResourceId() {
    return sourceResourceId;
  }


  public void setSourceResourceId(int sourceResourceId) {
    this.sourceResourceId = sourceResourceId;
  }


  public int getSourceLocation() {
    return sourceLocation;
  }


  public void setSourceLocation(int sourceLocation) {
    this.sourceLocation = sourceLocation;
    }


  /**
   * Indicates whether the key is actually using the source location.
   *
   * @return true if the source location is set
   */
  public boolean hasSourceLocation(){
    if(sourceLocation >= 0){
      return true;
    } else {
      return false;
    }
  }


  /**
   * Simple method for matching a type and resource exactly.
   *
   * @param compareGeneralType
   * @param compareResourceId
   * @return true if both the general type and the resource match
   */
  public boolean matchesTypeResource(MetamodelObjectTypeEnum compareGeneralType, int compareResourceId) {
    // This is an exact check with no wildcard: an unset id of 0 matches only a compareResourceId
    // of 0.
    if(this.sourceResourceId != compareResourceId  ||  compareGeneralType != this.getGeneralType()){
      return false;
    }
    return true;
  }

  
  /**
   * Method for matching a specific resource and location range.
   *
   * @param compareResourceId
   * @param startPosition
   * @param endPosition
   * @return true if the resource matches and the location (if known) lies within the range
   */
  public boolean matchesLocation(int compareResourceId, int startPosition, int endPosition) {
    // These asserts run only when assertions are enabled. Without them, a reversed range with a
    // known location simply fails the range test.
    assert compareResourceId > 0;
    assert sourceResourceId > 0;
    assert startPosition <= endPosition;
    
    if(sourceResourceId != compareResourceId){
      return false;
    }
    // The range is inclusive at both ends. With location 40, the range 10..40 matches but 10..39
    // does not. An unknown location or a negative startPosition skips the range check and matches.
    return    (sourceLocation >= 0  &&  startPosition >= 0) ?
        (startPosition <= sourceLocation &&  sourceLocation <= endPosition) :
          true;
  }
  
  
  /**
   * This method compares specific values and determines if they are the same.
   * However, since numeric values can't be null they should only be checked if
   * they have values assigned to them.
   *
   * @param otherKey the key to be matched with this key.
   * @return true if all the assigned values are the same and false otherwise.
   */
  @Override
  public boolean agreesWithKey(ModelObjectKey otherKey){
    if(! super.agreesWithKey(otherKey)){
      return false;
    }

    // This cast throws ClassCastException if super.agreesWithKey passes a key that is not a
    // LocatableObjectKey.
    LocatableObjectKey otherLocatableKey = (LocatableObjectKey)otherKey;
    boolean result = true;

    // An id is compared only when both keys have one above 0, and a location only when both are at
    // least 0. Otherwise that field is ignored.
    if(sourceResourceId > 0  &&  otherLocatableKey.sourceResourceId > 0){
      result &= this.sourceResourceId == otherLocatableKey.sourceResourceId;
    }

    if(sourceLocation >= 0  &&  otherLocatableKey.sourceLocation >= 0){
      result &= this.sourceLocation == otherLocatableKey.sourceLocation;
    }

    return result;
  }


  /**
   * Builds a generic string representation of the unique elements of the object.  Subclasses
   * should add their specific elements the resulting string.
   * @return the supplied builder
   */
  @Override
  protected StringBuilder getUniqueToString(StringBuilder sb) {
    sb.append("sourceResourceId=").append(sourceResourceId).append(", ");

    sb.append("sourceLocation=");
    // Any negative location is printed as <unknown>, which matches hasSourceLocation.
    if(sourceLocation >= 0){
      sb.append(sourceLocation);
    } else {
      sb.append("<unknown>");
    }

    return sb;
  }

}
