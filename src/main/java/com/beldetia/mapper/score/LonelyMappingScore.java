/*
 * Penalises atoms whose map has no partner on the other side of the reaction, counting only
 * leftovers that share an element with leftovers on the other side. Atoms of each fused side are
 * matched by map number, and matched pairs are dropped. Hydrogens are then stripped, and leftovers
 * whose element is missing at the matching position on the other side are discarded. If either
 * side ends up empty the score is 1.0; otherwise it is 1 minus the leftover count over the
 * reaction's atom count.
 */
package com.beldetia.mapper.score;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LonelyMappingScore extends MappingScoreRV {
    @Override public double score(RxnMolecule molecule) {
        Molecule reactant = getReactant(molecule);
        Molecule product = getProduct(molecule);
        List<MolAtom> reactantAtoms = new ArrayList<MolAtom>();
        List<MolAtom> productAtoms = new ArrayList<MolAtom>();

        collectLonelyAtoms(reactant, product, reactantAtoms, productAtoms);
        removeLonelyTypesAndHydrogens(reactantAtoms, productAtoms);

        if (reactantAtoms.isEmpty() || productAtoms.isEmpty()) {
            return 1.0;
        } else {
            // E.g. one leftover carbon on each side and a getAtomCount of 20 give 1 - 2/20 = 0.9.
            return 1.0 - (double)(reactantAtoms.size()+productAtoms.size())/molecule.getAtomCount();
        }
    }

    private static void collectLonelyAtoms(Molecule mol1, Molecule mol2, List<MolAtom> mol1Atoms, List<MolAtom> mol2Atoms) {
        getAtomsInMappingOrder(mol1, mol1Atoms);
        getAtomsInMappingOrder(mol2, mol2Atoms);

        int mol1Index = 0;
        int mol2Index = 0;
        // Both lists are sorted by map, so equal maps are removed in place without moving the
        // indices, and the smaller map is skipped as having no partner. Unmapped atoms share map 0
        // and are paired off the same way.
        while (mol1Index < mol1Atoms.size() && mol2Index<mol2Atoms.size()) {
            int map1 = mol1Atoms.get(mol1Index).getAtomMap();
            int map2 = mol2Atoms.get(mol2Index).getAtomMap();
            if (map1 < map2) {
                mol1Index++;
            } else if (map1 == map2) {
                mol1Atoms.remove(mol1Index);
                mol2Atoms.remove(mol2Index);
            } else {
                mol2Index++;
            }
        }
    }

    private static void getAtomsInMappingOrder(Molecule mol, List<MolAtom> atomList) {
        atomList.clear();
        for (MolAtom atom: mol.getAtomArray()) {
            atomList.add(atom);
        }
        Collections.sort(atomList, new Comparator<MolAtom>() {
            @Override public int compare(MolAtom o1, MolAtom o2) {
                return o1.getAtomMap()-o2.getAtomMap();
            }
        });
    }

    private static void removeLonelyTypesAndHydrogens(List<MolAtom> mol1Atoms, List<MolAtom> mol2Atoms) {
        sortByType(mol1Atoms);
        sortByType(mol2Atoms);

        int mol1Index = 0;
        int mol2Index = 0;

        // After sorting by atomic number, hydrogens sit at the front, so removing from index 0
        // clears them.
        while (!mol1Atoms.isEmpty() && mol1Atoms.get(0).getAtno()==1) {
            mol1Atoms.remove(0);
        }

        while (!mol2Atoms.isEmpty() && mol2Atoms.get(0).getAtno()==1) {
            mol2Atoms.remove(0);
        }

        // An atom whose element sorts below the other list's current atom is removed; equal
        // elements are kept as a pair. Once one list runs out, any atoms remaining past the other
        // index stay.
        while (mol1Index < mol1Atoms.size() && mol2Index<mol2Atoms.size()) {
            int atno1 = mol1Atoms.get(mol1Index).getAtno();
            int atno2 = mol2Atoms.get(mol2Index).getAtno();
            if (atno1 < atno2) {
                mol1Atoms.remove(mol1Index);
            } else if (atno1 == atno2) {
                mol1Index++;
                mol2Index++;
            } else {
                mol2Atoms.remove(mol2Index);
            }
        }
    }

    private static void sortByType(List<MolAtom> list) {
        Collections.sort(list, new Comparator<MolAtom>() {
            @Override public int compare(MolAtom o1, MolAtom o2) {
                return o1.getAtno()-o2.getAtno();
            }
        });
    }
}
