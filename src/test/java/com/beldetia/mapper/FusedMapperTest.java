/*
 * Checks that FusedMapper.map is refused without a licence. It also checks that the static
 * getScore ranks the correct esterification mapping above one with two carbons' numbers swapped.
 */
package com.beldetia.mapper;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolImporter;
import beldetia.struc.RxnMolecule;

import org.junit.jupiter.api.Test;

class FusedMapperTest {

    private static RxnMolecule rxn(String smiles) {
        return (RxnMolecule) MolImporter.importMol(smiles);
    }

    @Test
    void isRefusedByTheLicenceAndRanksTheRightMappingFirst() {
        assertThrows(SecurityException.class, () -> new FusedMapper().map(rxn("CC(=O)O.OCC>>CC(=O)OCC.O")));

        // The two mappings differ only in numbers 1 and 6 on the reactant side. The wrong one
        // pairs the acid's methyl with the ethyl CH2.
        double right = FusedMapper.getScore(
                rxn("[CH3:1][C:2](=[O:3])[OH:4].[OH:5][CH2:6][CH3:7]>>[CH3:1][C:2](=[O:3])[O:5][CH2:6][CH3:7].[OH2:4]"));
        double wrong = FusedMapper.getScore(
                rxn("[CH3:6][C:2](=[O:3])[OH:4].[OH:5][CH2:1][CH3:7]>>[CH3:1][C:2](=[O:3])[O:5][CH2:6][CH3:7].[OH2:4]"));
        assertTrue(right > wrong);
    }
}
