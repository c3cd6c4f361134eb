/*
 * Persists an Entitlement made by EntityFactory from a descriptor and reads it back through
 * Entitlement.getDao in three states. With the object cached, the lookup gives the same instance;
 * with the cache cleared, it gives a new, equal instance rebuilt from the row; after
 * PersistenceManager.clearTable, it gives null. Each step depends on the one before having stored
 * or cleared the entitlement.
 */
package com.quaroria.jones.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.entitlement.Entitlement;
import com.quaroria.jones.entitlement.EntitlementDescriptor;
import com.quaroria.jones.model.factory.EntityFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import dagger.ObjectGraph;

/**
 * A stored row comes back through the DAO that PersistenceManager hands the model, with the
 * object cache the app relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistenceManagerTest {

    @Test
    public void entitlementRoundTripsThroughTheDatabaseAndTheObjectCache() throws Exception {
        final ObjectGraph graph = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph();
        final EntitlementDescriptor descriptor = new EntitlementDescriptor();
        // The productId is the id that the queryForId calls below look up.
        descriptor.productId = "com.example.issue1";
        descriptor.accessTicket = "{\"ticket\":1}";
        descriptor.signature = "sig";
        descriptor.sources = Arrays.asList("store", "web");
        final Entitlement entitlement = graph.get(EntityFactory.class).createEntitlement(descriptor);

        entitlement.persist();

        // While the object lives, a lookup by id gives the same instance.
        assertSame(entitlement, Entitlement.getDao().queryForId("com.example.issue1"));

        // As after a restart: the row is read back from the database and post-constructed.
        Entitlement.getDao().getObjectCache().clear(Entitlement.class);
        final Entitlement loaded = Entitlement.getDao().queryForId("com.example.issue1");
        // A different instance proves the row was actually read; the equality check shows equals
        // survives the round trip.
        assertNotSame(entitlement, loaded);
        assertEquals(entitlement, loaded);
        assertEquals("sig", loaded.getSignature());
        // The sources list comes back with its order kept.
        assertEquals(Arrays.asList("store", "web"), loaded.getSources());
        // false here means the loaded object's post-construction is already done.
        assertFalse(loaded.shouldPostConstruct());

        // Clearing the table also forgets the cached objects.
        graph.get(PersistenceManager.class).clearTable(Entitlement.class);
        // null rather than the instance read before, so the cached objects went with the rows.
        assertNull(Entitlement.getDao().queryForId("com.example.issue1"));
    }
}
