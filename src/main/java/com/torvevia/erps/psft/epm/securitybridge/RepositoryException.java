/*
 * Checked exception that carries only a message string.
 */
package com.torvevia.erps.psft.epm.securitybridge;

public class RepositoryException extends Exception
{
  public RepositoryException(String message)
  {
    super(message);
  }
}
