/*
 * Compares the carbon-carbon bonds between mapped atoms on the reactant and product sides and
 * penalises those present on only one side. Each side is fused into one molecule, and its C-C
 * bonds become a sorted list of map-number pairs. A merge walk over the two lists splits off bonds
 * found only in the reactant and only in the product. A bond found only in the reactant costs 100
 * times a bond found only in the product, and the total is scaled by the larger side's atom count.
 */
package com.beldetia.mapper.score;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CCBondScore extends MappingScoreRV {

    /**
     * Holds the larger map first, so compareTo orders pairs by their larger map and then by their
     * smaller one, which is the order the merge walk relies on.
     */
    private static class Bond implements Comparable<Bond> {
        final int map1;
        final int map2;

        public Bond(int map1, int map2) {
            if (map1 > map2) {
                this.map1 = map1;
                this.map2 = map2;
            } else {
                this.map1 = map2;
                this.map2 = map1;
            }
        }

        @Override
        public int hashCode() {
            return map1 * 1024 + map2;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Bond) {
                Bond bond = (Bond) obj;

                return bond.map1 == this.map1 && bond.map2 == this.map2;
            } else {
                return false;
            }
        }

        @Override
        public int compareTo(Bond o) {
            if (this.map1 == o.map1) {
                return this.map2-o.map2;
            } else {
                return this.map1 - o.map1;
            }
        }

        @Override public String toString() {
            return "["+map1+", "+map2+"]";
        }
    }

    @Override
    public double score(RxnMolecule molecule) {
        Molecule reactant = getReactant(molecule);
        Molecule product = getProduct(molecule);

        List<Bond> reactantBonds = collectCCBonds(reactant);
        List<Bond> productBonds = collectCCBonds(product);

        List<Bond> onlyInReactant = new ArrayList<Bond>();
        List<Bond> onlyInProduct = new ArrayList<Bond>();

        // merge walk over both sorted bond lists
        int r=0, p=0;
        // Equal bonds advance both lists; otherwise the smaller bond cannot appear later in the
        // other sorted list, so it is recorded as unmatched.
        while (r<reactantBonds.size()) {
            if (p<productBonds.size()) {
                int diff = reactantBonds.get(r).compareTo(productBonds.get(p));
                if (diff == 0) {
                    r++;
                    p++;
                } else if (diff < 0) {
                    onlyInReactant.add(reactantBonds.get(r));
                    r++;
                } else {
                    onlyInProduct.add(productBonds.get(p));
                    p++;
                }
            } else {
                onlyInReactant.add(reactantBonds.get(r));
                r++;
            }
        }

        while (p < productBonds.size()) {
            onlyInProduct.add(productBonds.get(p));
            p++;
        }
        
        // For example, 2 reactant-only bonds, 3 product-only bonds and 20 atoms on the larger side
        // give 1 - (203/100)/20 = 0.8985.
        return 1.0 - ((100*onlyInReactant.size() + onlyInProduct.size())/100.0)/Math.max(reactant.getAtomCount(), product.getAtomCount()); 
    }

    private static List<Bond> collectCCBonds(Molecule molecule) {
        List<Bond> bonds = new ArrayList<Bond>();
        for (int i=0; i<molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.getAtno() == 6 && atom.getAtomMap()>0) {
                for (int j=0; j<atom.getBondCount(); j++) {
                    MolAtom other = atom.getLigand(j);
                    // Requiring the neighbour's map to be larger records each bond once, from its
                    // lower-mapped end, and skips unmapped neighbours, since this atom's map is
                    // already positive.
                    if (other.getAtno() == 6 && atom.getAtomMap()<other.getAtomMap()) {
                        bonds.add(new Bond(atom.getAtomMap(), other.getAtomMap()));
                    }
                }
            }
        }

        Collections.sort(bonds);
        return bonds;
    }
}
