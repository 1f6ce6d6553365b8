package com.beldetia.mapper.snapshot;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Snapshot of a molecule is a simple representation which can be used to find atom mappings and
 * identify common atom classes between two atoms.
 * <ul>
 * It is represented by:
 * 
 * <li>A list of atom-class identifiers, sorted by the ascending number of atom occurences in the molecule.
 * <li>A connectivity matrix that describes which blocks and how they are connected.
 * </ul>
 * <p>
 * By default, Snapshot uses the DefaultAtomDescriptor and DefaultBondDescriptor. These
 * parameters for generating the Snapshot can be modified by simply providing
 * other BondDescriptor and AtomDescriptor objects.
 * 
 */
public class Snapshot implements Cloneable {

    /**
     * Atom identifiers sorted by how often each occurs, then by value; ties keep the original atom
     * order.
     */
    final long[] atoms;
    /**
     * connectionTable[i][j] holds {sorted index of the j-th neighbour, bond descriptor} for sorted
     * atom i.
     */
    final int[][][] connectionTable;
    /**
     * order[i] is the original molecule index of sorted position i.
     */
    final int[] order;
    final AtomDescriptor atomDescriptor;
    final BondDescriptor bondDescriptor;

    public Snapshot(MoleculeGraph mol) {
        this(mol, new DefaultAtomDescriptor(), new DefaultBondDescriptor());
    }

    public Snapshot(MoleculeGraph mol, AtomDescriptor atomDescriptor, BondDescriptor bondDescriptor) {
        this.atomDescriptor = atomDescriptor;
        this.bondDescriptor = bondDescriptor;
        // A null molecule yields an empty snapshot, which maps only to another empty one.
        if (mol == null) {
            this.atoms = new long[0];
            this.connectionTable = new int[0][][];
            this.order = new int[0];
            return;
        }
        this.connectionTable = new int[mol.getAtomCount()][][];

        long[] tmpatoms = new long[mol.getAtomCount()];
        for (int i = 0; i < tmpatoms.length; i++) {
            MolAtom atom = mol.getAtom(i);
            tmpatoms[i] = atomDescriptor.getDescriptor(atom); // store unique class identifier
        }

        long[][] atomsWithOrder = sort(tmpatoms); // sort the unique class identifiers
        this.atoms = atomsWithOrder[0];
        long[] lOrder = atomsWithOrder[1];
        this.order = new int[lOrder.length];
        for (int i = 0; i < lOrder.length; i++) {
            this.order[i] = (int) lOrder[i];
        }

        // Runs after sorting so that neighbours can be stored as sorted positions rather than
        // original indices.
        for (int i = 0; i < atoms.length; i++) {// generate connection table
            MolAtom atom = mol.getAtom(order[i]);
            connectionTable[i] = new int[atom.getBondCount()][];
            for (int j = 0; j < atom.getBondCount(); j++) {
                MolBond bond = atom.getBond(j);
                connectionTable[i][j] = new int[] { findIndexOf(mol.indexOf(bond.getOtherAtom(atom)), order),
                        bondDescriptor.getDescriptor(bond) };
            }
        }
    }

