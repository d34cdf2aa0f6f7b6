package com.lanrira.studio.core.metamodel;

import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.IResourceControl;

import java.util.List;

public interface IResourceType extends IMetamodelObject {

   /**
    * Detection scores where a higher score wins. PREFIX is 400-100=300 and CONTENT is 400+200=600,
    * so content detection outranks both the exact name and the prefix.
    */
   public static int DTSCORE_DECENDANT = 10;// small score
   public static int DTSCORE_EXTENSION = 100;// has the extension..
   public static int DTSCORE_EXACT_NAME = 400;// full name, prefix will be  weaker
   public static int DTSCORE_PREFIX = DTSCORE_EXACT_NAME - 100;
   public static int DTSCORE_CONTENT = DTSCORE_EXACT_NAME + 200;// will beat the prefix detection (so it's tested / processed first)

   public static final String DEFAULT_RESOURCE_PATH_DELIMITER = "/";

   IResourceType getParent();

   int getDetectionScore();

   IResource getResource(String aResourcePath);

   IResourceControl provideResource(String aResourcePath);

   List<IResource> getResourcesByPathPrefix(String pathPrefix);

   public boolean requiresTwoPassAnalysis();
}
