package com.lanrira.studio.core.system;

import java.io.Serializable;

/**
 * 
 * Represents the information of system installed.
 * 
 * When multiple information is installed, the information with the
 * most restrictive system status is the one returned by the 
 * different "get" methods. Hence for example, an {@link IUserInfo}
 * with status trial is assumed when there are two installed which states 
 * trial and one states licensed
 */
public interface IUserInfo extends Serializable
{
	/**
	 * Retrieves the status of this system
	 * @return a {@link SystemStatus} with the current status
	 * of this system.
	 */
	public SystemStatus getSystemStatus();
	
	
	/**
	 * Status of a single feature rather than of the whole system. Following the rule in the type
	 * comment, when several infos are installed the most restrictive status among them is the one
	 * reported, so a feature licensed in one info but in trial in another is reported as trial.
	 */
	public SystemStatus getFeatureStatus(String featureId);
	
	/**
	 * Retrieves a message that is displayed in the user interface 
	 * describing how the system is installed/
	 * @return a String with a message.
	 */
	public String getSystemStatusMessage();
	
	/**
	 * Retrieves the full name of the user. This can be the person name 
	 * or the company name
	 * @return a String with the user's full name
	 */
	public String getFullName();
	
	/**
	 * Retrieves the email associated to this user's information
	 * @return a String with the email
	 */
	public String getEmail();
	
	/**
	 * retrieves the organization to who belongs this information 
	 * is addressed to.
	 * @return the organization to whom this information was sent to.
	 */
	public String getOrganization();
	
	/**
	 * Retrieves the type of this information.
	 * @return a {@link String} representing the type of this information
	 */
	public String getType();
	
	/**
	 * Retrieve arbitrary data stored in this {@link IUserInfo}
	 * @param key the key to retrieve the data
	 * @param arguments to replace possible place holders in the message
	 * @return the data associated with the given key or null if it couldn't
	 * be found
	 */
	public Object getData(String key, Object... arguments); 
}