    private int findIndexOf(int index, int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (index == array[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Example: identifiers [5, 7, 5] give counts {5:2, 7:1}, sorted identifiers [7, 5, 5] and atom
     * indexes [1, 0, 2]. Equal identifiers always end up adjacent because they share a count.
     */
    private long[][] sort(long[] identifiers) {
        // create a 3n table. n long[] arrays where elements are [identifier,atomindex,#occurences]
        // sort this list by the #occurences, then by identifier.
        List<long[]> atomsWithIndexes = new ArrayList<long[]>();
        for (int i = 0; i < identifiers.length; i++) {
            atomsWithIndexes.add(new long[] { identifiers[i], i, 0 });
        }
        Map<Long, Integer> counts = new HashMap<Long, Integer>();
        for (long[] a : atomsWithIndexes) {
            Integer count = counts.get(a[0]);
            if (count == null) {
                counts.put(a[0], 1);
            } else {
                counts.put(a[0], count + 1);
            }
        }
        for (long[] a : atomsWithIndexes) {
            a[2] = counts.get(a[0]);
        }
        // Collections.sort is stable, so atoms with equal count and identifier stay in original
        // index order.
        Collections.sort(atomsWithIndexes, new Comparator<long[]>() {
            @Override
            public int compare(long[] o1, long[] o2) {
                int cp = Long.compare(o1[2], o2[2]);
                return cp == 0 ? Long.compare(o1[0], o2[0]) : cp;
            }
        });

        // result[0] is the list of sorted identifiers, result[1] is the corresponding list of atom-indexes
        long[][] result = new long[2][];
        result[0] = new long[atomsWithIndexes.size()];
        result[1] = new long[atomsWithIndexes.size()];
        for (int i = 0; i < atomsWithIndexes.size(); i++) {
            result[0][i] = atomsWithIndexes.get(i)[0];
            result[1][i] = atomsWithIndexes.get(i)[1];
        }
        return result;
    }

    /**
     * Equality is decided by the exsistence of a full atom mapping.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Snapshot))
            return false; // reject other objects
        Snapshot snapShot = (Snapshot) obj;
        return (Mapper.getAtomMapping(this, snapShot) != null);
    }

    /**
     * Combines the values of the long array into a hash code.
     */
    @Override
    public int hashCode() {
        // Only the sorted identifiers are hashed. Equals needs identical identifier lists, so
        // equal snapshots share a hash code.
        int code = 0;
        for (int i = 0; i < atoms.length; i++) {
            code = 13 * code + (int) atoms[i];
        }
        return code;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < atoms.length; i++) {
            result.append(atoms[i] + " ");
        }
        result.append('\n');
        for (int i = 0; i < connectionTable.length; i++) {
            result.append(i + ": ");
            for (int j = 0; j < connectionTable[i].length; j++) {
                for (int j2 = 0; j2 < connectionTable[i][j].length; j2++) {
                    result.append(connectionTable[i][j][j2] + " ");
                }
                result.append(' ');
            }
            result.append('\n');
        }
        return result.toString();
    }

    public long[] getAtoms() {
        return atoms;
    }

    public int[][][] getConnectionTable() {
        return connectionTable;
    }

    /**
     * Turns sorted positions into original atom indexes; -1 entries stay -1.
     */
    public int[] getOriginalMapping(int[] mapping) {
        int[] omap = new int[mapping.length];
        for (int i = 0; i < omap.length; i++) {
            omap[i] = mapping[i] > -1 ? order[mapping[i]] : -1;
        }
        return omap;
    }

    public int getOriginal(int index) {
        return index < 0 ? -1 : this.order[index];
    }

    protected int indexOf(int originalIndex) {
        for (int i = 0; i < this.order.length; i++) {
            if (order[i] == originalIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This class makes the greedy algorithm that tries to map two molecule-graphs to each other.
     * Usage:
     * 
     * <pre>
     * int[] map = Mapper.getAtomMapping(snapshot1, snapshot2);
     * </pre>
     * <p>
     * map[i] is the index in the molecule of snapshot2 that atom i of the molecule of snapshot1
     * is mapped to, or null is returned if no full mapping exists.
     * <p>The starting atom for the algorithm can be given by atom1 and atom2
     * (that would be atom a in snapshot1 and b in snapshot2 to start from).
     * 
     */
    public static class Mapper {

        private final Snapshot sn1;
        private final Snapshot sn2;
        private int[] mapping;
        private final int atom1;
        private final int atom2;

        protected Mapper(Snapshot sn1, Snapshot sn2, int[] alreadyMapped, int atom1, int atom2) {
            this.sn1 = sn1;
            this.sn2 = sn2;
            this.mapping = alreadyMapped;
            this.atom1 = atom1;
            this.atom2 = atom2;
        }

        /**
         * Returns, for each original atom of sn1, the original index of its partner in sn2, or
         * null when no full mapping is found. Snapshots whose sorted identifier lists differ are
         * rejected up front.
         */
        public static int[] getAtomMapping(Snapshot sn1, Snapshot sn2) {
            if (!atomListsFit(sn1, sn2))
                return null;
            if (sn1.getAtoms().length == 0)
                return new int[0];

            Mapper c = null;
            int startPoint1 = 0;
            int startPoint2 = 0;
            int[] omap = new int[sn1.getAtoms().length];
            boolean fitFound = false;
            // map from the first index of sn1's arraylist to every position of sn2's atomlist
            // until a fit is found
            int[] map = new int[sn1.getAtoms().length];
            Arrays.fill(map, -1);
            while (startPoint1 > -1) {
                fitFound = false;
                // Candidates in sn2 start at the first position with the same identifier. That
                // block is contiguous, so the first mismatch ends it.
                for (int i = startPoint2; i < sn2.getAtoms().length; i++) {
                    // try to map atom1 in sn2
                    if (sn1.getAtoms()[startPoint1] != sn2.getAtoms()[i]) {
                        break;
                    }
                    // Greedy: the first candidate whose connected part fits is kept and never
                    // revisited.
                    if (!fitFound) {
                        int[] tmpmap = new int[map.length];
                        System.arraycopy(map, 0, tmpmap, 0, map.length);
                        c = new Mapper(sn1, sn2, tmpmap, startPoint1, i);
                        fitFound = c.canBeAtomPair(startPoint1, i, tmpmap) && c.connectionsFit();
                        if (fitFound) {
                            map = tmpmap;
                        }
                    }
                }
                // An atom with no fitting partner ends the search, and the result is null.
                if (!fitFound) {
                    startPoint1 = -1;
                } else {
                    if (c != null) {
                        map = c.mapping;
                        // Each pass maps one connected part; the next pass starts at the lowest
                        // unmapped sorted position.
                        startPoint1 = getFirstUnused(map);
                        // -1 or something from atoms[-1] would throw exception in getFirstIndexOf
                        startPoint2 = startPoint1 > -1 ? getFirstIndexOf(sn2.getAtoms(), sn1.getAtoms()[startPoint1])
                                : -1;
                    }
                }
            }

            if (fitFound && c != null) {

                // map1 becomes sn1's order, so omap is indexed by sn1's original atom index.
                int[] map1 = new int[sn1.getAtoms().length];
                int[] map2 = new int[sn2.getAtoms().length];
                for (int i = 0; i < map1.length; i++) {
                    map1[i] = i;
                }
                map1 = sn1.getOriginalMapping(map1);
                map2 = sn2.getOriginalMapping(c.mapping);
                omap = new int[map1.length];
                for (int i = 0; i < omap.length; i++) {
                    omap[map1[i]] = map2[i];
                }
                return omap;
            } else {
                return null;
            }
        }

        private static int getFirstUnused(int[] map) {
            for (int i = 0; i < map.length; i++) {
                if (map[i] == -1) {
                    return i;
                }
            }
            return -1;
        }

        private static int getFirstIndexOf(long[] array, long value) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) {
                    return i;
                }
            }
            return -1;
        }

        private static boolean atomListsFit(Snapshot sn1, Snapshot sn2) {
            if (sn1.getAtoms().length != sn2.getAtoms().length) {
                return false;
            }
            boolean fit = true;
            for (int i = 0; i < sn1.getAtoms().length; i++) {
                if (fit && sn1.getAtoms()[i] != sn2.getAtoms()[i]) {
                    return false;
                }
                fit &= sn1.getAtoms()[i] == sn2.getAtoms()[i];
            }
            return fit;
        }

        /**
         * The pair needs equal identifiers. An already mapped atom1 accepts only its current
         * partner, and atom2 must not be taken by another atom.
         */
        protected boolean canBeAtomPair(int atom1, int atom2, int[] mapping) {
            if (sn1.getAtoms()[atom1] != sn2.getAtoms()[atom2]) {
                return false;
            }
            if (mapping[atom1] > -1) {
                return mapping[atom1] == atom2;
            }
            boolean usedMapping = false;
            for (int i = 0; i < mapping.length && !usedMapping; i++) {
                usedMapping = mapping[i] == atom2;
            }
            return !usedMapping;
        }

        /** return true if connectionLists of atom1 and atom2 "fit". */
        private boolean connectionsFit() {
            // Depth-first extension. This check ends the recursion at ring closures: revisiting a
            // mapped atom only asks whether the pairing agrees.
            if (mapping[atom1] > -1) {
                return mapping[atom1] == atom2;
            }
            // Set before recursing so that neighbours leading back here see the pair as taken.
            mapping[atom1] = atom2;
            int[][] connectionList1 = sn1.getConnectionTable()[atom1];
            int[][] connectionList2 = sn2.getConnectionTable()[atom2];

            int[] tmpMap = new int[mapping.length];
            System.arraycopy(mapping, 0, tmpMap, 0, tmpMap.length);
            for (int i = 0; i < connectionList1.length; i++) {
                boolean fitFound = false;
                for (int j = 0; j < connectionList2.length && !fitFound; j++) {
                    if (connectionList1[i][1] == connectionList2[j][1]) { // bonds are of equal multiplicity
                        // check if next branches fit each other too
                        if (canBeAtomPair(connectionList1[i][0], connectionList2[j][0], tmpMap)) {
                            // The recursive Mapper writes straight into tmpMap, so a failed
                            // attempt leaves partial pairs there.
                            if (new Mapper(sn1, sn2, tmpMap, connectionList1[i][0], connectionList2[j][0])
                                    .connectionsFit()) {
                                // Commit, so that later neighbours of atom1 are checked against
                                // this branch's pairs.
                                System.arraycopy(tmpMap, 0, mapping, 0, mapping.length);
                                fitFound = true;
                                break;
                            } else {
                                // Undo the failed branch's partial pairs before trying the next
                                // neighbour of atom2.
                                System.arraycopy(mapping, 0, tmpMap, 0, mapping.length);
                            }
                        }
                    }
                }
                // Each neighbour of atom1 needs a partner with the same bond descriptor; the first
                // one found is kept.
                if (!fitFound) {
                    return false;
                }
            }
            System.arraycopy(tmpMap, 0, mapping, 0, mapping.length);
            return true;
        }

    }

    @Override
    public Snapshot clone() {
        Snapshot clone;
        try {
            // super.clone copies field references, so the clone shares the atoms, order and
            // connection table arrays.
            clone = (Snapshot) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
        return clone;
    }

    public Molecule applyBonds(Molecule mol) {
        Molecule molecule = mol.cloneMoleculeWithDocument();
        // 49151: option flags selecting which explicit hydrogens are converted
        Hydrogenize.convertExplicitHToImplicit(molecule, 49151);

        // Atom counts must match after hydrogen conversion, because snapshot positions are
        // translated to atom indexes of this molecule.
        if (this.getAtoms().length != molecule.getAtomCount()) {
            System.err.println("Topological failure");
            return null;
        }
        Molecule modified = molecule.cloneMoleculeWithDocument();
        for (int i = 0; i < connectionTable.length; i++) {
            MolAtom atom1 = modified.getAtom(getOriginal(i));
            for (int j = 0; j < connectionTable[i].length; j++) {
                // Treats the bond descriptor as a bond type, as DefaultBondDescriptor produces.
                // Each bond is visited from both ends and gets the same type twice.
                int type = connectionTable[i][j][1];
                MolAtom atom2 = modified.getAtom(getOriginal(connectionTable[i][j][0]));
                MolBond bond = atom1.getBondTo(atom2);
                if (bond == null) {
                    System.err.println("Topological failure");
                    // Atom maps 1 and 2 mark the two unbonded atoms in the SMILES printed below.
                    atom1.setAtomMap(1);
                    atom2.setAtomMap(2);
                    System.err.println(modified.toFormat("smiles"));
                    return null;
                }
                bond.setType(type);
            }
        }
        return modified;
    }

}
