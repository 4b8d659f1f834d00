// Stand-in for the sync engine's API: how binary values of a batch are encoded.
package org.norsator.db.util;

public enum BinaryEncoding {
    BASE64
}
