/*
 * Measures how well the mapping keeps topological distances between mapped non-hydrogen atoms.
 * Both sides are fused into single molecules, their hydrogen maps are cleared, and an all-pairs
 * shortest-path table is built for each side. For every pair of map numbers that is connected on
 * both sides, the absolute change in path length is summed and divided by the summed reactant
 * distances. The result is 1 minus that ratio, or 0 when no pair is connected on both sides.
 */
package com.beldetia.mapper.score;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

public class DistanceScore extends MappingScoreRV {
    @Override
    public double score(RxnMolecule molecule) {
        // Hydrogens get map 0 here, so they drop out of the map list below and are never looked up
        // in the distance tables.
        Molecule reactant = unmapHydrogens(getReactant(molecule));
        Molecule product = unmapHydrogens(getProduct(molecule));
        Floyd reactantSide = new Floyd(reactant);
        Floyd productSide = new Floyd(product);

        // Maps are gathered from both sides; a map present on only one side gives -1 from the
        // other side's table, and the pair is skipped by the checks below.
        int[] mapping = collectMapping(reactant, product);
        double allDistance=0;
        double distanceDiff=0;
        for (int i = 0; i < mapping.length; i++) {
            for (int j = 0; j < mapping.length; j++) {
                // Comparing map values visits each unordered pair once, since the collected maps
                // are distinct.
                if (mapping[i] < mapping[j]) {
                    int dist1 = reactantSide.getDistance(mapping[i], mapping[j]);
                    int dist2 = productSide.getDistance(mapping[i], mapping[j]);
                    // Both distances must be positive and finite: -1 means a map is absent, and
                    // Integer.MAX_VALUE means there is no path between the atoms.
                    if (dist2 > 0 && dist2 < Integer.MAX_VALUE) {
                        if (dist1 > 0 && dist1 < Integer.MAX_VALUE) {
                            distanceDiff += Math.abs(dist1 - dist2);
                            allDistance += dist1;
                        }
                    }
                }
            }
        }

        if (allDistance==0) {
            return 0;
        } else {
            // For example, a single pair 3 bonds apart in the reactant and 5 in the product gives
            // 1 - 2/3. The ratio is not capped, so a pair at 1 bond rising to 4 gives 1 - 3/1 =
            // -2.
            return 1.0 - distanceDiff/allDistance;
        }
    }

    /**
     * Returns the distinct positive maps in first-seen order, reactant atoms before product atoms.
     */
    private static int[] collectMapping(Molecule... molecule) {
        List<Integer> mappingList = new ArrayList<Integer>();
        for (int j=0; j<molecule.length;j++) {
            for (int i=0; i<molecule[j].getAtomCount(); i++) {
                int map = molecule[j].getAtom(i).getAtomMap();
                if (map > 0 && !mappingList.contains(map)) {
                    mappingList.add(map);
                }
            }
        }
        int[] mapping = new int[mappingList.size()];
        for (int i = 0; i < mapping.length; i++) {
            mapping[i] = mappingList.remove(0);
        }
        return mapping;
    }

    /**
     * Edits the atoms of the given molecule in place and returns the same object.
     */
    private Molecule unmapHydrogens(Molecule molecule) {
        for (int i=0; i<molecule.getAtomCount(); i++) {
            if (molecule.getAtom(i).getAtno() == 1) {
                molecule.getAtom(i).setAtomMap(0);
            }
        }
        return molecule;
    }

    /** All-pairs shortest path (Floyd-Warshall) over the atom graph of a molecule. */
    static class Floyd {
        /**
         * Adjacency matrix indexed by atom position: 1 for a bond, 0 otherwise.
         */
        final private int[][] connectionGraph;
        private int[][] distanceGraph;
        /**
         * Atom map of each atom position, used to translate map numbers into matrix indices.
         */
        final private int[] map;

        private Floyd(Molecule molecule) {
            connectionGraph = new int[molecule.getAtomCount()][];
            map = new int[molecule.getAtomCount()];
            for (int i = 0; i < connectionGraph.length; i++) {
                connectionGraph[i] = new int[molecule.getAtomCount()];
            }

            for (int i = 0; i < molecule.getAtomCount(); i++) {
                MolAtom atom = molecule.getAtom(i);
                map[i] = atom.getAtomMap();
                MolAtom[] ligands = atom.getLigands();
                for (int j = 0; j < ligands.length; j++) {
                    int index = molecule.indexOf(ligands[j]);
                    connectionGraph[i][index] = 1;
                }
            }

            run();
        }

        private int getDistance(int map1, int map2) {
            int id1 = getIndexForMap(map1);
            int id2 = getIndexForMap(map2);

            if (id1 < 0 || id2 < 0) {
                return -1;
            } else {
                return distanceGraph[id1][id2];
            }
        }

        /**
         * Linear scan that returns the first position carrying the map, or -1 when none does.
         */
        private int getIndexForMap(int map) {
            for (int i=0; i<this.map.length; i++) {
                if (this.map[i] == map) {
                    return i;
                }
            }

            return -1;
        }

        private void print(int[][] graph) {
            for (int i = 0; i < graph.length; i++) {
                for (int j = 0; j < graph[i].length; j++) {
                    System.out.print((graph[i][j] < Integer.MAX_VALUE ? graph[i][j] : "-") + " ");
                }
                System.out.println();
            }
        }

        private void print() {
            System.out.print("Maps: ");
            for (int i=0; i<map.length; i++) {
                System.out.print(map[i] + " ");
            }
            System.out.println();
            System.out.println("DistanceGraph:");
            print(distanceGraph);
        }

        /**
         * Works on a copy, so the adjacency matrix stays unchanged. Off the diagonal, 0 is read as
         * no known path, and a route through k counts only when both legs are already positive.
         */
        private void run() {
            distanceGraph = new int[connectionGraph.length][];
            for (int i = 0; i < distanceGraph.length; i++) {
                distanceGraph[i] = new int[connectionGraph[i].length];
                System.arraycopy(connectionGraph[i], 0, distanceGraph[i], 0, distanceGraph[i].length);
            }

            for (int k = 0; k < distanceGraph.length; k++) {
                for (int i = 0; i < distanceGraph[k].length; i++) {
                    for (int j = 0; j < distanceGraph[k].length; j++) {
                        if (i != j) {
                            int actual = distanceGraph[i][j] == 0 ? Integer.MAX_VALUE : distanceGraph[i][j];
                            boolean hasRoute = distanceGraph[i][k] > 0 && distanceGraph[k][j] > 0;
                            if (hasRoute && (actual > distanceGraph[i][k] + distanceGraph[k][j])) {
                                distanceGraph[i][j] = distanceGraph[i][k] + distanceGraph[k][j];
                            } else if (k == distanceGraph.length - 1 && distanceGraph[i][j] == 0) {
                                // unreachable pairs are marked after the last pass
                                distanceGraph[i][j] = Integer.MAX_VALUE;
                            }
                        }
                    }
                }
            }
        }
    }
}
