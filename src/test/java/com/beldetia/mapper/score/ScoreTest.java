package com.beldetia.mapper.score;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolImporter;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Score;

import org.junit.jupiter.api.Test;

class ScoreTest {

    private static RxnMolecule rxn(String smiles) {
        return (RxnMolecule) MolImporter.importMol(smiles);
    }

    @Test
    void scoresARightMappingAboveAWrongOne() {
        RxnMolecule right = rxn("[CH3:1][C:2](=[O:3])[OH:4].[OH:5][CH2:6][CH3:7]>>[CH3:1][C:2](=[O:3])[O:5][CH2:6][CH3:7].[OH2:4]");
        // the acid's methyl and the ethanol's CH2 swapped
        RxnMolecule wrong = rxn("[CH3:6][C:2](=[O:3])[OH:4].[OH:5][CH2:1][CH3:7]>>[CH3:1][C:2](=[O:3])[O:5][CH2:6][CH3:7].[OH2:4]");

        for (Score<RxnMolecule> score : new Score[] {new ChainedScore(), new MappingScoreGeneratorZsM(),
                new AddedBondPercentageScore()}) {
            // The class name in the message identifies the score that fails.
            assertTrue(score.score(right) > score.score(wrong), score.getClass().getSimpleName());
        }
    }

    @Test
    void weighsEachKindOfChange() {
        // Diels-Alder: two C-C bonds made, each a hundredth of a broken one, over six atoms
        RxnMolecule dielsAlder = rxn("[CH2:1]=[CH:2][CH:3]=[CH2:4].[CH2:5]=[CH2:6]>>[CH2:1]1[CH:2]=[CH:3][CH2:4][CH2:5][CH2:6]1");
        // 1 - 0.02/6 is about 0.99667.
        assertEquals(1 - 0.02 / 6, new CCBondScore().score(dielsAlder), 1e-9);

        // the hydrogen moves onto a bromine that no reactant has: Cl and Br stand on one side only, the
        // hydrogen's change counts twice and its reuse once, the ethane is unchanged: 5 of 6
        RxnMolecule reaction = rxn("[H:1][Cl:2].[CH3:4][CH3:5]>>[H:1][Br:3].[CH3:4][CH3:5]");
        // 1 - 5/6 is about 0.16667.
        assertEquals(1 - 5.0 / 6, new MappingScoreGeneratorZsM().score(reaction), 1e-9);
    }

    @Test
    void structureScoreIsZeroForAMappingBetweenElements() {
        RxnMolecule reaction = rxn("[CH3:1][OH:2]>>[OH:1][CH3:2]");
        // The carbon and the oxygen are paired across elements; ChainedScore gives 0 for this
        // mapping too.
        assertEquals(0, new StructureScore().score(reaction));
        assertEquals(0, new ChainedScore().score(reaction));
    }
}
