package beldetia.automapper;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the simplified (skeleton) reaction that the mapper modules map,
 * and writes its mapping back onto the original reaction.
 */
class ReactionSimplifier {
    /** whether the agents are mapped with the reactants */
    boolean includeAgents;

    private RxnMolecule origReaction;
    private RxnMolecule simpleReaction;
    private ReactionMapping reactionMapping;
    /** the original atom that each atom of the simplified reaction stands for */
    private final Map<MolAtom, MolAtom> origAtoms = new HashMap<MolAtom, MolAtom>();

    /**
     * Keeps the reaction as the original and builds the simplified reaction:
     * aromatized copies of its reactants and products, and of its agents when they are included.
     * @param reaction the original reaction
     * @param includeAgents whether the agents are mapped with the reactants
     * @param keepMapping whether the atom maps given are kept, else they are cleared
     * @param aromMethod the aromaticity method, see Molecule.aromatize(int)
     * @throws ReactionMappingException when the mapping given is illegal
     */
    void setReaction(RxnMolecule reaction, boolean includeAgents, boolean keepMapping, int aromMethod)
            throws ReactionMappingException {
        this.includeAgents = includeAgents;
        origReaction = reaction;
        simpleReaction = new RxnMolecule();
        origAtoms.clear();
        addCopies(reaction.getReactants(), 0, keepMapping, aromMethod);
        addCopies(reaction.getProducts(), 1, keepMapping, aromMethod);
        if (includeAgents) {
            addCopies(reaction.getAgents(), 2, keepMapping, aromMethod);
        }
        reactionMapping = new ReactionMapping();
        reactionMapping.setReaction(simpleReaction, includeAgents);
    }

    private void addCopies(Molecule[] components, int kind, boolean keepMapping, int aromMethod) {
        for (Molecule component : components) {
            Molecule copy = component.cloneMolecule();
            for (int i = 0; i < copy.getAtomCount(); i++) {
                origAtoms.put(copy.getAtom(i), component.getAtom(i));
                if (!keepMapping) {
                    copy.getAtom(i).setAtomMap(0);
                }
            }
            copy.aromatize(aromMethod);
            simpleReaction.addComponent(copy, kind);
        }
    }

    ReactionMapping getReactionMapping() {
        return reactionMapping;
    }

    RxnMolecule getOrigReaction() {
        return origReaction;
    }

    int getOrigAtomCount() {
        return origReaction.getAtomCount();
    }

    int getOrigMappedAtomCount() {
        return ReactionMapping.getMappedAtomCount(origReaction);
    }

    int getSimpleAtomCount() {
        return simpleReaction.getAtomCount();
    }

    int getSimpleMappedAtomCount() {
        return ReactionMapping.getMappedAtomCount(simpleReaction);
    }

    /**
     * Writes the map number of each atom of the simplified reaction onto the original atom that it stands for.
     */
    void finalizeMapping() {
        for (Map.Entry<MolAtom, MolAtom> entry : origAtoms.entrySet()) {
            entry.getValue().setAtomMap(entry.getKey().getAtomMap());
        }
    }
}
