package com.lanrira.studio.analysis.xml;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Receives the output of a metamodel XSLT as SAX events and turns it into model objects of the
 * analyzed resource. The output vocabulary (the root and any other element are ignored):
 * <pre>
 * &lt;component type="component-type" name="short-name" [path="path"]/&gt;
 * &lt;association type="association-type"
 *     from-type="component-type" from="short-name" [from-path="path"]
 *     to-type="component-type" to="short-name" [to-path="path"]/&gt;
 * </pre>
 * A missing path is the resource's full name followed by the component type's path separator,
 * so names are local to the analyzed file. "from" is the associated component and "to" the
 * containing or used one. Each object gets the source offset of the input node that the XSLT
 * was processing when it wrote the element, when positions are calculated.
 */
public class ModelSaxAnalyzer extends DefaultHandler {
	public static final String ELEMENT_COMPONENT = "component";
	public static final String ELEMENT_ASSOCIATION = "association";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_PATH = "path";
	public static final String ATTR_FROM = "from";
	public static final String ATTR_TO = "to";
	public static final String SUFFIX_TYPE = "-type";
	public static final String SUFFIX_PATH = "-path";

	private final transient Log logger = LogFactory.getLog(getClass());
	private IMetamodelRepository metamodelRepository = null;
	// set when positions are calculated; it hands over one offset per output element
	private XmlPositionResolver positionResolver = null;
	// the resource being analyzed
	private IResource resource = null;

	public void setMetamodelRepository( IMetamodelRepository metamodelRepository ) {
		this.metamodelRepository = metamodelRepository;
	}

	public void setPositionResolver( XmlPositionResolver positionResolver ) {
		this.positionResolver = positionResolver;
	}

	/**
	 * notifies that the next transform output belongs to the given resource
	 */
	public void prepareToAnalyze( IResource resource ) {
		this.resource = resource;
	}

	@Override
	public void startElement( String uri, String localName, String qName, Attributes attributes ) {
		// the tracer posts one offset per output element, so one is taken for every element,
		// but only when posted: an element the tracer could not locate must not block
		int offset = -1;
		if( positionResolver != null && positionResolver.isElementOffsetPending() ) {
			offset = positionResolver.retrieveElementOffset();
		}
		String elementName = ( localName != null && localName.length() > 0 ) ? localName : qName;
		if( ELEMENT_COMPONENT.equals( elementName ) ) {
			createComponent( attributes, offset );
		} else if( ELEMENT_ASSOCIATION.equals( elementName ) ) {
			createAssociation( attributes, offset );
		}
	}

	private void createComponent( Attributes attributes, int offset ) {
		IComponentType type = getComponentType( attributes.getValue( ATTR_TYPE ) );
		String name = attributes.getValue( ATTR_NAME );
		if( type == null || name == null ) {
			logger.warn( "Skipping component without valid type or name in: " + resource.getFullName() );
		} else {
			String path = getPath( type, attributes.getValue( ATTR_PATH ) );
			type.provideOwnedComponent( name, path, resource, ( offset >= 0 ) ? offset : 0 );
		}
	}

	private void createAssociation( Attributes attributes, int offset ) {
		String typeName = attributes.getValue( ATTR_TYPE );
		IAssociationType type = ( typeName == null ) ? null :
				(IAssociationType) metamodelRepository.getObject( MetamodelObjectTypeEnum.AssociationType, typeName );
		IComponent from = getRelatedComponent( attributes, ATTR_FROM );
		IComponent to = getRelatedComponent( attributes, ATTR_TO );
		if( type == null || from == null || to == null ) {
			logger.warn( "Skipping association without valid type or ends (" + typeName + ") in: " + resource.getFullName() );
		} else {
			TempAssociation association = new TempAssociation( type );
			association.setFromComponent( from );
			association.setToComponent( to );
			association.setSourceResource( resource );
			association.setSourceStartPosition( offset );
			association.materialize();
		}
	}

	/**
	 * finds or creates the component named by the attributes with the given prefix ("from"/"to")
	 */
	private IComponent getRelatedComponent( Attributes attributes, String prefix ) {
		IComponent result = null;
		IComponentType type = getComponentType( attributes.getValue( prefix + SUFFIX_TYPE ) );
		String name = attributes.getValue( prefix );
		if( type != null && name != null ) {
			result = type.provideRelatedComponent( name, getPath( type, attributes.getValue( prefix + SUFFIX_PATH ) ) );
		}
		return result;
	}

	private IComponentType getComponentType( String typeName ) {
		IComponentType result = null;
		if( typeName != null ) {
			result = (IComponentType) metamodelRepository.getObject( MetamodelObjectTypeEnum.ComponentType, typeName );
			if( result == null ) {
				logger.warn( "Unknown component type in XSLT output: " + typeName );
			}
		}
		return result;
	}

	/**
	 * the given path, or the resource's full name with the type's separator when none is given
	 */
	private String getPath( IComponentType type, String path ) {
		String result = path;
		if( result == null ) {
			String separator = type.getPathSeparator();
			result = resource.getFullName() + ( ( separator != null ) ? separator : "" );
		}
		return result;
	}
}
