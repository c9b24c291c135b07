package emitters;

import core.ConfigBase;

/**
 * Adds no members; subclasses get all state and behavior from ConfigBase.
 */
public abstract class EmitterBase extends ConfigBase {
}
