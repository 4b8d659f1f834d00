// Stand-in for the sync engine's API: the engine's parameters.
package org.norsator.symmetric.service;

public interface IParameterService {

    String getString(String name, String defaultValue);
}
