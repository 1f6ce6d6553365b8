/*
 * Tests MCSBasedAutoMapper and its parts on small reactions, mostly the esterification of acetic
 * acid with ethanol. Most tests map through computeMapping or through mapReaction on fused
 * components. They then read map numbers back from the reaction's own atoms by index. The helpers
 * check that a numbered atom has the expected number of partners, all of the same element, on the
 * other side.
 */
package beldetia.automapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MolImporter;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Mapper;
import com.beldetia.mapper.marker.MarkerUtil;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MCSBasedAutoMapperTest {
    private static final String ESTERIFICATION = "CC(=O)O.OCC>>CC(=O)OCC.O";

    /**
     * The cast expects reaction SMILES with '>>'. The other tests of this package reuse this
     * helper.
     */
    static RxnMolecule rxn(String smiles) {
        return (RxnMolecule) MolImporter.importMol(smiles);
    }

    /** Maps the fused components as ReactionMapper.map() does, behind its licence check. */
    private static boolean mapReaction(MCSBasedAutoMapper mapper, RxnMolecule reaction) {
        // Map numbers set on the fused molecules show up on the reaction's atoms, and the tests
        // read them back from there.
        return mapper.mapReaction(ReactionMapping.fuse(reaction.getReactants()),
                ReactionMapping.fuse(reaction.getAgents()), ReactionMapping.fuse(reaction.getProducts()));
    }

    /** The atoms of the other side that carry the atom's number. */
    private static int partnerCount(Molecule otherSide, MolAtom atom) {
        int count = 0;
        for (MolAtom other : otherSide.atoms()) {
            // Any matching atom of another element fails the test here, so a count is only
            // returned when every partner has the same element.
            if (other.getAtomMap() == atom.getAtomMap()) {
                assertEquals(atom.getAtno(), other.getAtno());
                count++;
            }
        }
        return count;
    }

    private static int map(RxnMolecule reaction, int atomIndex) {
        return reaction.getAtom(atomIndex).getAtomMap();
    }

    @Test
    void mapsEveryHeavyAtomOntoOneOfTheOtherSide() throws AutoMapperException {
        RxnMolecule reaction = rxn(ESTERIFICATION);
        new MCSBasedAutoMapper().computeMapping(reaction, false);

        for (Molecule reactant : reaction.getReactants()) {
            for (MolAtom atom : reactant.atoms()) {
                assertTrue(atom.getAtomMap() > 0);
                assertEquals(1, partnerCount(ReactionMapping.fuse(reaction.getProducts()), atom));
            }
        }
        // acid C0 C1 O2 O3, ethanol O4 C5 C6 >> ester C7 C8 O9 O10 C11 C12, water O13
        assertEquals(map(reaction, 0), map(reaction, 7));
        assertEquals(map(reaction, 1), map(reaction, 8));
        assertEquals(map(reaction, 2), map(reaction, 9));
        // Only the sum of the two ethyl carbons' numbers is compared, so either pairing of them
        // passes.
        assertEquals(map(reaction, 5) + map(reaction, 6), map(reaction, 11) + map(reaction, 12));
    }

    @Test
    void mcesPhaseMapsTheLargestCommonPiece() throws ReactionMappingException {
        ReactionMapping mapping = new ReactionMapping();
        mapping.setReaction(rxn(ESTERIFICATION), false);
        MaxCliqueMCSBasedMapperModule module = new MaxCliqueMCSBasedMapperModule(false, false);
        // The limit is lifted so that the MCES search runs to its end.
        module.setTimeLimit(Long.MAX_VALUE);
        module.map(mapping);

        Molecule reactants = mapping.getFusedReactants();
        for (int i = 0; i < reactants.getAtomCount(); i++) {
            // Reactant indexes 0 to 3 are the acid's atoms; only they are mapped on the reactant
            // side. Together with 8 mapped atoms in all, this means four product atoms took their
            // numbers.
            assertEquals(i < 4, reactants.getAtom(i).getAtomMap() > 0, "reactant atom " + i);
        }
        assertEquals(8, mapping.getMappedAtomCount());
    }

    @Test
    void debugModeGivesTheResultsOfEachPhase() throws AutoMapperException {
        MapperPhaseResults[] results = new MCSBasedAutoMapper().computeMapping(rxn(ESTERIFICATION), true);

        // Six phase results come back, with OUTPUT at index 1 and CONVERTER at index 5. All 14
        // atoms end up mapped, with one reactant bond broken and one product bond made.
        assertEquals(6, results.length);
        assertEquals(MapperPhaseType.OUTPUT, results[1].type);
        assertEquals(MapperPhaseType.CONVERTER, results[5].type);
        assertEquals(14, results[1].mappedAtomCount);
        assertEquals(1, results[1].breakReactBondCount);
        assertEquals(1, results[1].makeProdBondCount);
    }

    @Test
    void keepsGivenNumbersOnTheirAtoms() {
        // the given mapping sends the acid's OH to the water, which the MCS alone would not
        RxnMolecule reaction = rxn("[CH3:1][C:2](=[O:3])[OH:4].[OH:5]CC>>[CH3:1][C:2](=[O:3])[O:5]CC.[OH2:4]");
        assertTrue(mapReaction(new MCSBasedAutoMapper(), reaction));

        // Atoms 3 and 13 keep 4, and atoms 4 and 10 keep 5. The unnumbered ethanol carbon at index
        // 5 gets a fresh number above 5, which it shares with ester atom 11.
        assertEquals(4, map(reaction, 3));
        assertEquals(5, map(reaction, 4));
        assertEquals(5, map(reaction, 10));
        assertEquals(4, map(reaction, 13));
        assertTrue(map(reaction, 5) > 5 && map(reaction, 5) == map(reaction, 11));
    }

    @Test
    void refusesAGivenNumberRepeatedOnOneSide() {
        // Map number 1 stands on two reactant atoms, so mapReaction returns false rather than
        // throwing.
        assertFalse(mapReaction(new MCSBasedAutoMapper(), rxn("[CH3:1][C:2](=O)[OH:1].OCC>>CC(=O)OCC.O")));
    }

    @Test
    void appliesTheChangingAndMatchingStyles() {
        MCSBasedAutoMapper mapper = new MCSBasedAutoMapper();
        mapper.setMappingStyle(Mapper.MappingStyle.CHANGING);
        RxnMolecule reaction = rxn(ESTERIFICATION);
        assertTrue(mapReaction(mapper, reaction));
        // the acid's methyl and carbonyl oxygen take part in no broken, made or changed bond
        assertEquals(0, map(reaction, 0));
        assertEquals(0, map(reaction, 2));
        // Atom 4, the ethanol oxygen, is one end of the made C-O bond and so stays mapped.
        assertTrue(map(reaction, 4) > 0);

        mapper.setMappingStyle(Mapper.MappingStyle.MATCHING);
        reaction = rxn("CC(=O)Cl.NC>>CC(=O)NC");
        assertTrue(mapReaction(mapper, reaction));
        // The chlorine at index 3 has no product partner, so under MATCHING it stays 0 while every
        // other atom is mapped.
        assertEquals(0, map(reaction, 3));
        for (int i = 0; i < reaction.getAtomCount(); i++) {
            assertEquals(i != 3, map(reaction, i) > 0, "atom " + i);
        }
    }

    @Test
    void marksTheReactionCentreWhenAsked() {
        MCSBasedAutoMapper mapper = new MCSBasedAutoMapper();
        mapper.setMarkBonds(true);
        RxnMolecule reaction = rxn(ESTERIFICATION);
        assertTrue(mapReaction(mapper, reaction));

        int marked = 0;
        for (int i = 0; i < reaction.getBondCount(); i++) {
            // Counts bonds whose masked flags equal 8192, the value MarkerUtilTest expects on
            // broken and made bonds. The esterification has one of each.
            if ((reaction.getBond(i).getFlags() & 61440) == 8192) {
                marked++;
            }
        }
        assertEquals(2, marked);
    }

    @Test
    void iteratingAllMatchesKeepsTheReactionCentre() {
        MCSBasedAutoMapper mapper = new MCSBasedAutoMapper();
        mapper.setIterateAllMatches(true);
        // acetylation of paracetamol's OH: only O-C made and the anhydride's C-O broken
        RxnMolecule reaction = rxn("CC(=O)Nc1ccc(O)cc1.CC(=O)OC(C)=O>>CC(=O)Nc1ccc(OC(C)=O)cc1.CC(O)=O");
        assertTrue(mapReaction(mapper, reaction));

        Molecule products = ReactionMapping.fuse(reaction.getProducts());
        for (MolAtom atom : ReactionMapping.fuse(reaction.getReactants()).atoms()) {
            // Both sides hold the same 18 heavy atoms, so every reactant atom must find exactly
            // one product partner.
            assertEquals(1, partnerCount(products, atom));
        }
        List<MolBond> added = new ArrayList<MolBond>();
        List<MolBond> removed = new ArrayList<MolBond>();
        Map<MolBond, MolBond> changed = new HashMap<MolBond, MolBond>();
        MarkerUtil.collectModifiedBonds(MarkerUtil.createMap(reaction), reaction, added, removed, changed);
        assertEquals(1, added.size());
        assertEquals(1, removed.size());
        assertEquals(0, changed.size());
    }
}
