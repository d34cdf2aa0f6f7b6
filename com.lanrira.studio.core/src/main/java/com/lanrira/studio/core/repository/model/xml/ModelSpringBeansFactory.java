package com.lanrira.studio.core.repository.model.xml;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.repository.metamodel.IMetamodelGenericBeansRepository;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypeInfo;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypes;
import com.lanrira.studio.core.repository.model.IModelBeansFactory;

/**
 * This class is in charge of taking an {@link IMetamodelObject} as a parameter and 
 * returns the {@link IModelObjectControl} that associates to the same. 
 * In order to do that, it has an instance of the {@link IMetamodelGenericBeansRepository} and 
 * it searches within the same for its associated {@link IModelObjectControl}. 
 * Refer to {@link IMetamodelGenericBeansRepository} documentation.
 */
public class ModelSpringBeansFactory implements IModelBeansFactory 
{
	/**
	 * Character used to separate the element name from the unique name 
	 * of the object
	 */
	public static final char TYPE_NAME_SEPARATOR = ':';
	/**
	 * Character used as a path separator
	 */
	public static final char PATH_SEPARATOR = '/'; 
	/**
	 * String used to determine that a particular bean name refers to a particular 
	 * instance of an {@link IModelObjectControl}
	 */ 
	public static final String INSTANCE = "instance";
	
	/**
	 * Stores an instances of a {@link IMetamodelGenericBeansRepository} implementor 
	 */
	private IMetamodelGenericBeansRepository beansRepository = null; 
	/**
	 * Stores an instance of {@link MetamodelObjectTypes} already injected in this
	 * object
	 */
	private MetamodelObjectTypes objectTypes = null;

	/**
	 * Sets the {@link IMetamodelGenericBeansRepository} implementor instance
	 * @param beansRepository instance of a {@link IMetamodelGenericBeansRepository} 
	 * implementor
	 */
	public void setBeansRepository(IMetamodelGenericBeansRepository beansRepository)
	{
		this.beansRepository = beansRepository;
	}
	
	/**
	 * Sets {@link MetamodelObjectTypes} already injected in this object
	 * @param objectTypes instance of {@link MetamodelObjectTypes}
	 */
	public void setObjectTypes(MetamodelObjectTypes objectTypes)
	{
		this.objectTypes = objectTypes;
	}
	
	/* (non-Javadoc)
	 * @see com.lanrira.studio.core.repository.model.IModelBeansFactory#createObject(com.lanrira.studio.core.metamodel.IMetamodelObject)
	 */
	public IModelObjectControl createObject(IMetamodelObject type)
	{
		// The type info is looked up once from the starting object's type and reused for every
		// ancestor, so each candidate bean name keeps the starting object's element name and only
		// the object name part changes while walking up.
		MetamodelObjectTypeInfo typeInfo = this.objectTypes.getTypeInfo(type.getObjectType());
		
		// Walks from the object up through its parents and returns the first bean found, so a bean
		// named after the object itself wins over one named after an ancestor. Returns null when
		// no object in the chain has a bean.
		IMetamodelObject currentObject = type;
		//TODO: Check if this circular reference hasn't to be handled better  
		while(currentObject != null)
		{
			Object result = this.beansRepository.getBean(this.getBeanName(currentObject, typeInfo));
			if(result != null)
			{
				// The bean is cast without a check; a bean stored under this name that is not an
				// IModelObjectControl throws ClassCastException.
				return (IModelObjectControl)result;
			}
			currentObject = currentObject.getParent();
		}
		return null;  
	}
	
	/**
	 * Given an {@link IMetamodelObject} and a {@link MetamodelObjectTypeInfo}, search 
	 * for the corresponding bean name defined by these two parameters
	 * @param type an {@link IMetamodelObject}
	 * @param typeInfo an instance of {@link MetamodelObjectTypeInfo}
	 * @return a String representing the bean name or null if it couldn't be found
	 */
	protected String findBeanName(IMetamodelObject type, MetamodelObjectTypeInfo typeInfo)
	{
		String beanName = null;
		//TODO: Check if this circular reference hasn't to be handled better  
		IMetamodelObject currentObject = type;
		// Same parent walk as createObject, but asks hasBean instead of fetching the bean, and
		// returns the name that matched.
		while(currentObject != null)
		{
			beanName = this.getBeanName(currentObject, typeInfo);
			if(this.beansRepository.hasBean(beanName))
			{
				return beanName;
			}
			currentObject = currentObject.getParent();
		}
		return null;
	}
	
	/**
	 * Create the bean name give an {@link IMetamodelObject} and a 
	 * {@link MetamodelObjectTypeInfo}
	 * @param type an {@link IMetamodelObject}
	 * @param typeInfo an instance of {@link MetamodelObjectTypeInfo}
	 * @return a String representing the bean name
	 */
	protected String getBeanName(IMetamodelObject type, MetamodelObjectTypeInfo typeInfo)
	{
		// Example: element name "entity" and object name "Order" give "entity:Order/instance".
		// String.valueOf turns a null element name into "null".
		return new StringBuilder(String.valueOf(typeInfo.getElementName())).append(TYPE_NAME_SEPARATOR).append(type.getName())
			.append(PATH_SEPARATOR).append(INSTANCE).toString();
	}
	
}
