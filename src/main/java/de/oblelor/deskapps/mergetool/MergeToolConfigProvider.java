/*
 * Supplies the current MergeToolConfig to code that reads settings on demand.
 */
package de.oblelor.deskapps.mergetool;

public interface MergeToolConfigProvider
{
    public MergeToolConfig getConfig();
}
