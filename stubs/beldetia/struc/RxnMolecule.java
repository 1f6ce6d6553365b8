/*
 * Stand-in for the maker's beldetia.struc.RxnMolecule, which no registry serves:
 * a reaction of reactant, product and agent components, with only the members that the project calls.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A reaction. Component kinds: 0 reactants, 1 products, 2 agents. The atoms and bonds of the
 * reaction are those of its components, reactants first, then agents, then products.
 */
public class RxnMolecule extends Molecule {
    /** The kinds in the order in which the atoms and bonds of the components run. */
    private static final int[] ORDER = {0, 2, 1};

    private final List<List<Molecule>> components = new ArrayList<List<Molecule>>();

    public RxnMolecule() {
        for (int i = 0; i < ORDER.length; i++) {
            components.add(new ArrayList<Molecule>());
        }
    }

    @Override
    public List<MolAtom> atoms() {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int kind : ORDER) {
            for (Molecule component : components.get(kind)) {
                atoms.addAll(component.atoms());
            }
        }
        return atoms;
    }

    @Override
    List<MolBond> bonds() {
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int kind : ORDER) {
            for (Molecule component : components.get(kind)) {
                bonds.addAll(component.bonds());
            }
        }
        return bonds;
    }

    /**
     * Appends the molecule to the components of the given kind.
     */
    public void addComponent(Molecule mol, int kind) {
        components.get(kind).add(mol);
    }

    public Molecule removeComponent(int kind, int index) {
        return components.get(kind).remove(index);
    }

    public Molecule[] getReactants() {
        return components.get(0).toArray(new Molecule[0]);
    }

    public Molecule[] getProducts() {
        return components.get(1).toArray(new Molecule[0]);
    }

    public Molecule[] getAgents() {
        return components.get(2).toArray(new Molecule[0]);
    }

    public int getReactantCount() {
        return components.get(0).size();
    }

    public int getProductCount() {
        return components.get(1).size();
    }

    public int getAgentCount() {
        return components.get(2).size();
    }

    public Molecule getReactant(int i) {
        return components.get(0).get(i);
    }

    public Molecule getProduct(int i) {
        return components.get(1).get(i);
    }

    /**
     * @return a deep copy of every component, in the same order
     */
    @Override
    public RxnMolecule cloneMolecule() {
        RxnMolecule copy = new RxnMolecule();
        for (int kind : ORDER) {
            for (Molecule component : components.get(kind)) {
                copy.addComponent(component.cloneMolecule(), kind);
            }
        }
        return copy;
    }

    @Override
    public RxnMolecule clone() {
        return cloneMolecule();
    }

    /**
     * A display setting of the maker's; the stand-in has no contracted groups.
     */
    public void setGUIContracted(boolean contracted) {
    }

    /**
     * @return the reaction SMILES, reactants&gt;agents&gt;products, with the atom maps as :n
     */
    @Override
    public String toFormat(String format) {
        checkFormat(format);
        return toSmiles(getReactants()) + ">" + toSmiles(getAgents()) + ">" + toSmiles(getProducts());
    }

    private static String toSmiles(Molecule[] molecules) {
        StringBuilder smiles = new StringBuilder();
        for (Molecule molecule : molecules) {
            smiles.append(smiles.length() > 0 ? "." : "").append(CdkConverter.toSmiles(molecule));
        }
        return smiles.toString();
    }
}
