package org.tmatesoft.translator.util;

import org.jetbrains.annotations.NotNull;

/**
 * Name and version of the build, as the logs and log archives show them. The version comes from
 * the jar manifest and is "dev" when run from classes.
 */
public final class ProductInfo {

  private static final ProductInfo INSTANCE = new ProductInfo();

  private ProductInfo() {
  }

  @NotNull
  public static ProductInfo getInstance() {
    return INSTANCE;
  }

  @NotNull
  public String getProductName() {
    return "svnmirror";
  }

  @NotNull
  public String getDescription() {
    final String version = ProductInfo.class.getPackage().getImplementationVersion();
    return String.format("%s %s, Java %s, %s %s", getProductName(), version == null ? "dev" : version,
                         System.getProperty("java.version"), System.getProperty("os.name"), System.getProperty("os.arch"));
  }

}
