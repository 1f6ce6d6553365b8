/*
 * Scores a reaction by the share of mapped product bonds that already exist in the reactants.
 * Bonds whose two atoms both carry a positive atom map become unordered pairs of map numbers,
 * pooled into one set per side, so a repeated pair counts once. The score is the fraction of
 * product pairs also found among the reactant pairs, or 0 when the products have no such bond.
 */
package com.beldetia.mapper.score;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Score;

import java.util.HashSet;
import java.util.Set;

public class AddedBondPercentageScore implements Score<RxnMolecule> {
    @Override
    public double score(RxnMolecule item) {
        Set<MappingPair> reactantPairs = new HashSet<MappingPair>();
        
        for (int i=0; i<item.getReactantCount();i++) {
            reactantPairs.addAll(getBondMappings(item.getReactant(i)));
        }
        
        Set<MappingPair> productPairs = new HashSet<MappingPair>();
        
        for (int i=0; i<item.getProductCount();i++) {
            productPairs.addAll(getBondMappings(item.getProduct(i)));
        }
        
        // The size is taken before removeAll, which leaves only product pairs absent from the
        // reactants; e.g. 4 product pairs of which 3 appear in reactants leave 1, giving (4-1)/4 =
        // 0.75.
        int productBondCount = productPairs.size();
        productPairs.removeAll(reactantPairs);
        
        return productBondCount == 0 ? 0 : (double)(productBondCount - productPairs.size())/productBondCount; 
    }
    
    /**
     * Stores the smaller map first, so a bond read as (5,2) equals one read as (2,5).
     */
    private static class MappingPair {
        final int map1;
        final int map2;
        
        public MappingPair(int map1, int map2) {
            if (map1 < map2) {
                this.map1 = map1;
                this.map2 = map2;
            } else {
                this.map1 = map2;
                this.map2 = map1;
            }
        }
        
        @Override public boolean equals(Object obj) {
            if (obj instanceof MappingPair) {
                MappingPair pair = (MappingPair) obj;
                return map1 == pair.map1 && map2 == pair.map2;
            } else {
                return false;
            }
        }
        
        @Override public int hashCode() {
            return 1024*map1+map2;
        }
    }
    
    private static Set<MappingPair> getBondMappings(Molecule molecule) {
        Set<MappingPair> bondMappings = new HashSet<MappingPair>();
        for (int i=0; i<molecule.getBondCount();i++){
            MolBond bond = molecule.getBond(i);
            int map1 = bond.getAtom1().getAtomMap();
            int map2 = bond.getAtom2().getAtomMap();
            // Bonds touching an unmapped atom (map 0) are left out of both sides.
            if (map1 > 0 && map2 > 0) {
                bondMappings.add(new MappingPair(map1,map2));
            }
        }
        
        return bondMappings;
    } 
}
