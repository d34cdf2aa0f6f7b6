/*
 * Manages a plugin's licensing records and the bean context that depends on them. load() reads
 * serialized user-info records from the newest-named files in a license directory, which is chosen
 * from several platform and user locations. It passes the records to the packages manager and
 * starts the bean context only when that manager reports valid packages. Records are stored as
 * Base64 text over gzip over an object stream, and the class definitions embedded in the stream
 * are loaded into a class loader before the records themselves are read. enterEncodedUserInfo
 * validates new encoded text and writes it to a timestamped file, and the candidate location list
 * is computed once and cached in a static field that all instances share.
 */
package com.lanrira.studio.core.system;

import com.lanrira.studio.core.LanriraCorePlugin;
import com.lanrira.studio.core.utils.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.bcel.classfile.JavaClass;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.ClassLoaderObjectInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;

/**
 * Spring application context.
 */
public class LanriraApplicationContext implements ILanriraContext {
    /**
     * System property used to get/set document factory.
     */
    private static final String DOCUMENT_BUILDER_FACTORY = "javax.xml.parsers.DocumentBuilderFactory";
    /**
     * Name of a single license file looked for directly in each candidate location; when load
     * finds one it is moved into the license directory under a timestamped name.
     */
    private static final String LICENSE_OLD_FILE_NAME = ".lanrira-user-info";
    /**
     * Applied to a millisecond timestamp, this gives two-digit year, month, day, hour, minute and
     * second, each zero-padded, so names sort lexically in write order with one-second resolution.
     */
    private static final String LICENSE_FILE_NAME_PATTERN = "lanrira-user-info-%1$ty%1$tm%1$td%1$tH%1$tM%1$tS.lic";
    /**
     * Appended to each candidate location; it starts with the separator so it can follow a
     * location string directly.
     */
    private static final String LICENSE_DIR_NAME = File.separator + "lanrira" + File.separator + "user-info";
    /**
     * Charset used to turn the encoded text into bytes; "UTF8" is an alias that Java accepts.
     */
    private static final String DEFAULT_ENCODING = "UTF8";
    /**
     * Candidate base directories, most preferred first; built lazily by getSystemInfoLocations and
     * static, so every instance shares the same list once it is computed.
     */
    private static String[] systemInfoLocations = null;

    private final Log logger = LogFactory.getLog(getClass());
    /**
     * Null before load, after unload, or when no file yielded records; findActiveUserInfo resets
     * it and merges every readable file into it.
     */
    private List<IUserInfo> userInfo = null;
    /**
     * The actual spring bean factory.
     */
    private LanriraCustomBundleContext springContext = null;
    /**
     * Decides from the user info which packages are licensed; its hasValidPackages verdict gates
     * whether beans are loaded at all.
     */
    private final IPackagesManager packagesManager;

    public LanriraApplicationContext(IPackagesManager packagesManager) {
        this.packagesManager = packagesManager;
    }

    /**
     * Creates, marks as main, refreshes and late-initializes the context, in that order. Any
     * Throwable, including errors, is wrapped in ContextLoadingException so the caller sees one
     * failure type.
     */
    private void loadBeans(final BundleContext bundleContext) throws ContextLoadingException {
        try {
            springContext = new LanriraCustomBundleContext(getConfigLocationsFromUserInfo(), bundleContext);
            springContext.markAsMain();
            springContext.refresh();
            springContext.performLateInitialization();
        } catch (Throwable t) {
            throw new ContextLoadingException("Spring loading failed", t);
        }
    }

