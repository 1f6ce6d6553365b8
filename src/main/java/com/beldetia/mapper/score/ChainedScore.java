/*
 * Returns 0 when StructureScore rejects the mapping; otherwise it returns the product of the
 * distance, C-C bond and lonely-mapping scores, so any factor of 0 zeroes the result.
 */
package com.beldetia.mapper.score;

import beldetia.struc.RxnMolecule;

public class ChainedScore extends MappingScoreRV {
    @Override
    public double score(RxnMolecule molecule) {
        if (new StructureScore().score(molecule) == 0) {
            return 0;
        } else {
            return new DistanceScore().score(molecule) * new CCBondScore().score(molecule) * new LonelyMappingScore().score(molecule);
        }
    }
}
