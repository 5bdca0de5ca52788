package common;

import repository.ServerConfigurationRepository;

/**
 * Gives parts of the app the shared services they need.
 */
public interface ServiceLocator {

    ServerConfigurationRepository getServerConfigurationRepository();
}
