/*
 * Named filter that decides, per presentation group id, whether a group is shown. A filter either
 * wraps one of three built-in SystemFilter rules, which judge a group by the first character of
 * its id, or keeps a user-edited map of statuses in which unknown ids count as false.
 * FiltersManager serializes lists of these objects into preferences, and clone makes an editable
 * copy whose statuses are evaluated over a given group list.
 */
package com.lanrira.studio.tools.filter;

import com.lanrira.studio.core.model.AssociationDirection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Filter implements Serializable {
	
	private static final long serialVersionUID = -6393560468962208677L;

	private static final String DEFAULT_NAME = "Unknown";
	private static final boolean DEFAULT_STATUS = false;
	private static final String CLONE_NAME_PREFIX = "Copy of ";
	
	/**
	 * Built-in filters with fixed ids 0 to 2. Each constant overrides getPresentationGroupStatus,
	 * and the protected Filter(SystemFilter) constructor copies its id and displayName.
	 */
	protected enum SystemFilter {
		All(0,"All"){
			@Override
			public boolean getPresentationGroupStatus(String groupId) {
				return true;
			}
		},
		Inbound(1, "Inbound Only"){
			@Override
			public boolean getPresentationGroupStatus(String groupId) {
				// Matches ids whose first character equals the first character of
				// AssociationDirection.Inbound.name(). An empty groupId throws
				// StringIndexOutOfBoundsException from charAt(0).
				if(groupId.charAt(0) == INBOUND_ID_PREFIX){
					return true;
				}
				return false;
			}
		},
		Outbound(2, "Outbound Only"){
			@Override
			public boolean getPresentationGroupStatus(String groupId) {
				if(groupId.charAt(0) == OUTBOUND_ID_PREFIX){
					return true;
				}
				return false;
			}
		};
		
		private static final char INBOUND_ID_PREFIX = AssociationDirection.Inbound.name().charAt(0);
		private static final char OUTBOUND_ID_PREFIX = AssociationDirection.Outbound.name().charAt(0);
		
		int id;
		String displayName;
		SystemFilter(int id, String displayName){
			this.id = id;
			this.displayName = displayName;
		}
		
		/**
		 * Null or empty input gives null. Otherwise valueOf matches constant names, not display
		 * names: "Inbound" works, while "Inbound Only" throws IllegalArgumentException.
		 */
		static SystemFilter fromString(String value){
			SystemFilter result = null;
			if(value != null && value.length() > 0){
				result = SystemFilter.valueOf(value);
			}		
			return result;
		}
		
		public abstract boolean getPresentationGroupStatus(String groupId);
	}
	
	private final int id;
	private String displayName = null;
	
	// Status per presentation group ID
	private Map<String, Boolean> data = null;
	
	/**
	 * Non-null only for built-in filters. It makes isReadOnly return true and makes the status
	 * lookup skip the data map.
	 */
	private SystemFilter systemFilter = null;
	
	private boolean enabled = true;
	
	/**
	 * Used only by clone. The "Unknown" name is always overwritten there.
	 */
	private Filter(int filterId){
		this(filterId, DEFAULT_NAME);
	}
	
	protected Filter(int filterId, String displayName){
		this.id = filterId;
		this.displayName = displayName;
	}
	
	protected Filter(SystemFilter systemFilter){
		this.id = systemFilter.id;
		this.displayName = systemFilter.displayName;
		this.systemFilter = systemFilter;
	}
	
	/**
	 * getId
	 * @return Returns the Id of this filter
	*/
	public int getId(){
		return id;
	}
	
	/**
	 * getDisplayName
	 * @return Returns the Display Name of this filter
	*/
	public String getDisplayName(){
		return displayName;
	}
	
	/**
	 * setDisplayName
	 * @param displayName
	 */
	public void setDisplayName(String displayName){
		this.displayName = displayName;
	}
	
	
	/**
	 * isEnabled
	 * @return Returns the enabled
	*/
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * setEnabled
	 * @param enabled The enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Get the status of the given presentation group
	 * @param group
	 * @return
	 */
	public boolean getPresentationGroupStatus(PresentaionGroupDescriptor group){
		return getPresentationGroupStatus(group.getId());
		
	}
	
	/** Get the status of the given presentation group ID
	 * @param groupId
	 * @return
	 */
	public boolean getPresentationGroupStatus(String groupId){
		// For a user filter, an id not yet in the map is stored as false and false is returned, so
		// every queried id ends up in the map. For example, a new filter queried for "X1" then
		// holds {X1=false}.
		boolean result = DEFAULT_STATUS;
		if (systemFilter != null){
			result = systemFilter.getPresentationGroupStatus(groupId);
		}
		else{
			if (data == null){
				data = new HashMap<String, Boolean>();
			}
			Boolean status = data.get(groupId);
			if (status == null){
				data.put(groupId, DEFAULT_STATUS);
			}
			else{
				result = status;
			}
		}
		return result;
	}
	
	/** Set the status of the given presentation group
	 * @param group
	 * @param status
	 */
	public void setPresentationGroupStatus(PresentaionGroupDescriptor group, boolean status){	
		// For a built-in filter this write has no visible effect, because
		// getPresentationGroupStatus consults the enum before the map.
		if (data == null){
			data = new HashMap<String, Boolean>();
		}
		data.put(group.getId(), status);
	}
	
	/**cloneFilter
	 * @param newId
	 * @param presentaionGroups
	 * @return the cloned filter
	 */
	public Filter clone(int newId, String newName, List<PresentaionGroupDescriptor> presentaionGroups) {
		// The copy never has a systemFilter, so cloning a read-only built-in filter yields an
		// editable filter holding the statuses that the enum computed.
		Filter result = new Filter(newId);
		if (newName == null){
			// With no new name, "All" becomes "Copy of All", and "Copy of All" keeps its name.
			// FiltersManager.ensureNameUnique then numbers any clash.
			if (displayName.startsWith(CLONE_NAME_PREFIX)){
				result.setDisplayName(displayName);
			}
			else{
				result.setDisplayName(new StringBuilder( CLONE_NAME_PREFIX).append( displayName).toString());	
			}
			
		}
		else{
			result.setDisplayName(newName);
		}
		
		// Only groups in the given list are copied. Reading each status also records missing ids
		// as false in this source filter.
		for (PresentaionGroupDescriptor group : presentaionGroups){
			boolean status = getPresentationGroupStatus(group);
			result.setPresentationGroupStatus(group, status);
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Filter::[");
		sb.append( " id:=");
		sb.append( id);
		sb.append( " displayName:=");
		sb.append( displayName);
		sb.append( "]");
		return sb.toString();
	}

	/**
	 * True exactly when the filter was built from a SystemFilter.
	 */
	public boolean isReadOnly() {
		if (systemFilter != null){
			return true;
		}
		return false;
	}
}
