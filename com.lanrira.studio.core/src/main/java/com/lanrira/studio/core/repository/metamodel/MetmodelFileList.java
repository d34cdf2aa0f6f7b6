package com.lanrira.studio.core.repository.metamodel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The metamodel file list.
 * This objects holds two different lists: one to hold the metamodel Xml 
 * configuration files, the other to hold the beans Xml configuration files.
 * Only licensed files are being added.
 * 
 */
public class MetmodelFileList {
	
	/**
	 * Core analysis directory.
	 */
	private static final String CORE_ANALYSIS_DIRECTORY = "com.lanrira.studio.analysis";
	
	/**
	 * Core directory.
	 */
	private static final String CORE_DIRECTORY = "com.lanrira.studio.core";

	/**
	 * The licensed directories.
	 */
	private List<String> licensedDirectories = null;
	
	/**
	 * The metamodel xml files.
	 */
	private final List<File> metamodelFiles = new ArrayList<File>();

	/**
	 * The beans xml files.
	 */
	private final List<File> beansFiles = new ArrayList<File>();
	
	/**
	 * Set the licensed directories.
	 * @param licensedDirectories The licensed directories to set.
	 */
	public void setLicensedDirectories(List<String> licensedDirectories) {
		this.licensedDirectories = licensedDirectories;
	}

	/**
	 * Get the metamodel files.
	 * @return The metamodel files.
	 */
	public List<File> getMetamodelFiles() {
		return metamodelFiles;
	}
	
	/**
	 * Get the beans files.
	 * @return The beans files.
	 */
	public List<File> getBeansFiles() {
		return beansFiles;
	}

	/**
	 * Get the total size of the instance.
	 * This is the number of all file instances.
	 * @return The size of the instance.
	 */
	public int size() {
		return metamodelFiles.size() + beansFiles.size();
	}
	
	/**
	 * Add a file.
	 * @param file The file to add.
	 */
	public void addFile(File file) {
		// The suffix match ignores case. Files ending in neither "metamodel.xml" nor "beans.xml"
		// are ignored.
		String filename = file.getName().toLowerCase();
		if(filename.endsWith("metamodel.xml")) {
			this.addFileToList(file, filename, this.metamodelFiles);
		} else if(filename.endsWith("beans.xml")) {
			this.addFileToList(file, filename, this.beansFiles);
		}
	}

	/**
	 * Add a file to a specific list.
	 * @param file The file to add.
	 * @param filename The filename.
	 * @param results The list to add to.
	 */
	private void addFileToList(File file, String filename, List<File> results) {
		// Files whose lower-cased name starts with "core" skip the license check and go to the
		// front of the list. Several core files therefore end up in reverse order of addition.
		if(filename.startsWith("core")) {
			results.add(0, file);
		} else if(this.checkLicesedDirectory(file)) {
			results.add(file);
		}
	}

	/**
	 * Check if a file has a licensed directory.
	 * @param file The file to test.
	 * @return Whether the file has a licensed directory.
	 */
	private boolean checkLicesedDirectory(File file) {
		boolean result = false;
		String dirName = file.getParentFile().getName();
		
		// Special test for the core directory
		if(dirName.equals(CORE_DIRECTORY) || dirName.equals(CORE_ANALYSIS_DIRECTORY)) {
			result = true;
		} else {
			if(this.licensedDirectories != null) {
				result = this.licensedDirectories.contains(dirName);
			}
		}
		
		return result;
	}

	/**
	 * Get the beans files locations.
	 * @return The beans files locations.
	 */
	public String[] getBeansFilesLocations() {
		String[] result = new String[beansFiles.size()];
		int index = 0;
		for(File file: beansFiles) {
			result[index++] = file.getAbsolutePath();
		}
		return result;
	}
	
	/**
	 * Get the latest update date.
	 * @return The latest update using the last date of updating the files.
	 */
	public Date getLatestUpdate() {
		Date result = null;
		result = this.getLatestUpdate(result, this.metamodelFiles);
		result = this.getLatestUpdate(result, this.beansFiles);

		return result;
	}

	/**
	 * An internal method to find the latest date.
	 * @param currentResult The latest date until now.
	 * @param files The current list of files to scan.
	 * @return The latest calculated date.
	 */
	private Date getLatestUpdate(Date currentResult, List<File> files) {
		Date result = currentResult;
		for(File file: files) {
			// Files that no longer exist are skipped. The result is null when neither list has an
			// existing file, and the caller treats null as a changed metamodel.
			Date currDate = file.exists() ? new Date(file.lastModified()): null;
			if(currDate != null) {
				if(result == null || result.before(currDate)) {
					result = currDate;
				}
			}
		}
		return result;
	}

}
