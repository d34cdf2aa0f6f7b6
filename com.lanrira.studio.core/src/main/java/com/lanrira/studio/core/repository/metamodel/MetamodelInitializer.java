/*
 * refreshConfigFilesTo drives the work. It prepares the pattern list once and lists the subfolders
 * already under the target path. Then, for each matching bundle, it copies the entries that match
 * each pattern into a folder named after that bundle. Subfolders and files not claimed during the
 * run are deleted afterwards, so the target follows what the bundles currently ship.
 * getMetamodelFiles is a separate entry point that walks a folder tree and gathers files with the
 * metamodel or beans suffix.
 */
package com.lanrira.studio.core.repository.metamodel;

import com.lanrira.studio.core.LanriraCorePlugin;
import com.lanrira.studio.core.utils.FullName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Bundle;

/**
 * Copies metamodel config files from every bundle whose symbolic name starts with "com.lanrira" into
 * one folder per bundle under a target path. It deletes folders and files there that no bundle
 * still provides, and collects metamodel files from such a folder.
 */
public class MetamodelInitializer {

	private static final char PATH_SEPARATOR = '/';
	private static final String RELEVANT_BUNDLES_PREFIX = "com.lanrira";
	/**
	 * Each entry is a bundle folder and a file pattern joined by '/'; initConfigFilesPatterns
	 * separates the two parts.
	 */
	private static final String[] DEFAULT_CONFIG_FILES_PATTERNS = new String[] {"metamodel/*.xml", "metamodel/*.xsl"};
	
	private final transient Log logger = LogFactory.getLog(getClass());
	
	/**
	 * After initConfigFilesPatterns runs, this holds only the file-name part of each pattern,
	 * lined up by index with configFilesDirectories.
	 */
	private List<String> configFilesPatterns = null;
	private List<String> configFilesDirectories = null;
	/**
	 * Guards the in-place split so it runs only once; splitting a second time would cut the
	 * already-split patterns again.
	 */
	private boolean configFilesPatternsInitialized = false;

	
	/**
	 * The list is kept, not copied, so the later split rewrites the caller's list. Set it before
	 * the first refreshConfigFilesTo, because configFilesDirectories is not rebuilt afterwards.
	 */
	public void setConfigFilesPattern(List<String> configFilesPattern) {
		this.configFilesPatterns = configFilesPattern;
	}
	
	public void refreshConfigFilesTo(IPath path) {
		initConfigFilesPatterns();
		// This is null when the target folder is missing, unreadable or empty, and then no folder
		// is removed below.
		Set<String> existingDirectories = getExistingDirecotires(path);
		Bundle[] bundles = LanriraCorePlugin.getDefault().getBundle()
			.getBundleContext().getBundles();
		for (Bundle bundle : bundles) {
			// Removing the bundle's name marks its folder as still wanted. Any folder whose name
			// matches no such bundle, for example com.lanrira.old when only com.lanrira.a is
			// installed, stays in the set and is deleted below.
			if(bundle.getSymbolicName() != null && bundle.getSymbolicName().startsWith(RELEVANT_BUNDLES_PREFIX)) {
				if(existingDirectories != null) {
					existingDirectories.remove(bundle.getSymbolicName());
				}
				refreshConfigFilesFromBundle(bundle, path);
			}
		}
		if(existingDirectories != null && !existingDirectories.isEmpty()) {
			deleteOldFiles(path, existingDirectories);
		}
	}

	/**
	 * forceDelete removes single files and whole folder trees; a failure is logged and the loop
	 * goes on to the next name.
	 */
	private void deleteOldFiles(IPath path, Set<String> existingFiles) {
		for (String dir : existingFiles) {
			File dirFile = new File(path.toFile(), dir);
			try {
				FileUtils.forceDelete(dirFile);
			} catch (Throwable t) {
				logger.warn(new StringBuilder().append("Failed to delete old metadata file/dir: ").append(dir)
											.toString(), t);
			}
		}
	}

	/**
	 * Only directories are collected, so stray files lying directly under the path are never
	 * deleted by refreshConfigFilesTo.
	 */
	private Set<String> getExistingDirecotires(IPath path) {
		Set<String> result = null;
		try {
			File[] listFiles = path.toFile().listFiles();
			if(listFiles != null && listFiles.length > 0) {
				result = new HashSet<String>(listFiles.length);
				for (File file : listFiles) {
					if(file.isDirectory()) {
						result.add(file.getName());
					}
				}
			}
		} catch (Throwable t) {
			logger.warn("Failed to list existing directories", t);
		}
		return result;
	}

