package com.lanrira.studio.core.model;

import java.io.Serializable;
import java.util.List;

/**
 * Interface used as a data object for accessing resource score.
 * The score is a value that can be overwritten by an implementation
 * to define what levels of scope should be used during an analysis
 * activity.
 */
public interface ISearchPath extends Serializable {

  /**
   * The maximum score for a search path entry.
   */
  public static final int MAX_SCORE = 100;

  /**
   * The minimum score for a search path entry.
   */
  public static final int MIN_SCORE = 0;

  /**
   * The score of a resource that is not in the search path.
   */
  public static final int NOT_IN_PATH_SCORE = 0;


  /**
   * Gets the score of the resource in the search path.  This is a value that can range from 
   * MIN_SCORE to MAX_SCORE.  The higher the value the more important the resource.
   * 
   * @param resource the resource to score.
   * @return the score of the resource.
   */
  abstract public int getResourceScore(IResource resource);


  /**
   * Gets the score of the resource in the search path.  This is a value that can range from 
   * MIN_SCORE to MAX_SCORE.  The higher the value the more important the resource.
   * 
   * @param resourceFullName the full name of the resource to score.
   * @return the score of the resource.
   */
  abstract public int getResourceScore(String resourceFullName);


  /**
   * Filters the specified list of components to only include those that meet a certain
   * criteria.  This is defined by the implementing class.
   * 
   * @param components the components to be filtered.
   * @return the filtered list of components.
   */
  public abstract List<IComponent> filterComponents(List<IComponent> components);

}
