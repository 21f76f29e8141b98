/*
 * Checks that each NetworkType label (upper-cased) and flag, and each ConcreteNetworkType label
 * (lower-cased), look up their own constant, and that unmatched input gives NONE.
 */
package com.netease.pharos.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTypeTest {

    @Test
    public void labelsAndFlagsMapBackToTheirTypes() {
        // Covers NONE too, so its own label and flag must resolve to NONE.
        for (NetworkType t : NetworkType.values()) {
            assertEquals(t, NetworkType.getNetwork(t.value().toUpperCase()));
            assertEquals(t, NetworkType.getNetwork(t.flag()));
        }
        assertEquals(NetworkType.NONE, NetworkType.getNetwork("lte"));
        assertEquals(NetworkType.NONE, NetworkType.getNetwork(7));

        for (ConcreteNetworkType t : ConcreteNetworkType.values()) {
            assertEquals(t, ConcreteNetworkType.getNetwork(t.value().toLowerCase()));
        }
        // A null label must give NONE rather than throw.
        assertEquals(ConcreteNetworkType.NONE, ConcreteNetworkType.getNetwork(null));
        assertEquals(ConcreteNetworkType.NONE, ConcreteNetworkType.getNetwork("6G"));
    }
}
