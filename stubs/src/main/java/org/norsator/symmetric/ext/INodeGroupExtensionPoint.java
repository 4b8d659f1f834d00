// Stand-in for the sync engine's API: an extension that applies only to some node groups.
package org.norsator.symmetric.ext;

public interface INodeGroupExtensionPoint {

    String[] getNodeGroupIdsToApplyTo();
}
