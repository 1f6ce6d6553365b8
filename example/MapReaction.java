/*
 * Maps the atoms of one reaction given as a command-line reaction SMILES with the MCS-based mapper
 * and prints the mapped SMILES. It then marks the reaction centre, counts broken, made and changed
 * bonds, and prints a chained score. The marking step runs whether or not the mapping step printed
 * a result.
 */
import beldetia.automapper.MCSBasedAutoMapper;
import beldetia.struc.MolBond;
import beldetia.struc.MolImporter;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.marker.MarkerUtil;
import com.beldetia.mapper.score.ChainedScore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a reaction given as a reaction SMILES, then marks and scores its reaction centre.
 */
public class MapReaction {

    public static void main(String[] args) {
        // The whole reaction must be a single argument, so it is quoted to keep the shell from
        // reading its '>' separators as redirections.
        if (args.length != 1) {
            System.err.println("usage: MapReaction 'REACTANTS>AGENTS>PRODUCTS'");
            System.exit(1);
        }
        // The cast fails if the imported structure is not a reaction.
        RxnMolecule reaction = (RxnMolecule) MolImporter.importMol(args[0]);

        MCSBasedAutoMapper mapper = new MCSBasedAutoMapper();
        try {
            mapper.map(reaction);
            System.out.println("Mapped: " + reaction.toFormat("smiles"));
        } catch (SecurityException e) {
            System.out.println("Not mapped: " + e.getMessage());
        }

        try {
            mapper.mark(reaction);
            List<MolBond> made = new ArrayList<MolBond>();
            List<MolBond> broken = new ArrayList<MolBond>();
            Map<MolBond, MolBond> changed = new HashMap<MolBond, MolBond>();
            // The three collections are filled in place: made gets product bonds formed, broken
            // gets reactant bonds lost, and changed pairs each changed reactant bond with its
            // product bond.
            MarkerUtil.collectModifiedBonds(MarkerUtil.createMap(reaction), reaction, made, broken, changed);
            System.out.println("Bonds broken: " + broken.size() + ", made: " + made.size() + ", changed: " + changed.size());
            System.out.println("Score: " + new ChainedScore().score(reaction));
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
    }
}
