/*
 * Supplies the HEURISTIC phase of the mapper pipeline. It runs AutoMapperOld in COMPLETE style on
 * the whole reaction, within the time limit set beforehand, and reads the resulting atom maps back
 * into the ReactionMapping. A separate mapSimple pairs reactant and product atoms only where the
 * element leaves no choice.
 */
package beldetia.automapper;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

class HeuristicMapperModule implements MapperModule {
    private long timeLimitMilliseconds;
    
    HeuristicMapperModule() {
    }
    
    public MapperPhaseType getPhaseType() {
        return MapperPhaseType.HEURISTIC;
    }
    
    public void setTimeLimit(long timeLimitMilliseconds) {
        this.timeLimitMilliseconds = timeLimitMilliseconds;
    }

    public void map(ReactionMapping rm) {
        AutoMapperOld am = new AutoMapperOld();
        am.setMappingStyle(AutoMapperOld.COMPLETE);
        am.setTimeLimit(timeLimitMilliseconds);
        RxnMolecule mol = rm.getReaction();
        try {
            am.map(mol);
            // Pulls the maps that am.map wrote onto the reaction into the ReactionMapping; a
            // mapping it rejects is rethrown as an unchecked exception.
            rm.readMapping();
        } catch (ReactionMappingException ex) {
            throw new IllegalStateException("Heuristic AutoMapper produced illegal mapping", ex);
        }
    }

    public void mapSimple(ReactionMapping rm) {
        Molecule mol1 = rm.getFusedReactants();
        Molecule mol2 = rm.getFusedProducts();

        for (int i = 0; i < mol1.getAtomCount(); i++) {
            if (mol1.getAtom(i).getAtomMap() <= 0) {
                // cnt counts the unmapped product atoms with the same atomic number, and pos keeps
                // the last one found, which is the only one when cnt is 1.
                int cnt = 0, pos = -1;
                for (int j = 0; j < mol2.getAtomCount(); j++) {
                    if (mol2.getAtom(j).getAtomMap() <= 0) {
                        if (mol1.getAtom(i).getAtno() == mol2.getAtom(j).getAtno()) {
                            cnt++;
                            pos = j;
                        }
                    }
                }
                // map only when the element has a single unmapped candidate on the product side
                if (cnt == 1) {
                    rm.setMappedAtomPair(mol1.getAtom(i), mol2.getAtom(pos));
                }
            }
        }
    }
}
