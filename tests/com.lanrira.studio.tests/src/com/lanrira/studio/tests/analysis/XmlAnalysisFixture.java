/*
 * Helpers for the analysis tests. They create a fresh workspace project and write files into it.
 * Those files are run through the main context's ResourceAnalyzer in a fixed order:
 * initiateAnalysis, then one processResource per file, then finalizeAnalysis. Model objects are
 * then looked up through the metamodel by each file's portable full path. Every bean comes from
 * CoreFixture.getBean, so all analysis tests work on the one shared main context.
 */
package com.lanrira.studio.tests.analysis;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;
import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer.AnalysisType;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.tests.core.CoreFixture;

/**
 * Workspace files and the ResourceAnalyzer of the main context built from the shipped Spring XML (behind the licence),
 * run the way the analysis coordinator runs it.
 */
final class XmlAnalysisFixture {

	/**
	 * A small Ant file with one property, two targets, a default target, a depends attribute and
	 * an antcall. The tests compare positions with indexOf results on this text, so each searched
	 * tag prefix must first occur at the element it is meant to find.
	 */
	static final String BUILD_XML = "<?xml version=\"1.0\"?>\n"
		+ "<project name=\"demo\" default=\"dist\">\n"
		+ "	<property name=\"src\" value=\"src\"/>\n"
		+ "	<target name=\"compile\"/>\n"
		+ "	<target name=\"dist\" depends=\"compile\"><antcall target=\"compile\"/></target>\n"
		+ "</project>\n";

	static IEclipseResourceAnalyzer analyzer() throws Exception {
		return (IEclipseResourceAnalyzer) CoreFixture.getBean("ResourceAnalyzer");
	}

	static IMetamodelRepository metamodel() throws Exception {
		return (IMetamodelRepository) CoreFixture.getBean("MetamodelRepository");
	}

	static IProject newProject(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// An existing project of that name is deleted first, because creating a project that
		// already exists fails.
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		return project;
	}

	static IFile write(IProject project, String path, String content) throws Exception {
		IFile file = project.getFile(path);
		// Only the direct parent folder is created, so a path two folders deep needs its outer
		// folder to exist already.
		if (!file.getParent().exists()) {
			((IFolder) file.getParent()).create(true, true, null);
		}
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	static void analyse(org.eclipse.core.resources.IResource... files) throws Exception {
		IEclipseResourceAnalyzer analyzer = analyzer();
		analyzer.initiateAnalysis(new NullProgressMonitor(), files.length);
		// The third argument counts down from files.length to 1: three files are passed 3, 2 and 1
		// in turn.
		int pending = files.length;
		for (org.eclipse.core.resources.IResource file : files) {
			analyzer.processResource(file, AnalysisType.Refresh, pending--);
		}
		analyzer.finalizeAnalysis();
	}

	static IResource modelResource(IFile file) throws Exception {
		IResourceType generic = (IResourceType) metamodel().getGenericObject(MetamodelObjectTypeEnum.ResourceType);
		// Resources are keyed by the workspace path in portable form, such as
		// /lanrira-xml-sample/build.xml. The tests expect null when the file has no model
		// resource.
		return generic.getResource(file.getFullPath().toPortableString());
	}

	/** components of the Ant types are named "<file full name>#<name>" */
	static IComponent component(String typeName, IFile file, String name) throws Exception {
		IComponentType type = (IComponentType) CoreFixture.type(MetamodelObjectTypeEnum.ComponentType, typeName);
		// The compile target of build.xml in project lanrira-xml-sample is looked up as
		// "/lanrira-xml-sample/build.xml#compile".
		return type.getComponent(file.getFullPath().toPortableString() + "#" + name);
	}
}
