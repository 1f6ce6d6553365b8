/*
 * Stand-in for the maker's molecule importer (beldetia.struc.MolImporter), which no registry serves:
 * reads SMILES and reaction SMILES through CDK's SmilesParser, for the example and the tests.
 */
package beldetia.struc;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Reads molecules and reactions from SMILES.
 */
public final class MolImporter {

    private MolImporter() {
    }

    /**
     * Reads a SMILES, or a reaction SMILES (reactants&gt;agents&gt;products) into a {@link RxnMolecule},
     * with atom maps, charges, isotopes, implicit hydrogen counts and stereo (R/S, cis/trans).
     *
     * @throws IllegalArgumentException when the SMILES cannot be read
     */
    public static Molecule importMol(String smiles) {
        SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
        try {
            if (smiles.contains(">")) {
                IReaction reaction = parser.parseReactionSmiles(smiles);
                RxnMolecule rxn = new RxnMolecule();
                for (IAtomContainer reactant : reaction.getReactants().atomContainers()) {
                    rxn.addComponent(read(reactant), 0);
                }
                for (IAtomContainer product : reaction.getProducts().atomContainers()) {
                    rxn.addComponent(read(product), 1);
                }
                for (IAtomContainer agent : reaction.getAgents().atomContainers()) {
                    rxn.addComponent(read(agent), 2);
                }
                return rxn;
            }
            return read(parser.parseSmiles(smiles));
        } catch (InvalidSmilesException e) {
            throw new IllegalArgumentException("Cannot read SMILES " + smiles + ": " + e.getMessage(), e);
        }
    }

    private static Molecule read(IAtomContainer container) {
        CIPTool.label(container);
        return CdkConverter.fromCdk(container);
    }
}