	private void initConfigFilesPatterns() {
		if(!configFilesPatternsInitialized) {
			configFilesPatternsInitialized = true;
			if(configFilesPatterns == null) {
				configFilesPatterns = new ArrayList<String>(DEFAULT_CONFIG_FILES_PATTERNS.length);
				for (String pattern : DEFAULT_CONFIG_FILES_PATTERNS) {
					configFilesPatterns.add(pattern);
				}
			}
			// split[1] becomes the folder passed to findEntries, and split[0] replaces the pattern
			// in the same slot, which keeps the two lists aligned by index.
			int size = configFilesPatterns.size();
			configFilesDirectories = new ArrayList<String>(size);
			for(int index = 0; index < size; ++index) {
				String[] split = FullName.splitNameUsingChar(configFilesPatterns.get(index), PATH_SEPARATOR);
				configFilesDirectories.add(split[1]);
				configFilesPatterns.set(index, split[0]);
			}
		} else {
			logger.warn("Double metamodel initialization detected");
		}
	}


	@SuppressWarnings("unchecked")
	private void refreshConfigFilesFromBundle(Bundle bundle, IPath path) {
		// This is the bundle's own folder under the target. It is listed here only to find stale
		// files; buildTargetFile rebuilds the same folder from path and the bundle name.
		IPath bundleDestPath = path.append(bundle.getSymbolicName());
		// This is null when the folder does not exist yet. Copying still works, because a name is
		// removed from this set only when its target file already exists.
		Set<String> existingFiles = getExistingFiles(bundleDestPath);
		for (int index = 0; index < configFilesPatterns.size(); ++index) {
			refreshConfigFiles(bundle, configFilesDirectories.get(index), configFilesPatterns.get(index), 
									path, existingFiles);
		}
		// Whatever no pattern matched in this run, such as a file the bundle no longer ships, is
		// deleted.
		if(existingFiles != null && !existingFiles.isEmpty()) {
			deleteOldFiles(bundleDestPath, existingFiles);
		}
	}

