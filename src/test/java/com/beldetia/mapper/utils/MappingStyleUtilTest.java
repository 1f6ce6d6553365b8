package com.beldetia.mapper.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import beldetia.struc.MolImporter;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Mapper;

import org.junit.jupiter.api.Test;

class MappingStyleUtilTest {

    private static int[] styled(String smiles, Mapper.MappingStyle style, int[] template) {
        RxnMolecule reaction = (RxnMolecule) MolImporter.importMol(smiles);
        MappingStyleUtil.appendStyle(reaction, false, style, template);
        // getMapping lists the numbers of the reactant atoms, then those of the product atoms, in
        // atom order.
        return MappingStyleUtil.getMapping(reaction);
    }

    /**
     * With the template {5, 0, 0, 0}, the reactant carbon's 5 passes to its partner, and the
     * oxygens take 1, the first number the template does not use.
     */
    @Test
    void appliesTheStylesAndTheTemplate() {
        // C2-O4 broken and C2-O5 made: only their atoms change
        assertArrayEquals(new int[] {0, 2, 0, 4, 5, 0, 0, 0, 2, 0, 5, 0, 0, 4},
                styled("[CH3:1][C:2](=[O:3])[OH:4].[OH:5][CH2:6][CH3:7]>>[CH3:1][C:2](=[O:3])[O:5][CH2:6][CH3:7].[OH2:4]",
                        Mapper.MappingStyle.CHANGING, null));
        // the chlorine has no partner
        assertArrayEquals(new int[] {1, 2, 3, 0, 5, 6, 1, 2, 3, 5, 6},
                styled("[CH3:1][C:2](=[O:3])[Cl:4].[NH2:5][CH3:6]>>[CH3:1][C:2](=[O:3])[NH:5][CH3:6]",
                        Mapper.MappingStyle.MATCHING, null));
        // the template's number stays, the others take the first numbers that it does not use
        assertArrayEquals(new int[] {5, 1, 5, 1},
                styled("[CH3:1][OH:2]>>[CH3:1][OH:2]", Mapper.MappingStyle.COMPLETE, new int[] {5, 0, 0, 0}));
    }
}
