package com.lanrira.studio.tools.navigator.model.pdt;

import com.lanrira.studio.analysis.eclipse.pdt.IPdtComponentProvider;
import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.ISearchPath;
import com.lanrira.studio.core.model.TypeMatch;
import com.lanrira.studio.core.system.ILateInitializer;
import com.lanrira.studio.core.utils.UniqueList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The type caches stay null until performLateInitialization runs. Every lookup below dereferences
 * them, so nothing may be called before that.
 */
public class VirtualResolver implements IVirtualResolver, ILateInitializer
{
	private final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Component types cache
	 * 
	 * @category Component types
	 */
	private ComponentTypeCache componentType;
			
	/**
	 * Association types cache
	 * 
	 * @category Association types
	 */
	private AssociationTypeCache associationType;
		
	
	@SuppressWarnings("unused")
	private class ComponentTypeCache
	{
		private final IComponentType classComponent = IPdtComponentProvider.ComponentType.Class.getMetamodelObject();
		
		private final IComponentType interfaceComponent = IPdtComponentProvider.ComponentType.Interface.getMetamodelObject();
		
		private final IComponentType typeComponent = IPdtComponentProvider.ComponentType.Type.getMetamodelObject();

		private final IComponentType typeMemberComponent = IPdtComponentProvider.ComponentType.TypeMember.getMetamodelObject();

	}
	
	
	@SuppressWarnings("unused")
	private class AssociationTypeCache
	{
		private final IAssociationType classExtendsClass = IPdtComponentProvider.AssociationType.ClassExtendsClass.getMetamodelObject();
	
		private final IAssociationType interfaceExtendsInterface = IPdtComponentProvider.AssociationType.InterfaceExtendsInterface.getMetamodelObject();
		
		private final IAssociationType typeMemberInType = IPdtComponentProvider.AssociationType.TypeMemberInType.getMetamodelObject();
	}
	
	/**
	 * @see com.lanrira.studio.core.system.ILateInitializer#performLateInitialization()
	 */
	public void performLateInitialization()
	{
		// fill the type caches
		componentType = new ComponentTypeCache();
		associationType = new AssociationTypeCache();
	}

	/**
	 * Returns null, not an empty list, when nothing resolves. Callers check for null.
	 */
	public List<IComponent> resolveVirtualToReals(IAssociation association, IComponent toComponent)
	{
		List<IComponent> result = null;
		
		// Precondition: toComponent must be virtual.
		assert toComponent.getDeclarationStatus() == IComponent.DeclarationStatus.Virtual;
		
		// get the real components that this virtual component represents
		List<IComponent> realComponents = findRealComponentsForVirtual(toComponent);
		if (realComponents != null && !realComponents.isEmpty())
		{
			// filter them according to search path
			ISearchPath searchPath = association.getSearchPath();
			if (searchPath != null)
			{
				result = searchPath.filterComponents(realComponents);				
			}
			else
			{
				result = realComponents;
			}
		}

		// declared type member support:
		if ((result == null || result.isEmpty()) && isTypeMember(toComponent))
		{
			// Falls back to finding the member through the real containing types and their bases.
			result = resolveVirtualTypeMember(association, toComponent);
		}
		
		return result;
	}
	
