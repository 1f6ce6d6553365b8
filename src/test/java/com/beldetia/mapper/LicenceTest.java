/*
 * Checks that each listed ReactionMapper, given an environment with no valid licence, refuses map
 * with a SecurityException and leaves the reaction unmapped.
 */
package com.beldetia.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.automapper.MCSBasedAutoMapper;
import beldetia.struc.MolImporter;
import beldetia.struc.RxnMolecule;

import org.junit.jupiter.api.Test;

class LicenceTest {

    @Test
    void everyMapperIsRefused() {
        for (ReactionMapper mapper : new ReactionMapper[] {new MCSBasedAutoMapper(), new ExactPartMapper(false)}) {
            RxnMolecule reaction = (RxnMolecule) MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OCC.O");
            mapper.setLicenseEnvironment("test");
            SecurityException refusal = assertThrows(SecurityException.class, () -> mapper.map(reaction));
            assertEquals("No valid licence for Automapper", refusal.getMessage());
            // Atom 0 still carries 0, so the refusal comes before any number is written.
            assertEquals(0, reaction.getAtom(0).getAtomMap());
            assertFalse(mapper.isLicensed());
        }
    }
}
