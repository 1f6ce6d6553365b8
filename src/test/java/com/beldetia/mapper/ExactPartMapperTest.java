package com.beldetia.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MolImporter;
import beldetia.struc.RxnMolecule;

import org.junit.jupiter.api.Test;

class ExactPartMapperTest {

    /** Maps the reaction through ReactionMapper's own fusing, as map() does behind its licence check. */
    private static RxnMolecule mapReaction(String smiles) {
        RxnMolecule reaction = (RxnMolecule) MolImporter.importMol(smiles);
        assertTrue(new ExactPartMapper(true).mapReaction(ReactionMapper.fuse(reaction.getReactants()),
                ReactionMapper.fuse(reaction.getAgents()), ReactionMapper.fuse(reaction.getProducts())));
        return reaction;
    }

    /** The atom of the molecules that carries the atom's number, of the same element. */
    private static MolAtom partner(Molecule[] molecules, MolAtom atom) {
        MolAtom partner = null;
        for (Molecule molecule : molecules) {
            for (MolAtom other : molecule.atoms()) {
                // Atoms numbered 0 are unmapped and are never paired, not even with each other.
                if (atom.getAtomMap() > 0 && other.getAtomMap() == atom.getAtomMap()) {
                    // A second atom with the same number fails the test, so the returned partner
                    // is unique.
                    assertEquals(null, partner);
                    assertEquals(atom.getAtno(), other.getAtno());
                    partner = other;
                }
            }
        }
        return partner;
    }

    @Test
    void mapsTheExactlyMatchingParts() {
        RxnMolecule reaction = mapReaction("CC(=O)Cl.Nc1ccccc1>>CC(=O)Nc1ccccc1.Cl");
        Molecule acetanilide = reaction.getProduct(0);
        for (MolAtom atom : acetanilide.atoms()) {
            assertTrue(partner(reaction.getReactants(), atom) != null);
        }
        // The product atoms are C0 C1 O2 N3: the carbonyl carbon pairs with atom 1 of the acetyl
        // chloride, and the nitrogen with atom 0 of the aniline.
        assertEquals(reaction.getReactant(0).getAtom(1), partner(reaction.getReactants(), acetanilide.getAtom(1)));
        assertEquals(reaction.getReactant(1).getAtom(0), partner(reaction.getReactants(), acetanilide.getAtom(3)));
    }

    @Test
    void secondPhaseWorksOnThePartOfARingThatTheFirstLeft() {
        // the first phase maps the five carbons; the second is left the nitrogens, on a part of the
        // pyrazole ring, and no exact part of them stands on both sides
        RxnMolecule reaction = mapReaction("CC(=O)CC(C)=O.NN>>Cc1cc(C)n[nH]1.O.O");
        Molecule pyrazole = reaction.getProduct(0);
        for (int i = 0; i < pyrazole.getAtomCount(); i++) {
            // Pyrazole atoms 0 to 4 are the carbons; atoms 5 and 6 are the nitrogens.
            assertEquals(i < 5, partner(reaction.getReactants(), pyrazole.getAtom(i)) != null, "pyrazole atom " + i);
        }
    }
}
