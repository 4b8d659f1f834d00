// Stand-in for the sync engine's API: an extension that is handed the engine when it is loaded.
package org.norsator.symmetric.ext;

import org.norsator.symmetric.ISymmetricEngine;

public interface ISymmetricEngineAware {

    void setSymmetricEngine(ISymmetricEngine engine);
}
