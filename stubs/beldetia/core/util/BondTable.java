/*
 * Stand-in for the maker's beldetia.core.util.BondTable, which no registry serves:
 * the bond indices between the atom pairs of a molecule, with only the members that the project calls.
 */
package beldetia.core.util;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * A table of the bond between each pair of atoms of a molecule, as it was when the table was made.
 */
public class BondTable {
    private final int[][] bondIndex;

    public BondTable(Molecule molecule) {
        bondIndex = new int[molecule.getAtomCount()][molecule.getAtomCount()];
        for (int[] row : bondIndex) {
            Arrays.fill(row, -1);
        }
        for (int k = 0; k < molecule.getBondCount(); k++) {
            MolBond bond = molecule.getBond(k);
            int i = molecule.indexOf(bond.getAtom1());
            int j = molecule.indexOf(bond.getAtom2());
            bondIndex[i][j] = k;
            bondIndex[j][i] = k;
        }
    }

    public int getAtomCount() {
        return bondIndex.length;
    }

    /**
     * @return the index of the bond between atoms i and j, -1 when there is none
     */
    public int getBondIndex(int i, int j) {
        return bondIndex[i][j];
    }
}