    /**
     * Takes the String value under "spring-beans" from each record and ignores values of any other
     * type. The HashSet drops duplicates and has no defined order, so records giving "a.xml",
     * "a.xml", "b.xml" yield a two-element array in unspecified order. Returns null, with a
     * warning, when there are no records or none carries such a String.
     */
    private String[] getConfigLocationsFromUserInfo() {
        String[] result = (String[]) null;
        Set<String> locations = new HashSet<String>();
        Object data;

        if (userInfo != null) {
            for (IUserInfo currrentInfo : userInfo) {
                data = currrentInfo.getData("spring-beans");
                if (data != null && data instanceof String) {
                    locations.add((String) data);
                }
            }

            if (!locations.isEmpty()) {
                result = new String[locations.size()];
                locations.toArray(result);
            } else {
                logger.warn("No config locations found in user info");
            }
        } else {
            logger.warn("No user info to get config locations from");
        }

        return result;
	}

    /**
     * User info is read first and published to the plugin and the packages manager, then valid
     * package ids are computed, and beans are built only when valid packages exist. Otherwise
     * springContext stays null and getBean returns null.
     */
    public void load(final BundleContext bundleContext)
			throws ContextLoadingException {

        // Clear the document builder factory property while loading; it is restored afterwards
        String dbf = System.getProperty(DOCUMENT_BUILDER_FACTORY);
        if (dbf != null) {
            System.clearProperty(DOCUMENT_BUILDER_FACTORY);
        }

        // A second load first drops the old records and destroys the old context, so nothing from
        // the previous load carries over.
        if (userInfo != null || springContext != null) {
            // Reloading - clear first
            unload();
        }

        // A read failure is only logged. userInfo may then be null or hold the records read before
        // the failure, and it is still handed on below.
        try {
            loadUserInfo();
        } catch (Throwable t) {
            logger.info("Failed to read valid user info file");
        }
        
        LanriraCorePlugin.getDefault().setUserInfo(userInfo);
        packagesManager.initPackagesLicense(userInfo);
        
        final List<String> validPackageIds = packagesManager.getPackageIds(true, true);
        logger.info(new StringBuilder("Package manager - hasValid? ").append(packagesManager.hasValidPackages())
            .append(", validPackageIds: ").append(validPackageIds).toString());
        LanriraCorePlugin.getDefault().setLicensedPackages(validPackageIds);

        // The property is put back in the finally whether bean loading succeeds or throws
        // ContextLoadingException.
        try {
            if (packagesManager.hasValidPackages()) {
                loadBeans(bundleContext);
            }
        } finally {
            if (dbf != null) {
                System.setProperty(DOCUMENT_BUILDER_FACTORY, dbf);
            }
        }
	}

    /**
     * destroy is called before the reference is dropped so the context can release its beans.
     */
    public void unload() {
        if (userInfo != null) {
            userInfo = null;
        }
        if (springContext != null) {
            springContext.destroy();
            springContext = null;
        }
    }

    @Override
    public Object getBean(final String beanName) {
        // Null whenever no context exists, for example before load or when no valid packages were
        // found.
        return springContext != null ? springContext.getBean(beanName) : null;
    }

    @Override
    public List<IUserInfo> getUserInfo() {
        return userInfo;
    }

    /**
     * Validates the text by parsing it fully, then stores the same encoded bytes, not the decoded
     * records, as a new timestamped file in the license directory. The parsed records are returned
     * but not put into userInfo, so they take effect only on a later load. Throws
     * UserInfoDecodingException when parsing fails, and IOException carrying the last error text
     * when conversion, file creation or copying fails.
     */
    public List<IUserInfo> enterEncodedUserInfo(final String encodedUserInfo)
        throws UserInfoDecodingException, IOException
    {
        List<IUserInfo> result = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        // Cleared only after a successful copy, so every path that does not complete the copy ends
        // in an IOException. When no output stream could be opened, the message stays "Unknown".
        String error = "Unknown";
        byte[] inputBytes = (byte[]) null;

        if (logger.isTraceEnabled()) {
            logger.trace("Entering encoded user info");
        }

        // Read and validate license
        try {
            // A null argument throws here and is caught, leaving inputStream null and ending in an
            // IOException below.
            inputBytes = encodedUserInfo.getBytes(DEFAULT_ENCODING);
            inputStream = new ByteArrayInputStream(inputBytes);
        } catch (Throwable t) {
            error = "Failed to decode incoming info";
            logger.info(error, t);
        }

        if (inputStream != null) {
            // Parse to validate
            try {
                // Parsing reads the stream to its end, which is why a fresh stream over the same
                // bytes is built before copying.
                result = readUserInfo(inputStream);
            } catch (Throwable t) {
                logger.info("Failed to read user info encoded input", t);
            }

            if (result == null) {
                throw new UserInfoDecodingException("Failed to read user info encoded input");
            }

            // Close input
            try {
                inputStream.close();
            } catch (IOException ioe) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Failed to close output stream", ioe);
                }

                // do nothing. The stream is in memory anyway
            }

