package com.lanrira.studio.core.model;

import com.lanrira.studio.core.utils.FullName;

/** 
 * Interface that extends IDistinctModelObject to add features
 * that are available only to the plug-in.
 * Control object apply only to in memory objects.  They do not actually change persisted data
 * unless they are saved via API.
 */
public interface IDistinctModelObjectControl extends IDistinctModelObject, IModelObjectControl {

	
	/**
	 * Sets the name and path defining this object.  This can also be 
	 * accomplished by changing the full name.
	 * 
	 * @param name the simple name of the object.
	 * @param path the path of the object.
	 */
	abstract void setNamePath(String name, String path);

	
	/**
	 * Sets the fully qualified name of the object.  This can also be 
	 * accomplished by changing the name and path individually.
	 * 
	 * @param fullName the fully qualified name of the object.
	 */
	public abstract void setFullName(String fullName);


  /**
   * Sets the fully qualified name of the object.  This can also be 
   * accomplished by changing the name and path individually.
   * 
   * @param fullName the fully qualified name of the object.
   */
  public abstract void setFullName(FullName fullName);


  /**
   * Sets the display name of the object.
   * 
   * @param displayName the name of the displayed name of the object.
   */
  abstract void setDisplayName(String displayName);


  /**
   * Sets the display name of the object.  However,
   * if a display name already exists, it will be left alone.
   * 
   * @param displayName the name of the displayed name of the object.
   */
  abstract void setDisplayNameIfEmpty(String displayName);


  /**
   * Sets the display path of the object.
   * 
   * @param displayPath the path of the displayed name of the object.
   */
  abstract void setDisplayPath(String displayPath);


  /**
   * Sets the display path of the object.  However,
   * if a display path already exists, it will be left alone.
   * 
   * @param displayPath the path of the displayed name of the object.
   */
  abstract void setDisplayPathIfEmpty(String displayPath);

	

}