	private Set<String> getExistingFiles(IPath path) {
		Set<String> result = null;
		try {
			File[] listFiles = path.toFile().listFiles();
			if(listFiles != null && listFiles.length > 0) {
				result = new HashSet<String>(listFiles.length);
				for (File file : listFiles) {
					result.add(file.getName());
				}
			}
		} catch (Throwable t) {
			logger.warn("Failed to list existing files", t);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private void refreshConfigFiles(Bundle bundle, String directory, String pattern, 
			IPath path, Set<String> existingFiles) {
		// findEntries searches only the named folder, since false turns off recursion, and returns
		// null when nothing matches.
		Enumeration<URL> resources =  bundle.findEntries(directory, pattern, false);
		if(resources != null) {
			while (resources.hasMoreElements()) {
				URL currentResourceUrl = resources.nextElement();
				refreshConfigFiles(currentResourceUrl, bundle, path, existingFiles);
			}
		}
	}

	private void refreshConfigFiles(URL resourceUrl, Bundle bundle, IPath path, 
			Set<String> existingFiles) {
		try {
			URLConnection connection = resourceUrl.openConnection();
			File targetFile = buildTargetFile(resourceUrl, bundle, path);
			// A file is copied when the target is missing, when its size differs from the source's
			// content length (-1 when unknown, which always differs), or when the source is newer.
			// For example, two 1200-byte files are copied if the source is newer and skipped if it
			// is older.
			boolean copy = true;
			if(targetFile.exists()) { 
				// This marks the file as still provided, so refreshConfigFilesFromBundle keeps it
				// even when no copy is needed.
				existingFiles.remove(targetFile.getName());
				copy = connection.getContentLength() != targetFile.length();
				if(!copy) {
					Date sourceModification = new Date(connection.getLastModified());
					Date targetModification = new Date(targetFile.lastModified());
					copy = sourceModification.after(targetModification);
				}
			}
			if(copy) {
				copyConfigFile(connection, targetFile);
			}
		} catch (IOException e) {
			logger.warn(new StringBuilder().append("Failed to open configuration file: ")
										.append(resourceUrl.getFile()).toString(), e);
		}
	}

	/**
	 * Streams the data in 256-byte chunks until read returns -1. Both streams are closed in the
	 * finally block with close errors ignored, and a failed copy is only logged.
	 */
	private void copyConfigFile(URLConnection sourceConnection, File targetFile) {
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = sourceConnection.getInputStream();
			if(initializeFileForWriting(targetFile)) {
				outputStream = new FileOutputStream(targetFile);
				byte[] buffer = new byte[256];
				int length = 0;
				while((length = inputStream.read(buffer))>=0) {
					outputStream.write(buffer, 0, length);
				}
			} else {
				logger.error(new StringBuilder().append("Failed to write to file: ")
												.append(targetFile.getAbsolutePath()).toString());
			}
		} catch (IOException e) {
			logger.error(new StringBuilder().append("Failed to copy model file: ")
											.append(sourceConnection.getURL().getFile()).toString(), e);
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {}
			}
			if(outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * An existing target is deleted and recreated empty; for a new one, the parent folder is
	 * created or repaired first. Returns false only when that folder cannot be prepared.
	 */
	private boolean initializeFileForWriting(File targetFile) {
		boolean result = true;
		try {
			if(targetFile.exists()) {
				targetFile.delete();
				targetFile.createNewFile();
			} else {
				File directory = targetFile.getParentFile();
				if(validateDirectory(directory)) {
					targetFile.createNewFile();
				} else {
					result = false;
				}
			}			
		} catch (IOException e) {
			logger.error(new StringBuilder().append("Failed to initialize file for writing: ")
											.append(targetFile.getAbsolutePath()).toString());
		}
		return result;
	}

	/**
	 * Builds path, then the bundle name, then split[0] of the entry's URL path split at '/',
	 * joined with the platform separator. The code uses split[0] as the file name.
	 */
	private File buildTargetFile(URL resourceUrl, Bundle bundle, IPath path) {
		StringBuilder sb = new StringBuilder();
		sb.append(path.toPortableString()).append(File.separatorChar)
			.append(bundle.getSymbolicName()).append(File.separatorChar);
		String[] sourceName = FullName.splitNameUsingChar(resourceUrl.getFile(), PATH_SEPARATOR);
		sb.append(sourceName[0]);
		String filename = sb.toString();
		File result = new File(filename);
		return result;
	}
	
	
	/**
	 * Returns true when the folder exists or was created. A plain file at the folder's path is
	 * deleted and replaced by a folder, and any failure is logged and returns false.
	 */
	public boolean validateDirectory(File directory) {
		boolean result = true;
		if(!directory.exists()) {
			if(!directory.mkdirs()) {
				logger.error(new StringBuilder().append("Failed to create directory: ")
												.append(directory.getAbsolutePath()).toString());
				result = false;
			}
		} else if(!directory.isDirectory()) {
			logger.debug(new StringBuilder().append("Failed to read directory, not a directory: ")
					.append(directory.getAbsolutePath()).toString());
			if(!directory.delete()) {
				logger.error(
						new StringBuilder()
								.append("Failed to delete existing bad directory: ")
								.append(directory.getAbsolutePath()).toString());
				result = false;
			} else if(!directory.mkdirs()) {
				logger.error(new StringBuilder().append("Failed to create directory: ")
												.append(directory.getAbsolutePath()).toString());
				result = false;
			}
		} 
		return result;
	}
	
	/**
	 * Licensed package names are handed to the list before the search. An empty result is logged
	 * as an error but is still returned, so the method never returns null.
	 */
	public MetmodelFileList getMetamodelFiles(File metamodelDirectory) {
		MetmodelFileList result = new MetmodelFileList();
		result.setLicensedDirectories(LanriraCorePlugin.getDefault().getLicensedPackages());
		searchMetamodelFiles( metamodelDirectory, result);
		if(result.size() == 0) {
			logger.error(new StringBuilder().append("Failed to find metamodel files, directory: ")
											.append(metamodelDirectory.getAbsolutePath()).toString());
		}
		return result;
	}
	
	/**
	 * Walks every subfolder depth-first; listFiles gives null for a non-folder or a read error,
	 * which ends that branch. Names are lower-cased first, so CORE.METAMODEL.XML also matches.
	 */
	private void searchMetamodelFiles(File directory, MetmodelFileList results) {
		File[] files = directory.listFiles();
		if(files != null) {
			for (File file : files) {
				if(file.isDirectory()) {
					searchMetamodelFiles(file, results);
				} else {
					String filename = file.getName().toLowerCase();
					if(filename.endsWith(IMetamodelRepository.METAMODEL_FILE_EXTENSION) ||
						filename.endsWith(IMetamodelRepository.METAMODEL_BEANS_FILE_EXTENSION)) {
						results.addFile(file);
					}
				}
			}
		}
	}
	
}
