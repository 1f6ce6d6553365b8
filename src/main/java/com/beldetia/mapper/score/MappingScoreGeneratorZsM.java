/*
 * Scores a mapping by how many mapped atoms keep the same set of neighbour maps. Each side's atoms
 * are indexed by map number together with their sorted neighbour maps. Every map from 1 to the
 * highest is then classed as reactant-only, product-only, unchanged or changed. A changed map that
 * the hydrogen table lists, whose single neighbour map is nonzero and absent from the reactant
 * side, adds a further penalty. Changed atoms weigh 2, and the score is 1 minus the weighted
 * changes over the weighted maps.
 */
package com.beldetia.mapper.score;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Score;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MappingScoreGeneratorZsM implements Score<RxnMolecule> {
    @Override public double score(RxnMolecule rxn) {
        Map<Integer, int[]> reactantNeighbourhood = getMappingNeighborhood(rxn.getReactants());
        Map<Integer, int[]> productNeighbourhood = getMappingNeighborhood(rxn.getProducts());

        // Built from the reaction object's own atom list: each hydrogen's map points to the map of
        // its one neighbour, or to 0 when it has no bond or several.
        Map<Integer, Integer> hydrogenMapNeighborhood = getHydrogenMapNeighborhood(rxn);

        int maxReactantMap = reactantNeighbourhood.keySet().isEmpty() ? 0 : Collections.max(reactantNeighbourhood.keySet());
        int maxProductMap = productNeighbourhood.keySet().isEmpty() ? 0 : Collections.max(productNeighbourhood.keySet());
        int maxMap = Math.max(maxReactantMap, maxProductMap);

        int onlyReactantSideAtomMapCount = 0;
        int onlyProductSideAtomMapCount = 0;
        int neighborhoodChangeCount = 0;
        int noNeighborhoodChangeCount = 0;
        int invalidHydrogenReuseCount=0;

        // Key 0, which collects unmapped atoms, is never visited, and map numbers with no atom on
        // either side add nothing.
        for (int i = 1; i <= maxMap; i++) {
            if (reactantNeighbourhood.keySet().contains(i) && !productNeighbourhood.keySet().contains(i)) {
                onlyReactantSideAtomMapCount++;
            }
            if (!reactantNeighbourhood.keySet().contains(i) && productNeighbourhood.keySet().contains(i)) {
                onlyProductSideAtomMapCount++;
            }
            if (reactantNeighbourhood.keySet().contains(i) && productNeighbourhood.keySet().contains(i)) {
                if (Arrays.equals(reactantNeighbourhood.get(i), productNeighbourhood.get(i))) {
                    noNeighborhoodChangeCount++;
                } else {
                    neighborhoodChangeCount++;
                    if (hydrogenMapNeighborhood.keySet().contains(i) &&
                        hydrogenMapNeighborhood.get(i)!=0 &&
                        reactantNeighbourhood.keySet().contains(i) &&
                        !reactantNeighbourhood.keySet().contains(hydrogenMapNeighborhood.get(i))) {
                        invalidHydrogenReuseCount++;
                    }
                }
            }
        }

        // Unchanged atoms count only in the denominator and hydrogen penalties only in the
        // numerator; e.g. 1 reactant-only, 2 changed, 5 unchanged and 1 penalty give 1 - 6/10 =
        // 0.4.
        double weightedChangeCount = onlyReactantSideAtomMapCount + onlyProductSideAtomMapCount + 2*neighborhoodChangeCount + invalidHydrogenReuseCount;
        double weightedMapCount = onlyReactantSideAtomMapCount + onlyProductSideAtomMapCount + 2*neighborhoodChangeCount + noNeighborhoodChangeCount;

        return weightedMapCount<=0 ? 0 : 1-(weightedChangeCount/weightedMapCount);
    }

    /**
     * Keys are atom maps, so atoms that share a map, including all unmapped atoms at key 0,
     * overwrite each other, and the last one seen wins.
     */
    private static Map<Integer, int[]> getMappingNeighborhood(Molecule[] mols) {
        Map<Integer, int[]> mappingNeighbourhood = new HashMap<Integer, int[]>();

        for (Molecule mol : mols) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom atom = mol.getAtom(i);
                int[] neighborhoodMaps = new int[atom.getBondCount()];
                for (int j = 0; j < neighborhoodMaps.length; j++) {
                    neighborhoodMaps[j] = atom.getLigand(j).getAtomMap();
                }
                // Sorting makes the array comparison independent of ligand order.
                Arrays.sort(neighborhoodMaps);

                mappingNeighbourhood.put(atom.getAtomMap(), neighborhoodMaps);
            }
        }

        return mappingNeighbourhood;
    }

    private static Map<Integer, Integer> getHydrogenMapNeighborhood(Molecule mol) {
        HashMap<Integer, Integer> hydrogenMapNeighborhood = new HashMap<Integer, Integer>();
        for (int i=0; i<mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno()==1) {
                hydrogenMapNeighborhood.put(atom.getAtomMap(), atom.getBondCount()==1 ? atom.getLigand(0).getAtomMap() : 0);
            }
        }

        return hydrogenMapNeighborhood;
    }
}
