package com.lanrira.studio.analysis.eclipse.jdt;

import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.ILocatableModelObjectControl;
import com.lanrira.studio.core.model.IResource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * Handle the logic of a JDT AST Visitor of lanriRa Code Studio.
 * 
 * <p/>
 * There is little logic in this that is tied to JDT.
 * 
 * <p/>
 * The responsibility of the logic of the setting of source positions is in this
 * class, rather than adding a JDT-related base class to IModelObjectControl.
 * 
 */
public class LanriraAstVisitor extends ASTVisitor {

    /** The current component factory. */
    private IJdtComponentProvider componentFactory = null;

    /** The currently visited AST node's resource. */
    private IResource currentResource = null;

    /** The current compilation unit. */
    private CompilationUnit currentCompilationUnit = null;

    /** We report progress to it. */
    private IProgressMonitor progressMonitor = null;

    /**
     * @return the current component factory.
     */
    protected IJdtComponentProvider getComponentFactory() {
        return componentFactory;
    }

    /**
     * Set the current component factory.
     * 
     * @param componentFactory
     *            the component factory
     */
    public void setComponentFactory(final IJdtComponentProvider componentFactory) {
        this.componentFactory = componentFactory;
    }

    /**
     * Set the currently visited AST node's resource.
     * 
     * @param currentResource
     *            the resource being visited.
     */
    public void setCurrentResource(final IResource currentResource) {
        this.currentResource = currentResource;
    }

    /**
     * Start a run of AST Visitor.
     * 
     * @param monitor
     *            the progress monitor.
     */
    public void startVisit(final IProgressMonitor monitor) {
        // Resets the resource and compilation unit, so setCurrentResource must be called after
        // this and before any component is created.
        this.progressMonitor = monitor;
        this.currentResource = null;
        this.currentCompilationUnit = null;
    }

    /**
     * Finish a run of the AST Visitor.
     */
    public void finishVisit() {
        this.progressMonitor = null;
    }

    @Override
    public void postVisit(final ASTNode node) {
        // Reports zero work units per node. The monitor must have been set by startVisit, because
        // finishVisit sets it to null.
        progressMonitor.worked(0);
        super.postVisit(node);
    }

    @Override
    public boolean visit(final CompilationUnit node) {
        // Follow a similar logic for the current resource and
        // currentCompilationUnit
        this.currentCompilationUnit = node;
        // The unit is kept for computing line numbers; the inherited visit returns true, so child
        // nodes are still visited.
        return super.visit(node);
    }

    /**
     * Obtain a related existing component, if any.
     * 
     * @param typeName
     *            the expected type
     * @param fullName
     *            the expected full name
     * @return a related component, if any.
     */
    protected IComponent getRelatedComponent(final String typeName,
            final String fullName) {
        // Unlike createComponent, this neither ties the component to the current resource nor
        // records a source location.
        final IComponent result = getComponentFactory().provideRelatedComponent(
                typeName, fullName);
        return result;
    }

    /**
     * Obtain a related existing component, if any.
     * 
     * @param typeName
     *            the expected type
     * @param shortName
     *            the expected short name
     * @param path
     *            the expected path
     * @return a related component, if any.
     */
    protected IComponent getRelatedComponent(final String typeName,
            final String shortName, final String path) {
        final IComponent result = getComponentFactory().provideRelatedComponent(
                typeName, shortName, path);
        return result;
    }

    /**
     * Provide a component owned by a resource.
     * 
     * @param typeName
     *            the type of component that has to be created.
     * @param fullName
     *            the full name of the component that has to be created.
     * @param node
     *            the ASTNode where the component was created.
     * @return an existing or a newly created component which will be associated
     *         with the resource being analyzed.
     */
    protected IComponentControl createComponent(final String typeName,
            final String fullName, final ASTNode node) {
        // Owned components require a current resource; the returned component gets the node's
        // source range.
        assert (currentResource != null);
        final IComponentControl result = getComponentFactory().provideOwnedComponent(
                typeName, fullName, currentResource);
        updateSourceLocation(result, node);
        return result;
    }

    /**
     * Provide a component owned by a resource.
     * 
     * @param typeName
     *            the type of component that has to be created.
     * @param shortName
     *            the short name of the component that has to be created.
     * @param path
     *            the path of the component that has to be created.
     * @param node
     *            the ASTNode where the component was created.
     * @return an existing or a newly created component which will be associated
     *         with the resource being analyzed.
     */
    protected IComponentControl createComponent(final String typeName,
            final String shortName, final String path, final ASTNode node) {
        assert (currentResource != null);
        final IComponentControl result = getComponentFactory().provideOwnedComponent(
                typeName, shortName, path, currentResource);
        updateSourceLocation(result, node);
        return result;
    }

    /**
     * Provide an association depncency between two components (which might have
     * been previously selected from the existing components).
     * 
     * @param typeName
     *            the type of association.
     * @param fromComponent
     *            the source of the association.
     * @param toComponent
     *            the target of the association.
     * @param node
     *            an AST node to lookup the location of
     * @return an association which is chosen for being owned by a the current
     *         resource being visited.
     */
    protected IAssociationControl createAssociation(final String typeName,
            final IComponent fromComponent, final IComponent toComponent,
            final ASTNode node) {
        // No resource check here; currentResource is passed to the provider as is, even when null.
        final IAssociationControl result = getComponentFactory().provideAssociation(
                typeName, fromComponent, toComponent, currentResource);
        updateSourceLocation(result, node);
        return result;
    }

    /**
     * Set the source location of a model object which is associated with an AST
     * node.
     * 
     * @param result
     *            the IModelObject
     * @param node
     *            the AST node
     */
    private void updateSourceLocation(final ILocatableModelObjectControl result, 
            final ASTNode node) {
        if (result != null && node != null) {
            final int startPosition = node.getStartPosition();
            // The end is exclusive: start 120 with length 15 gives end 135.
            final int endPosition = startPosition + node.getLength();
            // TODO: Sometimes the current compilation unit is not set. I hope
            // that it does not cause problems inside it.
            int lineNumber = 0;

            result.setSourceStartPosition(startPosition);
            result.setSourceEndPosition(endPosition);

            // lineNumber is still 0 at this point, so the line always comes from the compilation
            // unit, if one was visited.
            if (lineNumber <= 0 && currentCompilationUnit != null) {
                // Check to set line number
                lineNumber = currentCompilationUnit.getLineNumber(startPosition);
            }

            // Only positive line numbers are stored; without a compilation unit, or when the
            // position has no line, the property is left unset.
            if (lineNumber > 0) {
                result.setProperty("lineNumber",
                        lineNumber);
            }
        }
    }

    /**
     * Get the current visiting resource.
     * 
     * @return the current visiting resource.
     */
    protected IResource getCurrentResource() {
        return currentResource;
    }

}
