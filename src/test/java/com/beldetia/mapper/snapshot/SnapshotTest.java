/*
 * Tests Snapshot: equality that ignores atom order but not constitution or stereo, the atom
 * mapping between two equal snapshots, and copying a snapshot's bond types onto a molecule of the
 * same atoms.
 */
package com.beldetia.mapper.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MolImporter;

import org.junit.jupiter.api.Test;

class SnapshotTest {

    /**
     * Parses the SMILES through MolImporter, which throws IllegalArgumentException on unreadable
     * input.
     */
    private static Snapshot snapshot(String smiles) {
        return new Snapshot(MolImporter.importMol(smiles));
    }

    @Test
    void equalForTheSameMoleculeInAnotherAtomOrder() {
        Molecule first = MolImporter.importMol("CC(=O)Nc1ccccc1");
        Molecule second = MolImporter.importMol("c1ccc(NC(C)=O)cc1");
        Snapshot snapshot = new Snapshot(first);
        assertEquals(snapshot, new Snapshot(second));

        // The loop reads mapping[i] as the index in second of first's atom i, and checks that
        // every bond of first joins mapped atoms of the same element with the same type.
        int[] mapping = Snapshot.Mapper.getAtomMapping(snapshot, new Snapshot(second));
        for (int i = 0; i < first.getBondCount(); i++) {
            MolBond bond = first.getBond(i);
            MolAtom atom1 = second.getAtom(mapping[first.indexOf(bond.getAtom1())]);
            MolAtom atom2 = second.getAtom(mapping[first.indexOf(bond.getAtom2())]);
            assertEquals(bond.getAtom1().getAtno(), atom1.getAtno());
            assertEquals(bond.getType(), atom1.getBondTo(atom2).getType());
        }

        // the two sodium ions stand apart, and each takes one of the other's
        mapping = Snapshot.Mapper.getAtomMapping(snapshot("[Na+].[Na+].[O-]C(=O)C(=O)[O-]"),
                snapshot("[O-]C(=O)C(=O)[O-].[Na+].[Na+]"));
        // The second SMILES puts the oxalate's six atoms first, so its sodium ions sit at 6 and 7,
        // and either pairing sums to 13.
        assertEquals(13, mapping[0] + mapping[1]);
    }

    @Test
    void notEqualForAnotherMoleculeOrTheEnantiomer() {
        assertNotEquals(snapshot("CCO"), snapshot("COC"));
        // The two alanines differ only at the chiral carbon, so equality must count stereo.
        assertNotEquals(snapshot("C[C@H](N)C(=O)O"), snapshot("C[C@@H](N)C(=O)O"));
    }

    @Test
    void appliesItsBondTypesToAMoleculeOfTheSameAtoms() {
        Molecule kekule = snapshot("C1=CC=CC=C1").applyBonds(MolImporter.importMol("c1ccccc1"));
        int doubles = 0;
        for (MolBond bond : kekule.getBondArray()) {
            doubles += bond.getType() == MolBond.DOUBLE ? 1 : 0;
            assertNotEquals(MolBond.AROMATIC, bond.getType());
        }
        // Benzene's Kekulé form has three double bonds out of six.
        assertEquals(3, doubles);

        // Toluene has one atom more than benzene, so no bond types apply and the result is null.
        assertNull(snapshot("C1=CC=CC=C1").applyBonds(MolImporter.importMol("Cc1ccccc1")));
    }
}
