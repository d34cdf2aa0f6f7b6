/*
 * Picks a resource type for a temporary resource using rules kept in a tree of ResourceHandler
 * nodes rooted at extHandler. The add methods build that tree: the root's fullNames map holds one
 * node per extension, and each of those holds child nodes per exact base name or name prefix; the
 * root's contentTypes map holds one node per content type. detectTypeForResource splits the name
 * at its last dot, collects every type and detector answer along the matching path, and turns to
 * content types only if that finds nothing. When several types are found, a unique type wins and
 * detection score decides among the rest.
 */
package com.lanrira.studio.core.metamodel.impl;

import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.metamodel.IResourceTypeDetectionPlugin;
import com.lanrira.studio.core.model.ITempResource;
import com.lanrira.studio.core.utils.UniqueList;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This plugin detects the type of a resource by its file name (extension,
 * exact name or name prefix), falling back to its content type.
 */
public class FileDetectorPlugin extends GenericMetamodelObjectPlugin implements
		IResourceTypeDetectionPlugin {

	/**
	 * One node of the rule tree: the types and content detectors registered for its path, plus
	 * child nodes keyed by exact name, prefix or content type, each map created only on first use.
	 */
	private class ResourceHandler implements Serializable {
		private static final long serialVersionUID = 4457191065902110476L;
		private List<IResourceType> associatedTypes = null;
		private List<IResourceContentDetector> contentDetectors = null;
		private Map<String, ResourceHandler> fullNames = null;
		private Map<String, ResourceHandler> prefixNames = null;
		private Map<String, ResourceHandler> contentTypes = null;

		/**
		 * The list stays null until the first type arrives, and analyzeNames and
		 * searchByContentType treat null as "this node adds nothing".
		 */
		protected void addType(IResourceType type) {
			if (associatedTypes == null) {
				associatedTypes = new UniqueList<IResourceType>();
			}
			associatedTypes.add(type);
		}

		protected void addContentDetector(IResourceContentDetector detector) {
			if (contentDetectors == null) {
				contentDetectors = new UniqueList<IResourceContentDetector>();
			}
			contentDetectors.add(detector);
		}

		/**
		 * Get-or-create, so registering twice under the same key extends one node instead of
		 * replacing it.
		 */
		protected ResourceHandler getResourceHandlerByName(String name) {
			if (fullNames == null) {
				fullNames = new HashMap<String, FileDetectorPlugin.ResourceHandler>();
			}
			// A rule without extension serves names without a dot, which are looked up under "".
			name = (name == null) ? "" : name;
			ResourceHandler result = fullNames.get(name);
			if (result == null) {
				result = new ResourceHandler();
				fullNames.put(name, result);
			}
			return result;
		}

		protected ResourceHandler getResourceHandlerByPrefix(String prefix) {
			if (prefixNames == null) {
				prefixNames = new HashMap<String, FileDetectorPlugin.ResourceHandler>();
			}
			ResourceHandler result = prefixNames.get(prefix);
			if (result == null) {
				result = new ResourceHandler();
				prefixNames.put(prefix, result);
			}
			return result;
		}

		protected ResourceHandler getResourceHandlerByContentType(
				String contentType) {
			ResourceHandler result = null;
			if (contentTypes == null) {
				contentTypes = new HashMap<String, FileDetectorPlugin.ResourceHandler>();
			}
			result = contentTypes.get(contentType);
			if (result == null) {
				result = new ResourceHandler();
				contentTypes.put(contentType, result);
			}
			return result;
		}

		protected List<IResourceType> getTypesForName(ITempResource resource) {
			String fullName = resource.getName();
			String[] names = null;
			// "archive.tar.gz" gives {"gz", "archive.tar"}: index 0 is matched against extensions
			// and index 1 against base names; "Makefile" gives {"", "Makefile"} and so reaches
			// rules registered with a null extension.
			int pointIndex = fullName.lastIndexOf('.');
			if (pointIndex >= 0) {
				names = new String[] { fullName.substring(pointIndex + 1),
						fullName.substring(0, pointIndex) };
			} else {
				names = new String[] { "", fullName };
			}
			List<IResourceType> result = new UniqueList<IResourceType>();
			// Content-type rules are consulted only when no node on the name path held a type or a
			// detector that returned one.
			boolean found = analyzeNames(names, 0, result, resource);
			if (!found) {
				searchByContentType(resource.getContentType(), result, resource);
			}
			return result;
		}

		/**
		 * Descends one tree level per index, and past the array end the current name is "". Both
		 * the exact-name child and every prefix child the name starts with are followed, and all
		 * their types plus this node's own accumulate in result. For "build.xml", with a rule on
		 * extension "xml" and a prefix rule "bui" under it, both rules' types are collected. The
		 * return tells whether anything was added on this path.
		 */
		private boolean analyzeNames(String[] names, int index,
				List<IResourceType> result, ITempResource resource) {
			String currentName = (index < names.length) ? names[index] : "";
			boolean found = false;
			if (fullNames != null) {
				ResourceHandler foundHanlder = fullNames.get(currentName);
				if (foundHanlder != null) {
					found = foundHanlder.analyzeNames(names, index + 1, result,
							resource);
				}
			}
			if (prefixNames != null) {
				for (String prefix : prefixNames.keySet()) {
					if (currentName.startsWith(prefix)) {
						found |= prefixNames.get(prefix).analyzeNames(names,
								index + 1, result, resource);
					}
				}
			}
			// This node's types count whenever the walk reaches it, so an extension rule still
			// contributes when a more specific name rule under it also matched.
			if (associatedTypes != null) {
				result.addAll(associatedTypes);
				found = true;
			}
			if (contentDetectors != null) {
				// Each detector gets a freshly opened stream, closed in finally even if detection
				// throws, so detectors never see another's read position; a null answer adds
				// nothing.
				for (IResourceContentDetector detector : contentDetectors) {
					InputStream resourceStream = resource.openInputStream();
					IResourceType newType;
					try {
						newType = detector.detectResourceType(resourceStream);
					} finally {
						closeStream(resourceStream);
					}
					if (newType != null) {
						result.add(newType);
						found = true;
					}
				}
			}
			return found;
		}

		/**
		 * Follows only the child stored under exactly this content type, with no prefix matching,
		 * then adds that child's types and detector answers.
		 */
		private boolean searchByContentType(String contentType,
				List<IResourceType> results, ITempResource resource) {
			boolean result = false;
			if (contentTypes != null) {
				ResourceHandler foundHandler = contentTypes.get(contentType);
				if (foundHandler != null) {
					result = foundHandler.searchByContentType(contentType,
							results, resource);
				}
			}
			if (associatedTypes != null) {
				results.addAll(associatedTypes);
				result = true;
			}
			if (contentDetectors != null) {
				for (IResourceContentDetector detector : contentDetectors) {
					InputStream resourceStream = resource.openInputStream();
					IResourceType newType;
					try {
						newType = detector.detectResourceType(resourceStream);
					} finally {
						closeStream(resourceStream);
					}
					if (newType != null) {
						results.add(newType);
						result = true;
					}
				}
			}
			return result;
		}

		private void closeStream(InputStream stream) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// nothing more can be done with the stream
				}
			}
		}

		@Override
		public String toString() {
			return toStringHelper(0, new StringBuilder());
		}

		/**
		 * Appends this node and, recursively, its name and prefix children into one shared
		 * builder, each level indented two more tabs by newLine.
		 */
		protected String toStringHelper(int level, StringBuilder result) {
			newLine(level, result);
			result.append("[ResourceHandler (@").append(
					Integer.toHexString(hashCode())).append("): ");
			newLine(level, result).append("\tImmediate associatedTypes: ");
			if (associatedTypes != null) {
				for (IResourceType type : associatedTypes) {
					result.append(type.getName()).append(" ");
				}
			} else {
				result.append("null");
			}
			newLine(level, result).append("\tImmediate contectDetectors: ");
			if (contentDetectors != null) {
				for (IResourceContentDetector detector : contentDetectors) {
					newLine(level, result).append("\t\t").append(detector);
				}
			} else {
				result.append("null");
			}
			newLine(level, result).append("\tFull Strings: ");
			if (fullNames != null) {
				for (String key : fullNames.keySet()) {
					newLine(level, result).append("\t\tKey: ").append(key)
							.append(" value: ");
					fullNames.get(key).toStringHelper(level + 1, result);
				}
			} else {
				result.append("null");
			}
			newLine(level, result).append("\tPrefix Strings: ");
			if (prefixNames != null) {
				for (String key : prefixNames.keySet()) {
					newLine(level, result).append("\t\tKey: ").append(key)
							.append(" value: ");
					prefixNames.get(key).toStringHelper(level + 1, result);
				}
			} else {
				result.append("null");
			}
			newLine(level, result).append("]");
			return result.toString();
		}

		private StringBuilder newLine(int level, StringBuilder result) {
			result.append("\n");
			for (int i = 0; i < level * 2; i++) {
				result.append("\t");
			}
			return result;
		}
	}

	public FileDetectorPlugin() {
		super();
		this.extHandler = new ResourceHandler();
	}

	/**
	 * This null initializer runs before the constructor body, so the root created in the
	 * constructor is the one kept.
	 */
	private ResourceHandler extHandler = null;

	/**
	 * Name "pom" with extension "xml" matches only "pom.xml"; a null extension files the rule
	 * under "", the key used for names without a dot.
	 */
	public void addTypeForExactName(String relevantNatures, String name,
			String extension, IResourceContentDetector contentDetector) {
		addRelevantNatures(relevantNatures);
		ResourceHandler rh = extHandler.getResourceHandlerByName(extension)
				.getResourceHandlerByName(name);
		rh.addContentDetector(contentDetector);
	}

	public void addTypeForExactName(String relevantNatures, String name,
			String extension, IResourceType type) {
		addRelevantNatures(relevantNatures);
		ResourceHandler rh = extHandler.getResourceHandlerByName(extension)
				.getResourceHandlerByName(name);
		rh.addType(type);
	}

	/**
	 * Sits one level below the root, so it applies to every name with that extension, alongside
	 * any name or prefix rule beneath it.
	 */
	public void addTypeForExtension(String relevantNatures, String extension,
			IResourceContentDetector contentDetector) {
		addRelevantNatures(relevantNatures);
		ResourceHandler rh = extHandler.getResourceHandlerByName(extension);
		rh.addContentDetector(contentDetector);
	}

	public void addTypeForExtension(String relevantNatures, String extension,
			IResourceType type) {
		addRelevantNatures(relevantNatures);
		ResourceHandler rh = extHandler.getResourceHandlerByName(extension);
		rh.addType(type);
	}

	/**
	 * Prefix "test" with extension "java" matches "testUtil.java" but not "Util.java".
	 */
	public void addTypeForPrefix(String relevantNatures, String prefix,
			String extension, IResourceContentDetector contentDetector) {
		addRelevantNatures(relevantNatures);
		ResourceHandler rh = extHandler.getResourceHandlerByName(extension)
				.getResourceHandlerByPrefix(prefix);
		rh.addContentDetector(contentDetector);
	}

	public void addTypeForPrefix(String relevantNatures, String prefix,
			String extension, IResourceType type) {
		addRelevantNatures(relevantNatures);
		ResourceHandler rh = extHandler.getResourceHandlerByName(extension)
				.getResourceHandlerByPrefix(prefix);
		rh.addType(type);
	}

	public void addTypeForContentType(String relevantNatures,
			String contentType, IResourceType type) {
		addRelevantNatures(relevantNatures);
		ResourceHandler rh = extHandler
				.getResourceHandlerByContentType(contentType);
		rh.addType(type);
	}

	public void addTypeForContentType(String relevantNatures,
			String contentType, IResourceContentDetector contentDetector) {
		addRelevantNatures(relevantNatures);
		ResourceHandler rh = extHandler
				.getResourceHandlerByContentType(contentType);
		rh.addContentDetector(contentDetector);
	}

	/**
	 * No match yields null; a single type is returned without scoring.
	 */
	public IResourceType detectTypeForResource(ITempResource resource) {
		List<IResourceType> resultList = extHandler.getTypesForName(resource);
		if (resultList == null) {
			return null;
		}
		if (resultList.size() == 0) {
			return null;
		}
		if (resultList.size() == 1) {
			return resultList.get(0);
		}
		return handleMultipleTypes(resultList);
	}

	/**
	 * Any unique type beats all non-unique ones whatever their scores. Among unique types, or else
	 * among all types, the highest detection score wins, and on a tie the earlier one stays
	 * because only a strictly greater score replaces it. A (score 5) and unique B (score 2) gives
	 * B; A (5) and C (5) gives A.
	 */
	private IResourceType handleMultipleTypes(List<IResourceType> result) {
		IResourceType exclusiveType = null;
		IResourceType highestScore = null;
		for (IResourceType currentType : result) {
			if (currentType.isUnique()) {
				if (exclusiveType == null) {
					exclusiveType = currentType;
				} else {
					if (exclusiveType.getDetectionScore() < currentType
							.getDetectionScore()) {
						exclusiveType = currentType;
					}
				}
			}
			if (highestScore == null) {
				highestScore = currentType;
			} else {
				if (highestScore.getDetectionScore() < currentType
						.getDetectionScore()) {
					highestScore = currentType;
				}
			}
		}
		if (exclusiveType != null) {
			return exclusiveType;
		}
		return highestScore;
	}

	@Override
	public String toString() {
		String result = "";
		result = (new StringBuilder()).append("\n[FileDetectorPlugin: ")
				.append(super.toString())
				.append("--------------------- extHandler: \n")
				.append(this.extHandler)
				.append("\n-------------------------------]").toString();
		return result;
	}

	private Set<String> relevantNatures = new HashSet<String>();

	/**
	 * Tokens split on whitespace, so "natA natB" adds two natures. A null argument nulls the set,
	 * and since later calls then do nothing, one rule registered without natures makes every
	 * nature relevant from then on.
	 */
	private void addRelevantNatures(String addedNatures) {
		if (relevantNatures != null) {
			if (addedNatures != null) {
				StringTokenizer st = new StringTokenizer(addedNatures);
				while (st.hasMoreTokens()) {
					String nextToken = st.nextToken();
					relevantNatures.add(nextToken);
				}

			} else {
				relevantNatures = null;
			}
		}
	}

	public boolean isNatureRelevant(String nature) {
		return relevantNatures == null ? true : relevantNatures
				.contains(nature);
	}

}
