package com.eldanex.server.manageddirectory.entity;

import com.eldanex.common.util.FilePathBuilder;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagedDirectoryUtils {

  private static final Log log = LogFactory.getLog(FullyQualifiedPathManagedDirectoryUserType.class);

  /**
   * Builds a path from the directory mapped to the named location (if any), the subdirectory
   * and the directory name (the id when there is none).
   */
  public static String createFullyQualifiedPath(Map<String, String> areaMap, String namedLocation, String subDirectory, String directoryName, String id) {

    // Builds the fully qualified path.
    FilePathBuilder fullyQualifiedPath = new FilePathBuilder();

    String importDir = null;    
    // areaMap must not be null when namedLocation is set; an unknown or null location simply
    // leaves off the leading directory.
    if ((namedLocation != null) && (areaMap.containsKey(namedLocation))) {
      importDir = areaMap.get(namedLocation);
      fullyQualifiedPath.append(importDir);
    }

    fullyQualifiedPath.append(subDirectory);
    // For a location mapped to a base directory, subdirectory "in" and name "d1" the parts are
    // joined in that order; without a name the directory is named after its id.
    fullyQualifiedPath.append(directoryName != null ? directoryName : id);

    return fullyQualifiedPath.toString();
  }
}
