package com.lanrira.studio.core.model;

import java.io.InputStream;

/**
 * Interface that represents a file but not actually using java.io.File.
 */
public interface ITempResource {

  public abstract String getFullName();


  public abstract String getName();


  /**
   * Content is read through this stream, since no java.io.File backs the resource.
   */
  public abstract InputStream openInputStream();


  public abstract String getContentType();

}