            // Create a new stream
            inputStream = new ByteArrayInputStream(inputBytes);

            // Validation complete, place in file
            try {
                // Picks or creates the license directory and opens a new timestamped file. A null
                // result, when the file cannot be created or written, leaves error unchanged.
                outputStream = createDestinationFile();
            } catch (Throwable t) {
                error = "Failed to create destination file";
                logger.info(error, t);
            }

            if (outputStream != null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Output stream opened successfully, proceed to copy");
                }

                try {
                    copyUserInfo(inputStream, outputStream);
    
                    if (logger.isTraceEnabled()) {
                        logger.trace("Copy complete, closing streams");
                    }
                    // Success is recorded here; after this point only close failures can happen,
                    // and those are ignored.
                    error = null;
                } catch (Throwable t) {
                    error = "Failed to copy file";
                    logger.info(error, t);
                }    

                try {
                    outputStream.close();
                } catch (IOException ioe) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Failed to close output stream", ioe);
                    }
                    // Do nothing - copy is performed
                }
            }

            try {
                inputStream.close();
            } catch (IOException ioe) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Failed to close input stream", ioe);
                }

                // Input is from memory - do nothing
            }
        }

        // Example: a successful parse followed by a failed directory creation throws IOException
        // "Failed to create destination file", even though result is non-null.
        if (error != null) {
            throw new IOException(error);
        }

        return result;
    }

    /**
     * Copies in 256-byte chunks until read returns -1. A zero-length read writes nothing and the
     * loop continues. The caller closes both streams.
     */
    private void copyUserInfo(final InputStream inputStream, final FileOutputStream outputStream) throws IOException {
        final byte [] buffer = new byte[256];
        int length = 0;
        while ((length = inputStream.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, length);
        }
    }

    /**
     * The first call computes the array; later calls return the same cached array without looking
     * at the platform again.
     */
    public String[] getSystemInfoLocations() {
        if (systemInfoLocations == null) {
            initSystemInfoLocations();
        }

        return systemInfoLocations;
    }

    /**
     * Candidates are added in preference order: the configuration area plus a bundle-named
     * subdirectory, the install location, the user's home, the bundle's data area, and the plugin
     * state location. Each lookup is wrapped on its own, so one that throws is skipped, and the
     * array may hold fewer than five entries or none.
     */
    private void initSystemInfoLocations() {
        final List<String> results = new ArrayList<String>(5);

        // lanrira config location
        try {
            // The URL path is used as is, with the bundle name and a trailing separator appended,
            // so LICENSE_DIR_NAME lands below that subdirectory.
            final StringBuilder platformConfigPathB = new StringBuilder(String.valueOf(Platform
                    .getConfigurationLocation().getURL().getPath()));
            final String COMPANY_BUNDLE_NAME = "com.nwiresoftware.lanrira";
            platformConfigPathB.append(COMPANY_BUNDLE_NAME);
            platformConfigPathB.append(File.separator);
            final String platformConfigPath = platformConfigPathB.toString();
            if (platformConfigPath != null && platformConfigPath.length() > 0) {
                results.add(platformConfigPath);
            }            
        } catch (Throwable t) {
            if (logger.isTraceEnabled()) {
                logger.trace("Failed to get location of: platformConfigPath", t);
            }
        }

        // The eclipse install path
        try {
            final String platformInstallPath = Platform.getInstallLocation().getURL()
                    .getPath();
            if (platformInstallPath != null && platformInstallPath.length() > 0) {
                results.add(platformInstallPath);
            }
        } catch (Throwable t) {
            if (logger.isTraceEnabled()) {
                logger.trace("Failed to get location of: platformInstallPath", t);
            }
        }

        // user directory location
        try {

            final String userHomeDir = System.getProperty("user.home");
            if (userHomeDir != null && userHomeDir.length() > 0) {
                results.add(userHomeDir);
            }
        } catch (Throwable t) {
            if (logger.isTraceEnabled()) {
                logger.trace("Failed to get location of: userHomeDir", t);
            }
        }

        // The bundle data
        try {
            final String bundleDataPath = LanriraCorePlugin.getDefault()
                    .getBundle().getBundleContext()
                    .getDataFile(null).getAbsolutePath();
            if (bundleDataPath != null && bundleDataPath.length() > 0) {
                results.add(bundleDataPath);
            }
        } catch (Throwable t) {
            if (logger.isTraceEnabled()) {
                logger.trace("Failed to get location of: bundle data", t);
            }
        }

        // The state location
        try {
            final String stateLocation = LanriraCorePlugin
                    .getDefault().getStateLocation().toOSString();
            if (stateLocation != null && stateLocation.length() > 0) {
                results.add(stateLocation);
            }
        } catch (Throwable t) {
            if (logger.isTraceEnabled()) {
                logger.trace("Failed to get location of: stateLocation", t);
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("Found locations: ")
                    .append(results).toString());
        }

        systemInfoLocations = new String[results.size()];
        results.toArray(systemInfoLocations);
    }

    /**
     * Reads, in order, a String, then a List of BCEL JavaClass definitions, then IUserInfo objects
     * until the stream ends. The definitions go into a fresh ExtendibleClassLoader before any
     * record is read, because ClassLoaderObjectInputStream resolves record classes through that
     * loader. Any read or cast failure propagates, and the object stream is closed in every case.
     */
    private List<IUserInfo> readUserInfo(final InputStream inputStream)
        throws IOException, ClassNotFoundException
    {
        List<IUserInfo> result = null;
        ClassLoaderObjectInputStream objectInputStream = null;

        try {
            if (logger.isTraceEnabled()) {
                logger.trace("Reading user info from stream");
            }
    
            ExtendibleClassLoader extendibleClassLoader = new ExtendibleClassLoader();
            // Base64 decoding (options 0) of the gzipped object stream
            objectInputStream = new ClassLoaderObjectInputStream(extendibleClassLoader,
                    new GZIPInputStream(new Base64.InputStream(
                            new BufferedInputStream(inputStream), 0)));
    
            // The key must be consumed to reach the class list; a first object of any other type
            // ends the read with ClassCastException.
            String key = (String) objectInputStream.readObject();
            if (logger.isTraceEnabled()) {
                logger.trace("Read key");
            }
    
            // The cast is unchecked; a list holding other element types fails with
            // ClassCastException in the loop below.
            List<JavaClass> userInfoClasses = (List<JavaClass>) objectInputStream.readObject();
            for (JavaClass javaClass : userInfoClasses) {
                extendibleClassLoader.addNewClass(javaClass);
            }
    
            // A stream with no records after the class list yields an empty list, not null.
            result = new ArrayList<IUserInfo>(1);
    
            try {
                // The end of the records is detected only by EOFException. Any other exception,
                // such as a record that is not an IUserInfo, leaves the method without a result.
                while (true) {
                    result.add((IUserInfo) objectInputStream.readObject());
                }
            } catch (EOFException eof) {
                // just assume end of stream reached
                if (logger.isTraceEnabled()) {
                    logger.trace(new StringBuilder("Reading user info complete, result: ").append(result).toString());
                }
            }
    
        } finally {
            if  (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException ioe) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Failed to close objectInputStream", ioe);
                    }
                    // Do nothing - we are just about to return anyway.
                }
            }
        }

        return result;
    }

    /**
     * Uses the preferred existing license directory, or else creates one in the first location
     * that allows it, throwing IOException when none does. If no loaded record is operational, a
     * readable old-style file from any location is moved into the directory and the scan runs once
     * more.
     */
    private void loadUserInfo() throws IOException {
        File licenseDir = findLicenseDir();
        if (licenseDir == null) {
            licenseDir = createLicenseDir();
        }
        assert (licenseDir != null);

        if (!findActiveUserInfo(licenseDir)) {
            if (findAndMigrateOldLicenseTo(licenseDir)) {
                findActiveUserInfo(licenseDir);
            }
        }
    }

    /**
     * Scans the locations in order and stops at the first that holds a readable license directory.
     * If the hit is beyond index 0, it tries to create the directory at each more preferred
     * location. On the first success it copies the found directory's contents there and returns
     * the copy, leaving the found directory in place; a failed copy keeps the found one.
     */
    private File findLicenseDir() {
        File result = null;
        String[] locations = getSystemInfoLocations();
        int foundDirIndex;
        // The body reads index foundDirIndex + 1 and the loop increments after a hit, so on exit
        // foundDirIndex is exactly the hit index; a hit at index 2 leaves it at 2.
        for (foundDirIndex = -1;
                foundDirIndex < locations.length - 1 && result == null;
                foundDirIndex++)
        {
            result = findLicenseDir(locations[foundDirIndex + 1]);
        }

        // Preferred location is the first in the array
        if (result != null && foundDirIndex > 0) {
            // Some file found above index 0, try to copy to preferred location
            int createdDirIndex;
            File createdDir = null;
            // Same shape: tries indices 0 through foundDirIndex - 1, so a hit at 2 tries 0 and
            // then 1.
            for (createdDirIndex = -1;
                    createdDirIndex < foundDirIndex - 1 && createdDir == null;
                    createdDirIndex++)
            {
                createdDir = createLicenseDir(locations[createdDirIndex + 1]);
            }

            if (createdDir != null) {
                assert (createdDirIndex < foundDirIndex);
                try {
                    if (logger.isTraceEnabled()) {
                        logger.trace(new StringBuilder("Moving license directory from ")
                                .append(result).append(" to ").append(createdDir).toString());
                    }
                    FileUtils.copyDirectory(result, createdDir);
                    result = createdDir;
                    if (logger.isTraceEnabled()) {
                        logger.trace(new StringBuilder("Moving license directory successful, ")
                                .append("new directory: ").append(result).toString());
                    }
                } catch (IOException ioe) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Failed to copy directories", ioe);
                    }
                }
            }
        }

        if (result == null && logger.isTraceEnabled()) {
            logger.trace("Failed to find current license directory");
        }
        return result;
    }

    /**
     * A location counts only when the path exists, is a directory and is readable; any exception
     * is treated as not found.
     */
    private File findLicenseDir(final String destPath) {
        File result = null;
        String destFilePath = new StringBuilder(String.valueOf(destPath)).append(LICENSE_DIR_NAME).toString();

        try {
            result = new File(destFilePath);
            if (result.exists() && result.isDirectory() && result.canRead()) {
                if (logger.isTraceEnabled()) {
                    logger.trace(new StringBuilder("Found good license directory: ")
                            .append(result.getAbsolutePath()).toString());
                }
            } else {
                result = null;
            }
        } catch (Throwable t) {
            if (logger.isTraceEnabled()) {
                logger.trace(new StringBuilder("Failed to look for license directory at: ")
                        .append(destFilePath).toString());
            }
            result = null;
        }

        return result;
    }

    /**
     * forceMkdir does not fail on a directory that already exists, so the first location where the
     * directory exists or can be made is returned.
     */
    private File createLicenseDir() throws IOException {
        File result = null;
        String[] locations = getSystemInfoLocations();

        // Use the first location where the directory can be created
        for (int index = 0; index < locations.length && result == null; index++) {
            result = createLicenseDir(locations[index]);
        }

        if (result == null) {
            if (logger.isTraceEnabled()) {
                logger.trace("Failed to create current license directory");
            }

            throw new IOException("Failed to create current license directory");
        }
        return result;
    }

    /**
     * Returns null instead of throwing, so the callers' loops can move on to the next location.
     */
    private File createLicenseDir(final String destPath) {
        File result = null;
        String destFilePath = new StringBuilder(String.valueOf(destPath)).append(LICENSE_DIR_NAME).toString();

        try {
            result = new File(destFilePath);
            FileUtils.forceMkdir(result);
        } catch (Throwable t) {
            if (logger.isTraceEnabled()) {
                logger.trace(new StringBuilder("Failed to create license directory at: ")
                        .append(destFilePath).toString());
            }
            result = null;
        }

        return result;
    }

    /**
     * True only when an old-style file was found and moved. An IOException from the move
     * propagates to loadUserInfo.
     */
    private boolean findAndMigrateOldLicenseTo(final File licenseDir) throws IOException {
        boolean result = false;

        // Migrate old license
        File oldLicenseFile = findOldLicenseFile();
        if (oldLicenseFile != null) {
            File destFile = createLicenseFileForNow(licenseDir);
            FileUtils.moveFile(oldLicenseFile, destFile);
            result = true;
        }

        return result;
    }


    /**
     * Only builds the path from the current time; nothing is created on disk here.
     */
    private File createLicenseFileForNow(File licenseDir) {
        File result = null;
        String fileName = String.format(LICENSE_FILE_NAME_PATTERN, System.currentTimeMillis());
        result = new File(licenseDir, fileName);

        return result;
    }

    /**
     * Clears userInfo and reloads it from every entry in the directory, newest name first, merging
     * records from all files in that order. Returns true if any record reports an operational
     * system status. A directory that cannot be listed leaves userInfo null and returns false.
     */
    private boolean findActiveUserInfo(final File licenseDir) {

        boolean result = false;
        userInfo = null;
        List<File> sortedFiles = getSortedFiles(licenseDir);
        if (sortedFiles != null) {
            // Reads all user info files
            for (File currentFile : sortedFiles) {
                loadUserInfosFromFile(currentFile);
            }

            // Active if any of the loaded user infos is operational
            if (userInfo != null) {
                for (IUserInfo currentUserInfo : userInfo) {
                    if (currentUserInfo.getSystemStatus().isOperational()) {
                        result = true;
                        break;
                    }
                }
                // The size is the number of records across all files.
                logger.info(new StringBuilder("Found ").append(userInfo.size())
                        .append(" license files, active? ").append(result).toString());
            } else {
                logger.info("No User Info found in any of the license files");
            }
        }

        return result;
    }

    /**
     * Every entry is tried, including subdirectories and unrelated files; one that cannot be
     * opened or parsed is logged and skipped while the others still load. The first successful
     * list becomes userInfo itself, and later records are appended to it.
     */
    private void loadUserInfosFromFile(File currentFile) {
        FileInputStream inputStream = null;
        List<IUserInfo> currentUserInfos = null;
        try {
            inputStream = new FileInputStream(currentFile);
            currentUserInfos = readUserInfo(inputStream);

            if (currentUserInfos != null) {
                if (userInfo == null) {
                    userInfo = currentUserInfos;
                } else {
                    userInfo.addAll(currentUserInfos);
                }
            }
        } catch (Throwable t) {
            logger.info(new StringBuilder("Failed to read user info file: ")
                    .append(currentFile.getAbsolutePath()).toString());
            if (logger.isTraceEnabled()) {
                logger.trace(new StringBuilder("Failed to read user info file: ")
                        .append(currentFile.getAbsolutePath()).toString(), t);
            }
        }
    }

    /**
     * Returns null when listFiles does, that is, when the path cannot be listed as a directory.
     * Names are compared in reverse, so under the timestamp pattern a name ending in 120000.lic
     * sorts before one ending in 115959.lic.
     */
    private List<File> getSortedFiles(final File licenseDir) {
        List<File> result = null;

        File[] allFiles = licenseDir.listFiles();
        if (allFiles != null) {
            result = new ArrayList<File>(allFiles.length);

            for (File currentFile : allFiles) {
                result.add(currentFile);
            }
            Collections.sort(result, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o2.getName().compareTo(o1.getName()); // reverse!
                }
            });
        }

        return result;
    }

    /**
     * Chooses the directory the same way loadUserInfo does, including the copy toward a more
     * preferred location. Returns null when the file cannot be opened for writing.
     */
    private FileOutputStream createDestinationFile() throws IOException {
        FileOutputStream result = null;
        File licenseDir = findLicenseDir();
        if (licenseDir == null) {
            licenseDir = createLicenseDir();
        }
        assert (licenseDir != null);
        File destFile = createLicenseFileForNow(licenseDir);
        result = openStreamThatWrites(destFile);

        return result;
    }

    /**
     * A file already holding the same one-second name is deleted first. A null result means
     * createNewFile returned false or the file is not writable.
     */
    private FileOutputStream openStreamThatWrites(final File destFile) throws FileNotFoundException, IOException {

        FileOutputStream result = null;

        // delete file (if exists) for clean-up
        if (destFile.exists()) {
            if (logger.isTraceEnabled()) {
                logger.trace(new StringBuilder("File already exists, deleting: ")
                        .append(destFile.getAbsolutePath()).toString());
            }
            destFile.delete();
        }

        // Creates the new/empty file
        if (destFile.createNewFile() && destFile.canWrite()) {
            result = new FileOutputStream(destFile);

            if (logger.isTraceEnabled()) {
                logger.trace(new StringBuilder("Destination user info file ready for writing: ")
                        .append(destFile.getAbsolutePath()).toString());
            }
        }

        return result;
    }

    /**
     * Returns the first readable old-style file in location order, or null.
     */
    private File findOldLicenseFile() {
        File result = null;
        String[] locations = getSystemInfoLocations();

        for (int index=0; index < locations.length && result == null; index++) {
            result = findOldLicnsenFile(locations[index]);
        }

        if (result == null && logger.isTraceEnabled()) {
            logger.trace("Failed to find current file");
        }
        return result;
    }

    /**
     * Looks for the file directly in the location, not in the license subdirectory. An existing
     * but unreadable file is treated as absent.
     */
    private File findOldLicnsenFile(final String destPath) {
        String destFilePath = new StringBuilder(String.valueOf(destPath)).append(File.separator).append(LICENSE_OLD_FILE_NAME).toString();
        File result = new File(destFilePath);

        if (result.exists()) {
            if (result.canRead()) {
                 if (logger.isTraceEnabled()) {
                    logger.trace(new StringBuilder("Found readble user info file: ")
                            .append(result.getAbsolutePath()).toString());
                }
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace(new StringBuilder("Found file which cannot be read: ")
                            .append(result.getAbsolutePath()).toString());
                }
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Destroys the context but leaves springContext and userInfo set. A failure is logged as a
     * warning instead of thrown.
     */
    public void stop() {
        if (springContext != null) {
            try {
                springContext.destroy();
            } catch (Throwable t) {
                logger.warn("Spring context closing failed", t);
            }
        }
    }

}
