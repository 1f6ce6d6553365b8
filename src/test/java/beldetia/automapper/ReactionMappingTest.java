/*
 * Checks how ReactionMapping picks map numbers for atom pairs, tracing one reaction through three
 * pairings.
 */
package beldetia.automapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class ReactionMappingTest {

    @Test
    void pairsAtomsWithTheFirstNumberNotInUse() throws ReactionMappingException {
        ReactionMapping mapping = new ReactionMapping();
        mapping.setReaction(MCSBasedAutoMapperTest.rxn("[CH3:2]CO>>C[CH2:1]O"), false);
        Molecule reactants = mapping.getFusedReactants();
        Molecule products = mapping.getFusedProducts();

        // Numbers 1 and 2 are already on atoms, so the search from 1 moves on to 3, which both
        // atoms get.
        mapping.setMappedAtomPair(reactants.getAtom(1), products.getAtom(0));
        assertEquals(3, reactants.getAtom(1).getAtomMap());
        assertEquals(3, products.getAtom(0).getAtomMap());

        mapping.setMappedAtomPair(reactants.getAtom(2), products.getAtom(2));
        assertEquals(4, products.getAtom(2).getAtomMap());

        // Unmapping the product atom frees 1. Resetting the search start lets the next pair take
        // 1, which replaces the reactant's 2 and leaves all six atoms mapped.
        mapping.setProductAtomMap(products.getAtom(1), 0);
        mapping.setNextMapNumber(1);
        mapping.setMappedAtomPair(reactants.getAtom(0), products.getAtom(1));
        assertEquals(1, mapping.getReaction().getAtom(0).getAtomMap());
        assertEquals(6, mapping.getMappedAtomCount());
    }
}
