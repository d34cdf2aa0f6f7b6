package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;

/**
 * Search criteria object used to search large amounts of text content for specific elements.
 * For instance:
 * - Text content within resources.
 * - Query data within components.
 */
public class FullTextSearchKey extends ModelObjectKey {

  private final String searchTerm;
  /**
   * The default cap is 50 results. setMaxResults does not check the value, so zero or negative
   * caps are stored as given.
   */
  private int maxResults = 50;


  /**
   * Constructor without type specification.
   * 
   * @param searchTerm
   */
  public FullTextSearchKey(String searchTerm) {
    super();
    this.searchTerm = searchTerm;
  }

  
  /**
   * Constructor with specified object type (general type).
   * 
   * @param generalType
   * @param searchTerm
   */
  public FullTextSearchKey(MetamodelObjectTypeEnum generalType, String searchTerm) {
    super(generalType);
    this.searchTerm = searchTerm;
  }
  

  /**
   * FullTextSearchKey does not support search by code.
   */
  @Override
  public boolean supportsCompareByCode() {
    return false;
  }

  
  /**
   * @return the searchTerm
   */
  public String getSearchTerm() {
    return searchTerm;
  }

  
  /**
   * @param maxResults the maxResults to set
   */
  public void setMaxResults(int maxResults) {
    this.maxResults = maxResults;
  }

  /**
   * @return the maxResults
   */
  public int getMaxResults() {
    return maxResults;
  }


  @Override
  public boolean agreesWithKey(ModelObjectKey otherKey) {
    boolean result = super.agreesWithKey(otherKey);
    
    if(result){
      if(otherKey instanceof FullTextSearchKey){
        // The search terms must match exactly and case-sensitively. A null searchTerm here throws
        // a NullPointerException. maxResults is not compared, so keys that differ only in their
        // cap still agree.
        result = searchTerm.equals(((FullTextSearchKey)otherKey).getSearchTerm());
      } else {
        result = false;
      }
    }
    return result;
  }

  
  @Override
  public boolean equals(Object o) {
    boolean result = super.equals(o);
    
    if(result){
      if(o instanceof FullTextSearchKey){
        // As in agreesWithKey, maxResults is left out, so keys that differ only in their cap are
        // equal.
        result = searchTerm.equals(((FullTextSearchKey)o).getSearchTerm());
      } else {
        result = false;
      }
    }
    return result;
  }


  @Override
  protected StringBuilder getUniqueToString(StringBuilder sb) {

    sb.append("search term: ").append(searchTerm);
    sb.append(", max results: ").append(maxResults);

    return sb;
  }

  
}