	/**
	 * We need to handle the case where virtual member does not have a real component of the same type, 
	 * but should be resolved to a real version in the base type. We do this in separate phases.
	 * TODO should consider making this behavior generic, but still relating to the rules that create virtuals 
	 * in the first place
	 */
	private List<IComponent> resolveVirtualTypeMember(IAssociation association, IComponent virtualTypeMember)
	{
		List<IComponent> result = null;
		
		// get all the matching real containing types
		List<IComponent> containingRealTypes = findRealTypesByMemberPath(virtualTypeMember);
		if (containingRealTypes != null)
		{
			ISearchPath searchPath = association.getSearchPath();
			if (searchPath != null)
			{
				containingRealTypes = searchPath.filterComponents(containingRealTypes);				
			}
			
			if (containingRealTypes.size() > 0)
			{
				// now, find all the real members in the hierarchy of these containing types
				// note: in this case, there might be ambiguity, hence we need to find all the real implementations, not just one
				List<IComponent> realMembers = new UniqueList();
				for (IComponent realType : containingRealTypes)
				{
					findRealMembersInTypeHierarchy(realType, virtualTypeMember.getName(), virtualTypeMember.getComponentType(), realMembers);
				}
				
				if (realMembers.size() > 0)
				{
					result = realMembers;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Each branch stops at the first type that holds the member itself. Otherwise it climbs only
	 * through base types that are virtual; extends associations that point straight at a real type
	 * are not followed. This calls resolveVirtualToReals, which can call back here, so the two
	 * recurse into each other.
	 */
	private void findRealMembersInTypeHierarchy(IComponent realType, String memberName, IComponentType memberType, List<IComponent> realMembers)
	{
		// look for a direct implementation of this member in the real type
		IComponent realMember = findRealMemberInType(realType, memberName, memberType);
		if (realMember != null)
		{
			realMembers.add(realMember);
		}
		else	// not found in current type, so go higher in hierarchy
		{
			// Null for types other than Class or Interface; this branch then ends without a match.
			List<IAssociation> extendsAssociations = findExtendsAssociationsForType(realType);
			if (extendsAssociations != null && !extendsAssociations.isEmpty())
			{				
				for (IAssociation extendsAssociation : extendsAssociations)
				{
					IComponent toComponent = extendsAssociation.getToComponent();
					if (toComponent.getDeclarationStatus() == IComponent.DeclarationStatus.Virtual)
					{
						// resolve the base type into real types
						List<IComponent> realToComponents = resolveVirtualToReals(extendsAssociation, toComponent);
						if (realToComponents != null && !realToComponents.isEmpty())
						{
							for (IComponent realToComponent : realToComponents)
							{
								assert realToComponent.getDeclarationStatus() == IComponent.DeclarationStatus.Real;

								findRealMembersInTypeHierarchy(realToComponent, memberName, memberType, realMembers);
							}
						}
					}
				}
			}									
		}
	}

	/**
	 * Given a type (Class or Interface), return the outbound associations this type has to other types
	 * based on the extends association. Note that for Class the extends association is a singleton, and in the case of Interfaces it can have multiple
	 * values. If the type is not recognized, the method will return null
	 */
	private List<IAssociation> findExtendsAssociationsForType(IComponent typeComponent)
	{
		List<IAssociation> result = null;
		
		// get the type of extends that should exist when connecting this type to a base type
		IAssociationType associationType = null;
		associationType = getExtendsAssociationType(typeComponent);

		// retrieve all the extends associations
		if (associationType != null)
		{
			result = typeComponent.getAssociations(AssociationDirection.Outbound, associationType);			
		}
		
		return result;
	}

	private IAssociationType getExtendsAssociationType(IComponent typeComponent)
	{
		IAssociationType result = null;
		
		IComponentType typeComponentType = typeComponent.getComponentType();
		// Compared by identity against the cached metamodel objects. Only Class and Interface have
		// an extends association; any other type gets null plus a warning.
		if (typeComponentType == componentType.classComponent)
		{
			result = associationType.classExtendsClass; 
		}
		else if (typeComponentType == componentType.interfaceComponent)
		{
			result = associationType.interfaceExtendsInterface;
		}
		else	// unknown type, no extends association can be determined
		{
			logger.warn("Unrecognized type found (" + typeComponentType.getName() + "), cannot search for associations");
		}
		
		return result;
	}

	/**
	 * The key alone can match members of several same-named types. The outbound TypeMemberInType
	 * association then pins the member to this exact type. Example: type "Foo" and member "bar"
	 * give the key (memberType, "bar", "Foo::").
	 */
	private IComponent findRealMemberInType(IComponent type, String memberShortName, IComponentType memberType)
	{
		IComponent result = null;
		
		// generate path from type component
		String path = converyTypeComopnentToMemberPath(type);
		
		ComponentKey key = new ComponentKey(memberType, memberShortName, path);
		key.setDeclarationStatus(IComponent.DeclarationStatus.Real);
		
		// look for all matching ones
		List<IComponent> matchingMembers = key.retreiveComponents();
		if (matchingMembers != null)
		{		
			// filter the ones that are really contained in the type being searched
			for (IComponent member : matchingMembers)
			{
				List<IAssociation> containedAssociations = member.getAssociations(AssociationDirection.Outbound, associationType.typeMemberInType);
				if (containedAssociations != null)
				{
					for (IAssociation containedAssociation : containedAssociations)
					{
						// Matched by id, so a member found under a same-named type elsewhere does
						// not count.
						if (containedAssociation.getToComponent().getId() == type.getId())
						{
							// we found the real member!
							result = member;
							break;
						}
					}
				}
				
				if (result != null)
				{
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Return the path (prefix) for a type member based on the path of its containing type. Needed for searching or 
	 * creating type members when we know their containing type and their short name
	 */
	private String converyTypeComopnentToMemberPath(IComponent typeComponent)
	{
		// Example: "Foo" gives "Foo::". convertMemberComponentToTypeFullName reverses this.
		return typeComponent.getFullName() + "::";
	}

	/**
	 * Given a type member component, get the real containing type components
	 */
	private List<IComponent> findRealTypesByMemberPath(IComponent typeMemberComponent)
	{
		List<IComponent> result = null;
		
		// from the type member's path we should be able to generate the containing type's full name
		String typeFullName = convertMemberComponentToTypeFullName(typeMemberComponent);
		
		// Several real types may share one full name; all of them are returned.
		ComponentKey key = new ComponentKey(componentType.typeComponent, typeFullName);
		key.setDeclarationStatus(IComponent.DeclarationStatus.Real);

		// retrieve all real types with this name (there might be more than one)
		result = key.retreiveComponents();
		
		return result;
	}
	
	/**
	 * Every type member can yield a containing type via the path, so we convert it to the type name
	 */
	private String convertMemberComponentToTypeFullName(IComponent typeMemberComponent)
	{
		// we simply remove the path suffix as it equals to the type's fullname
		return StringUtils.removeEnd(typeMemberComponent.getPath(), "::");
	}

	/**
	 * Checks whether component is a type member
	 */
	private boolean isTypeMember(IComponent component)
	{
		// verify the type
		boolean result = TypeMatch.EqualOrBelow.matchTypes(componentType.typeMemberComponent, component.getType());
		return result;
	}

	private List<IComponent> findRealComponentsForVirtual(IComponent virtualComponent)
	{
		List<IComponent> result = null;
		
		ComponentKey key = new ComponentKey(virtualComponent.getComponentType(), virtualComponent.getName(), virtualComponent.getPath());
		key.setDeclarationStatus(IComponent.DeclarationStatus.Real);
		
		result = key.retreiveComponents();

		return result;
	}

	public List<IAssociation> findExtraInboundAssociationsForReal(IComponent realComponent)
	{
		List<IAssociation> result = null;
		
		result = findExtraAssociationsForGeneralRealComponent(realComponent);

		// this is merely to handle the special situation of type members that are overridden in sub-class. We here need to check if there are 
		// "extra" associations from the virtual sub-class member that would resolve to the real base class member
		if (isTypeMember(realComponent))
		{
			// The overrides' inbound associations are appended to whatever the general lookup
			// returned.
			result = findExtraAssociationsForRealTypeMember(realComponent, result);
		}

		return result;
	}
	
	private List<IAssociation> findExtraAssociationsForGeneralRealComponent(IComponent realComponent)
	{
		List<IAssociation> result = null; 
		
		// get the virtual component sibling (generally somewhere outside the sourceresource)
		IComponent virtualComponent = findExactVirtualComponentForReal(realComponent);
		if (virtualComponent != null)
		{
			// get the inbound associations of this virtual component
			List<IAssociation> virtualInboundAssociations = virtualComponent.getAssociations(AssociationDirection.Inbound);
						
			if (virtualInboundAssociations != null && !virtualInboundAssociations.isEmpty())
			{
				// if virtual's inbound associations should be count as real. Since we already filter these association for all the real counterparts,
				// it would be "extra" as long as we have one among the real bunch
				int brothers = countRealBrothers(realComponent);
				// A count of one means this real is the only real with its key, so every inbound
				// association of the virtual twin belongs to it. With several reals, or none, each
				// association is assigned by its search path instead.
				if (brothers == 1)
				{
					result = virtualInboundAssociations;
				}
				else	// this is messier, we need to assign these virtual inbound associations according to the search path
				{
					result = filterAssociationsBySearchPath(virtualInboundAssociations, realComponent);
				}
			}
		}

		return result;
	}
	
	private List<IAssociation> findExtraAssociationsForRealTypeMember(IComponent realComponent, List<IAssociation> result)
	{
		List<IComponent> virtualOverrides = findVirtualOverrides(realComponent);
		if (virtualOverrides != null)
		{
			if (result == null)
			{
				// A list is created only when the general lookup found nothing.
				result = new ArrayList(virtualOverrides.size());
			}
			
			for (IComponent virtualOverrideComponent : virtualOverrides)
			{
				assert virtualOverrideComponent.getDeclarationStatus() == IComponent.DeclarationStatus.Virtual;
				
				List<IAssociation> associations = virtualOverrideComponent.getAssociations(AssociationDirection.Inbound);
				result.addAll(associations);
			}
		}
		
		return result;
	}
	
	private List<IAssociation> filterAssociationsBySearchPath(List<IAssociation> associations, IComponent realComponent)
	{
		List<IAssociation> result = null;
		
		IResource sourceResource = realComponent.getSourceResource();
		if (sourceResource != null)
		{
			// extra association is a candidate if the real component's source is inside its search path
			result = new ArrayList(associations.size());
			String fullName = sourceResource.getFullName();
			for (IAssociation association : associations)
			{
				ISearchPath searchPath = association.getSearchPath();
				if (searchPath != null)
				{
					// Only a positive score keeps an association. Associations without a search
					// path are dropped here.
					int score = searchPath.getResourceScore(fullName);
					if (score > 0)
					{
						result.add(association);
					}
				}
			}			
		}
		else
		{
			// No resource means no path to score against, so null is returned.
			logger.warn("Found a real component with no resource: " + realComponent);
		}
				
		return result;
	}
	
	private int countRealBrothers(IComponent realComponent)
	{
		int result = 0;
		
		ComponentKey key = new ComponentKey(realComponent.getComponentType(), realComponent.getName(), realComponent.getPath());
		key.setDeclarationStatus(IComponent.DeclarationStatus.Real);
		
		result = key.retreiveModelObjectsCount();
		
		return result;
	}
	
	private IComponent findExactVirtualComponentForReal(IComponent realComponent)
	{
		IComponent result = null;
		
		ComponentKey key = new ComponentKey(realComponent.getComponentType(), realComponent.getName(), realComponent.getPath());
		key.setDeclarationStatus(IComponent.DeclarationStatus.Virtual);
		
		// match virtual components of an equal, parent or child type rather than only the exact type
		key.setTypeMatch(TypeMatch.EqualOrAboveOrBelow);
		
		result = key.retreiveComponent();
		
		return result;
	}
	
	/**
	 * Null when the containing type cannot be found or is neither Class nor Interface. Otherwise
	 * the returned list may be empty.
	 */
	private List<IComponent> findVirtualOverrides(IComponent realTypeMemberComponent)
	{
		List<IComponent> result = null;
		
		// before we continue, we first need to recognize the containing type for this real one. This should be a 
		// TypeMemberInType association to a type component which should be either Class or Interface
		IComponent containingType = findContainingType(realTypeMemberComponent);
		if (containingType == null)
		{
			logger.warn("Failed to find containing type for: " + realTypeMemberComponent);
		}
		else
		{
			// Based on the containing type component, find the type of association to base type (extends) that should lead to the virtual overrides
			IAssociationType extendsAssociationType = getExtendsAssociationType(containingType);
			if (extendsAssociationType != null)
			{					
				result = new UniqueList();
				findVirtualOverridesInTypeHierarchy(realTypeMemberComponent.getName(), realTypeMemberComponent.getComponentType(), containingType, extendsAssociationType, result);				
			}
		}
		
		return result;
	}

	/**
	 * This walks down, not up: the inbound extends associations of the current type's virtual twin
	 * lead to subtypes. A subtype that holds a real member of the same name ends its branch, so
	 * its own subtypes are never visited.
	 */
	private void findVirtualOverridesInTypeHierarchy(String memberShortName, IComponentType memberType, IComponent currentType, IAssociationType extendsAssociationType, List<IComponent> result)
	{
		assert currentType.getDeclarationStatus() == IComponent.DeclarationStatus.Real;
		
		// find the virtual version of this real type
		IComponent virtualComponent = findExactVirtualComponentForReal(currentType);
		if (virtualComponent != null)
		{
			assert extendsAssociationType != null;

			// this virtual type should have an extenders associations
			List<IAssociation> extendersAssociations = virtualComponent.getAssociations(AssociationDirection.Inbound, extendsAssociationType);
			if (extendersAssociations != null)
			{
				for (IAssociation extenderAssociation : extendersAssociations)
				{
					assert virtualComponent == extenderAssociation.getToComponent(); 
					
					// resolve the association to the real source component. This is because we cannot be sure that the sub-type is actually 
					// extending the right base type. For example, it might be extending another (virtual) class which had the 
					// same name but in a different path. So we need to check to see this does belong to our hierarchy
					List<IComponent> resolvedReals = resolveVirtualToReals(extenderAssociation, virtualComponent);
					if (resolvedReals != null)
					{
						// The virtual base may stand for several same-named reals in different
						// paths. A subtype is kept only when its extends association resolves to
						// this exact real type.
						if (resolvedReals.contains(currentType))
						{
							// look for the member in the sub-type; if it has no real one, take its virtual version
							IComponent subType = extenderAssociation.getFromComponent();
							// This overload takes the name first and looks only at members
							// attached to the type through inbound TypeMemberInType associations.
							// The type-first overload instead searches by key and real status. The
							// two differ only in argument order, so swapping arguments silently
							// picks the other one.
							IComponent subTypeMember = findRealMemberInType(memberShortName, memberType, subType);
							if (subTypeMember == null)	// not found, so go deeper in hierarchy
							{
								subTypeMember = findVirtualMemberInType(memberShortName, memberType, subType);
								if (subTypeMember != null)
								{
									result.add(subTypeMember);
								}
								
								// continue hierarchy
								findVirtualOverridesInTypeHierarchy(memberShortName, memberType, subType, extendsAssociationType, result);
							}																
						}
					}
				}
			}
		}
	}
	
	private IComponent findVirtualMemberInType(String memberShortName, IComponentType memberType, IComponent typeComponent)
	{
		IComponent result = null;
		
		// generate path from type component
		String path = converyTypeComopnentToMemberPath(typeComponent);
		
		// Unlike the real lookups, no declaration status is set on this key.
		ComponentKey key = new ComponentKey(memberType, memberShortName, path);
		
		result = key.retreiveComponent();
		
		return result;
	}
	
	private IComponent findRealMemberInType(String memberShortName, IComponentType memberType, IComponent typeComponent)
	{
		IComponent result = null;
		
		List<IAssociation> associations = typeComponent.getAssociations(AssociationDirection.Inbound, associationType.typeMemberInType);
		if (associations != null)
		{
			for (IAssociation association : associations)
			{
				IComponent containedComponent = association.getFromComponent();
				if (containedComponent.getName().equals(memberShortName))
				{
					// Identity comparison, so a member whose type is a subtype of memberType does
					// not match.
					if (containedComponent.getComponentType() == memberType)
					{
						result = containedComponent;
						break;
					}
				}
			}
		}
		
		return result;
	}

	private IComponent findContainingType(IComponent typeMember)
	{
		IComponent result = null;
		
		List<IAssociation> containedIn = typeMember.getAssociations(AssociationDirection.Outbound, associationType.typeMemberInType);
		// Exactly one containment association is required; zero or several give null and a
		// warning.
		if (containedIn != null && containedIn.size() == 1)
		{
			result = containedIn.get(0).getToComponent();
		}
		else
		{
			logger.warn("Found incorrect number of contained associations for member: " + typeMember);
		}
		
		return result;
	}

	public ComponentKey generateVirtualContainmentKey(IComponent component)
	{
		ComponentKey result = null;
		
		// if this is a matching type component for a type member (e.g. Function), we need to create the parent type (e.g. Class)
		if (isTypeMember(component))
		{
			// get the containing type full name from the member path
			String typeFullname = convertMemberComponentToTypeFullName(component);
			// Member case: path "Foo::" gives a key for type "Foo".
			result = new ComponentKey(componentType.typeComponent, typeFullname);
		}
		else	// left with type, so we need to create the type member (and it does not have a short name)
		{
			// generate path from type component
			String path = converyTypeComopnentToMemberPath(component);
			
			// Type case: the member key has no short name, only the "Foo::" path.
			result = new ComponentKey(componentType.typeMemberComponent, null, path);
		}
		
		// Keys built here always describe virtual components.
		result.setDeclarationStatus(IComponent.DeclarationStatus.Virtual);
		
		return result;
	}
}
