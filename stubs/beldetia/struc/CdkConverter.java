/*
 * Part of the stand-ins for the maker's structure library (beldetia.struc): converts the stand-ins'
 * molecule graphs to and from CDK's atom containers, so that the chemistry that CDK does is handed on to it.
 */
package beldetia.struc;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * Converts between molecule graphs and CDK atom containers; atoms and bonds keep their order.
 */
public final class CdkConverter {
    private static final IBond.Order[] ORDERS = {IBond.Order.UNSET, IBond.Order.SINGLE, IBond.Order.DOUBLE,
            IBond.Order.TRIPLE};

    private CdkConverter() {
    }

    /**
     * @return a CDK container with the graph's atoms and bonds in the same order: elements, isotopes,
     * charges, implicit hydrogens and atom maps; AROMATIC bonds get CDK's aromatic flag and a Kekulé
     * order, or a single one where there is no Kekulé structure
     */
    public static IAtomContainer toCdk(MoleculeGraph graph) {
        IAtomContainer container = new AtomContainer();
        for (int i = 0; i < graph.getAtomCount(); i++) {
            MolAtom atom = graph.getAtom(i);
            IAtom cdkAtom = new Atom(atom.getAtno(), atom.getImplicitHcount(), atom.getCharge());
            if (atom.getMassno() != 0) {
                cdkAtom.setMassNumber(atom.getMassno());
            }
            cdkAtom.setMapIdx(atom.getAtomMap());
            container.addAtom(cdkAtom);
        }
        boolean aromatic = false;
        for (int i = 0; i < graph.getBondCount(); i++) {
            MolBond bond = graph.getBond(i);
            int type = bond.getType();
            IBond.Order order = type == MolBond.AROMATIC || type >= ORDERS.length ? IBond.Order.UNSET : ORDERS[type];
            container.addBond(graph.indexOf(bond.getAtom1()), graph.indexOf(bond.getAtom2()), order);
            if (type == MolBond.AROMATIC) {
                IBond cdkBond = container.getBond(i);
                cdkBond.setIsAromatic(true);
                cdkBond.getBegin().setIsAromatic(true);
                cdkBond.getEnd().setIsAromatic(true);
                aromatic = true;
            }
        }
        if (aromatic) {
            try {
                Kekulization.kekulize(container);
            } catch (CDKException e) {
                // no Kekulé structure (a part of a ring): the aromatic bonds keep their flag with a single order
                for (IBond cdkBond : container.bonds()) {
                    if (cdkBond.getOrder() == IBond.Order.UNSET) {
                        cdkBond.setOrder(IBond.Order.SINGLE);
                    }
                }
            }
        }
        return container;
    }

    /**
     * @return a molecule of the container's atoms and bonds, with the CIP labels that CDK set on them
     */
    static Molecule fromCdk(IAtomContainer container) {
        Molecule molecule = new Molecule();
        for (IAtom cdkAtom : container.atoms()) {
            MolAtom atom = new MolAtom(cdkAtom.getAtomicNumber() == null ? 0 : cdkAtom.getAtomicNumber());
            atom.massno = cdkAtom.getMassNumber() == null ? 0 : cdkAtom.getMassNumber();
            atom.charge = cdkAtom.getFormalCharge() == null ? 0 : cdkAtom.getFormalCharge();
            atom.setImplicitHcount(cdkAtom.getImplicitHydrogenCount() == null ? 0 : cdkAtom.getImplicitHydrogenCount());
            atom.setAtomMap(cdkAtom.getMapIdx());
            atom.chirality = label(cdkAtom.getProperty(CDKConstants.CIP_DESCRIPTOR), "R", "S");
            molecule.add(atom);
        }
        for (IBond cdkBond : container.bonds()) {
            MolBond bond = new MolBond(molecule.getAtom(cdkBond.getBegin().getIndex()),
                    molecule.getAtom(cdkBond.getEnd().getIndex()));
            bond.setType(cdkBond.isAromatic() ? MolBond.AROMATIC : cdkBond.getOrder().numeric());
            bond.stereo = label(cdkBond.getProperty(CDKConstants.CIP_DESCRIPTOR), "Z", "E");
            molecule.add(bond);
        }
        return molecule;
    }

    private static int label(Object label, String first, String second) {
        return first.equals(label) ? 1 : second.equals(label) ? 2 : 0;
    }

    /**
     * @return the graph's SMILES, with isotopes, atom maps as :n and aromatic atoms in lower case
     */
    static String toSmiles(MoleculeGraph graph) {
        try {
            return new SmilesGenerator(SmiFlavor.AtomAtomMap | SmiFlavor.AtomicMass | SmiFlavor.UseAromaticSymbols)
                    .create(toCdk(graph));
        } catch (CDKException e) {
            throw new IllegalStateException("No SMILES for the molecule", e);
        }
    }
}
