/*
 * Returns 0 as soon as an atom map joins atoms of different element or mass number across the
 * reaction, and 1 otherwise. Each side is reduced to a map-to-atom table of its mapped atoms, and
 * every reactant map is checked against the product atom with the same map.
 */
package com.beldetia.mapper.score;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.HashMap;
import java.util.Map;

public class StructureScore extends MappingScoreRV {

    @Override
    public double score(RxnMolecule molecule) {
        Map<Integer, MolAtom> productMapping = getMapping(getProduct(molecule));
        Map<Integer, MolAtom> reactantMapping = getMapping(getReactant(molecule));

        for (Integer map : reactantMapping.keySet()) {
            if (!fit(productMapping.get(map), reactantMapping.get(map))) {
                return 0;
            }
        }

        return 1;
    }

    /**
     * Only positive maps are kept; when several atoms share a map, the last one wins.
     */
    private static Map<Integer, MolAtom> getMapping(Molecule molecule) {
        Map<Integer, MolAtom> mapping = new HashMap<Integer, MolAtom>();
        for (int i=0; i<molecule.getAtomCount(); i++) {
            int map = molecule.getAtom(i).getAtomMap();
            if (map > 0) {
                mapping.put(map, molecule.getAtom(i));
            }
        }
        return mapping;
    }

    private boolean fit(MolAtom atom1, MolAtom atom2) {
        // A map present on only one side does not count against the mapping.
        if (atom1 == null || atom2 == null) {
            return true;
        } else if (atom1.getAtno() != atom2.getAtno()) {
            return false;
        } else if (atom1.getMassno() != atom2.getMassno()) {
            return false;
        }

        return true;
    }
}
