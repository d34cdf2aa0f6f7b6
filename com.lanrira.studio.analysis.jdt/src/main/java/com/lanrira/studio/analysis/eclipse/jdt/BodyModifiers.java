/*
 * Reads the modifier keywords of a JDT body declaration into four nullable fields, where null
 * means the keyword was not written. The getters turn null into "default" or false for callers
 * that want a plain answer. populateCustomProperties instead copies only the fields that were set
 * onto a component. The no-argument constructor leaves every field unset, and setAccessModifier
 * can fill the access value afterwards.
 */
package com.lanrira.studio.analysis.eclipse.jdt;

import com.lanrira.studio.core.model.IComponentControl;

import java.util.List;

import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.Modifier;

/**
 * Manages the modifiers that can be used by the type and method bodies analysis.
 */
public class BodyModifiers
{
    /**
     * Holds the keyword text of the last private, protected or public modifier seen, or null when
     * none was written.
     */
    private String  accessModifier    = null;
    /**
     * These flags are Boolean so that null can mean absent; the code here only ever sets them to
     * true, never to false.
     */
    private Boolean finalModifier     = null;
    private Boolean abstractModifier  = null;
    private Boolean staticModifier    = null;

    public BodyModifiers()
    {
    }
    public BodyModifiers(BodyDeclaration refBody)
    {
        // The list mixes keyword modifiers with annotations, so each entry must pass isModifier
        // before the cast to Modifier below.
        List<IExtendedModifier> modifiers = refBody.modifiers();
        
        for (IExtendedModifier curr : modifiers)
        {
            if (curr.isModifier())
            {
                addModifier((Modifier)curr);
            }
        }
    }
    /**
     * Each Modifier node carries one keyword, so at most one branch matches. Keywords such as
     * synchronized, native or transient fall through and are ignored. If several access keywords
     * appear, the last one wins.
     */
    private void addModifier(Modifier refModifier)
    {
        if (refModifier.isAbstract())
        {
            abstractModifier = true;
        }
        else if (refModifier.isFinal())
        {
            finalModifier = true;
        }
        else if (refModifier.isPrivate() || refModifier.isProtected() || refModifier.isPublic())
        {
            accessModifier = refModifier.getKeyword().toString();
        }
        else if (refModifier.isStatic())
        {
            staticModifier = true;
        }
        
        // other modifiers are not handled by this method
    }

    public String getAccessModifier()
    {
        // For a body with no access keyword this returns "default", the same text as
        // PROPERTY_ACCESS_VALUE_DEFAULT.
        return (accessModifier == null)?"default":accessModifier;
    }
    public void setAccessModifier(String value)
    {
        accessModifier = value;
    }
    /**
     * This separates an explicit access keyword from package access, because getAccessModifier
     * never returns null.
     */
    public boolean hasAccessModifier()
    {
        return (accessModifier != null);
    }
    
    public boolean isFinalModifier()
    {
        return (finalModifier == null)?false:finalModifier;
    }
    
    public boolean isAbstractModifier()
    {
        return (abstractModifier == null)?false:abstractModifier;
    }

    public boolean isStaticModifier()
    {
        return (staticModifier == null)?false:staticModifier;
    }

    /**
     * Writes only the values that were set, so absent keywords produce no property rather than
     * false or "default". For example, "public static" yields access "public" and static true, and
     * no abstract or final properties.
     */
    public void populateCustomProperties(IComponentControl refComponent)
    {
        if (accessModifier != null)
        {
            refComponent.setProperty(IJdtComponentProvider.PROPERTY_ACCESS, accessModifier);
        }
        if (staticModifier != null)
        {
            refComponent.setProperty(IJdtComponentProvider.PROPERTY_STATIC, staticModifier);
        }
        if (abstractModifier != null)
        {
            refComponent.setProperty(IJdtComponentProvider.PROPERTY_ABSTRACT, abstractModifier);
        }
        if (finalModifier != null)
        {
            refComponent.setProperty(IJdtComponentProvider.PROPERTY_FINAL, finalModifier);
        }
    }
}
