package com.lanrira.studio.tools.filter;

/** Immutable descriptor of a presentation group.
 * Used by the filters manager to know the current list of groups
 */
public class PresentaionGroupDescriptor {
	/**
	 * The id is the key for user filter statuses. System filters compare only its first character
	 * with a direction name's first letter.
	 */
	private final String id;
	private final String title;
	private final String type;
	private final String fromComponentsDescription;
	private final String toComponentsDescription;
	private final String associationsDescription;
	
	/**
	 * Values are stored as given, with no null checks. A null id makes the Inbound and Outbound
	 * rules throw when reading its first character.
	 */
	public PresentaionGroupDescriptor(String id, String title, String type,
			String fromComponentsDescription, String toComponentsDescription,
			String associationsDescription) {
		super();
		this.id = id;
		this.title = title;
		this.type = type;
		this.fromComponentsDescription = fromComponentsDescription;
		this.toComponentsDescription = toComponentsDescription;
		this.associationsDescription = associationsDescription;
	}

	/**
	 * getId
	 * @return Returns the id
	*/
	public String getId() {
		return id;
	}

	/**
	 * getType
	 * @return Returns the type
	*/
	public String getType() {
		return type;
	}

	/**
	 * getTitle
	 * @return Returns the title
	*/
	public String getTitle() {
		return title;
	}
	

	/**
	 * getFromComponentsDescription
	 * @return Returns the fromComponentsDescription
	*/
	public String getFromComponentsDescription() {
		return fromComponentsDescription;
	}
	

	/**
	 * getToComponentsDescription
	 * @return Returns the toComponentsDescription
	*/
	public String getToComponentsDescription() {
		return toComponentsDescription;
	}

	/**
	 * getAssociationsDescription
	 * @return Returns the associationsDescription
	*/
	public String getAssociationsDescription() {
		return associationsDescription;
	}
}
