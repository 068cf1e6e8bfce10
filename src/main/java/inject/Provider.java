package inject;

import source.InstanceSource;

/**
 * Supplies an object on request.
 */
public interface Provider extends InstanceSource {}
