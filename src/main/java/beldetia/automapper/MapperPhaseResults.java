package beldetia.automapper;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Debugging info of one phase of a mapping computation.
 */
class MapperPhaseResults {
    MapperPhaseType type;
    /** time of the phase in milliseconds */
    long time;
    int atomCount;
    int mappedAtomCount;
    String error;
    int breakReactBondCount;
    int makeProdBondCount;
    int changeReactBondCount;
    int changeProdBondCount;
    /** the reaction after the phase */
    RxnMolecule reaction;
    Molecule reactSideTransform;
    Molecule prodSideTransform;
}
